/*
 * A two-number field for editing a numeric range: the primary and secondary NumberFields share one
 * spec converted to Double values, and validation merges their ParseStatuses into a RangeStatus,
 * adding checks for a half-filled pair and a minimum length. getStatusText maps that status to a
 * message. Values leave through getEffectiveRange, which fills empty ends from the unbounded range
 * when nulls are allowed, and enter through applyValue, which turns unbounded ends back into empty
 * fields; the inverted flag swaps which field holds which end.
 */
package bratenia.ccma.ui.field;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.core.units.ExpressionValue;
import bratenia.ccma.app.ui.widgets.field.status.FieldStatus;
import bratenia.ccma.app.ui.controls.field.status.ParseStatus;
import bratenia.ccma.app.ui.controls.field.status.RangeStatus;
import bratenia.utils.math.Interval;
import bratenia.utils.range.Bounds2;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import java.text.NumberFormat;

public class RangeField extends RangeField2 {

    /**
     * Smallest allowed range length; validation allows a tolerance of one unit in the last
     * fraction digit.
     */
    private final double minLength;
    private final boolean inverted;

    public RangeField(ExpressionValue spec, double minLength) {
        this(spec, minLength, false);
    }
    
    public RangeField(ExpressionValue spec, double minLength, boolean inverted) {
        this.inverted = inverted;
        Preconditions.checkNotNull(spec);
        // Converted before the fields are built, so both fields parse and hold double values.
        spec = toDoubleSpec(spec);
        setFields(new NumberField(spec), new NumberField(spec));
        this.minLength = minLength;
        Range specRange = buildSpecRange();
        // Construction fails when Range reports the spec range invalid, when minLength is
        // negative, or when the spec range is shorter than minLength, e.g. bounds 0 to 5 with a
        // minLength of 10.
        if (specRange.isInvalid() || minLength < 0) {
            throw new IllegalArgumentException("bad params recieved");
        } else if (specRange.getLength() < minLength) {
            throw new IllegalArgumentException("bounding range cannot be smaller than the minimum range length");
        }
    }
    
    /** Starts the field on the bounds of the given preset range. */
    public final void setPreference(ExpressionValue preset) {
        // Only the preset's bounds are used; its digits and value class are ignored.
        setValue(new Range(preset.getMin().doubleValue(), preset.getMax().doubleValue()));
    }

    public final Range buildSpecRange() {
        return new Range(getSpec().getMin().doubleValue(), getSpec().getMax().doubleValue());
    }

    @Override
    public final FieldStatus getValidation() {
        RangeStatus value = RangeStatus.VALID;
        FieldStatus lowStatus = ((NumberField) getPrimaryField()).getValidation();
        FieldStatus highStatus = ((NumberField) getSecondaryField()).getValidation();
        if (lowStatus.isValid() && highStatus.isValid()) {
            // With both fields acceptable, both empty gives NULL and only one filled gives
            // HALF_FILLED; only a fully filled pair is checked for length.
            if (lowStatus == ParseStatus.NULL && highStatus == ParseStatus.NULL) {
                value = RangeStatus.NULL;
            } else if (isMismatched()) {
                value = RangeStatus.HALF_FILLED;
            } else {
                int maxDigits = getSpec().getMaxDigits();
                // With 2 fraction digits the tolerance is 0.01, so a range of length 4.995 with a
                // minLength of 5 passes, since 4.995 + 0.01 ≥ 5; with no fraction digits the
                // length must reach minLength exactly.
                double digitsTolerance = maxDigits <= 0 ? 0 : Math.pow(10d, -maxDigits);
                Range effectiveRange = new Range(
                        ((NumberField) getPrimaryField()).getValue().doubleValue(),
                        ((NumberField) getSecondaryField()).getValue().doubleValue());
                if (effectiveRange.getLength() + digitsTolerance < minLength) {
                    value = RangeStatus.TOO_SHORT;
                }
            }
        } else {
            // The primary field's problem is reported first; the secondary's is used only when the
            // primary is acceptable, and anything but a bound violation becomes INVALID.
            if (!lowStatus.isValid()) {
                if (lowStatus == ParseStatus.TOO_LOW) {
                    value = RangeStatus.TOO_LOW;
                } else if (lowStatus == ParseStatus.TOO_HIGH) {
                    value = RangeStatus.TOO_HIGH;
                } else {
                    value = RangeStatus.INVALID;
                }
            } else {
                if (highStatus == ParseStatus.TOO_LOW) {
                    value = RangeStatus.TOO_LOW;
                } else if (highStatus == ParseStatus.TOO_HIGH) {
                    value = RangeStatus.TOO_HIGH;
                } else {
                    value = RangeStatus.INVALID;
                }
            }
        }
        return value;
    }

    public String getStatusText(boolean shorttext) {
        // Setup
        FieldStatus validation = getValidation();
        ExpressionValue spec = getSpec();
        int minDigits = spec.getMinDigits();
        int maxDigits = spec.getMaxDigits();
        double minLength = this.minLength;
        assert minDigits <= maxDigits && validation != null;

        // Formatting
        NumberFormat format = spec.getFormat();
        Class<? extends Number> type = spec.getValueClass();
        // Same format setup as NumberField.formatStatus, but the bound strings here are not
        // trimmed, so trailing fraction zeros stay.
        if (type == Float.class || type == Double.class) {
            format.setMinimumFractionDigits(minDigits);
            format.setMaximumFractionDigits(maxDigits);
        }

        // Text generation
        String minStr = format.format(spec.getMin());
        String maxStr = format.format(spec.getMax());
        String minLengthStr = format.format(minLength);
        String text = null;
        // getValidation in this class always returns a RangeStatus, so text stays null only for a
        // status that no case handles, which then throws below.
        if (validation instanceof RangeStatus) {
            if (shorttext) {
                // Short text gives the whole spec range for any input problem and the minimum
                // length for TOO_SHORT.
                switch ((RangeStatus) validation) {
                case HALF_FILLED:
                    // fall through
                case INVALID:
                    // fall through
                case TOO_LOW:
                    // fall through
                case TOO_HIGH:
                    text = CommonMessages.printf(CommonMessages.nrangeFieldInvalidStatusText$, minStr, maxStr);
                    break;
                case TOO_SHORT:
                    text = CommonMessages.printf(CommonMessages.nrangeFieldTooSmallStatusText$, minLengthStr);
                    break;
                case NULL:
                    text = "";
                    break;
                case VALID:
                    text = "";
                    break;
                default:
                    break;
                }
            } else {
                switch ((RangeStatus) validation) {
                case INVALID:
                    text = CommonMessages.numFieldNotNumberStatusText$;
                    break;
                case TOO_HIGH:
                    text = CommonMessages.printf(CommonMessages.numFieldTooHighStatusText$, maxStr);
                    break;
                case TOO_LOW:
                    text = CommonMessages.printf(CommonMessages.numFieldTooLowStatusText$, minStr);
                    break;
                case HALF_FILLED:
                    text = CommonMessages.nrangeFieldHalfFilledStatusText$;
                    break;
                case TOO_SHORT:
                    text = CommonMessages.printf(CommonMessages.nrangeFieldTooSmallStatusText$, minLengthStr);
                    break;
                case NULL:
                    text = "";
                    break;
                case VALID:
                    text = "";
                    break;
                default:
                    break;
                }
            }
        }
        
        if (text == null) {
            throw new IllegalStateException();
        }
        return text;
    }

    protected Range getEffectiveRange() {
        // Callers must first ensure both fields are valid or the pair is half-filled.
        Preconditions.checkState(areFieldsValid() || isMismatched());
        Number lowVal = ((NumberField) getPrimaryField()).getValue();
        Number highVal = ((NumberField) getSecondaryField()).getValue();
        // Empty ends become the unbounded range's ends, swapped when inverted; when nulls are not
        // allowed both fields must already hold values.
        if (nullAllowedProperty().get()) {
            if (lowVal == null) {
                lowVal = inverted ? getUnboundedRange().getUpper() : getUnboundedRange().getLower();
            }
            if (highVal == null) {
                highVal = inverted ? getUnboundedRange().getLower() : getUnboundedRange().getUpper();
            }
        }
        return new Range(lowVal.doubleValue(), highVal.doubleValue());
    }

    protected final ExpressionValue getSpec() {
        return ((NumberField) getPrimaryField()).specProperty().get();
    }
    
    @Override
    protected boolean isCommitOnFocusLost() {
        // Returns true only when both fields are valid and filled and the primary value is greater
        // than the secondary, or smaller when inverted, e.g. primary 8 and secondary 3 give true
        // for a non-inverted field.
        if (areFieldsValid() && getValidation() != RangeStatus.NULL) {
            if (inverted) {
                return ((Number)((NumberField)getPrimaryField()).getValue()).doubleValue()
                    < ((Number)((NumberField)getSecondaryField()).getValue()).doubleValue();
            } else {
                return ((Number)((NumberField)getPrimaryField()).getValue()).doubleValue()
                    > ((Number)((NumberField)getSecondaryField()).getValue()).doubleValue();
            }
        } else {
            return false;
        }
    }

    protected Range getSpecRange() {
        return buildSpecRange();
    }

    protected Range getUnboundedRange() {
        return Range.UNBOUNDED;
    }

    @Override
    protected void applyValue(Bounds2 bounds, boolean useLower) { Range range = bounds.toRange();
        Double lowVal = range.getLower();
        Double highVal = range.getUpper();
        if (lowVal.equals(getUnboundedRange().getLower())) {
            lowVal = null;
        }
        if (highVal.equals(getUnboundedRange().getUpper())) {
            highVal = null;
        }
        // The end each field gets depends on both flags, e.g. range 2 to 9, not inverted, with
        // useLower false puts 2 in the primary and 9 in the secondary; useLower true or inverted
        // alone swaps them, and both together restore this order.
        if (inverted) {
            ((NumberField) getPrimaryField()).setValue(useLower ? lowVal : highVal);
            ((NumberField) getSecondaryField()).setValue(useLower ? highVal : lowVal);
        } else {
            ((NumberField) getPrimaryField()).setValue(useLower ? highVal : lowVal);
            ((NumberField) getSecondaryField()).setValue(useLower ? lowVal : highVal);
        }
    }

    private static ExpressionValue toDoubleSpec(ExpressionValue spec) {
        // A non-Double spec is rebuilt through ExpressionValue.of from its bounds as doubles and
        // its digit counts.
        if (spec.getValueClass() != Double.class) {
            double min = spec.getMin().doubleValue();
            double max = spec.getMax().doubleValue();
            int minDigits = spec.getMinDigits();
            int maxDigits = spec.getMaxDigits();
            spec = ExpressionValue.of(min, max, minDigits, maxDigits);
        }
        return spec;
    }

    @Override
    protected Interval getParsedValue() {
        // The parsed value is the effective range, with empty ends filled when nulls are allowed.
        return getEffectiveRange();
    }

    @Override
    protected Interval getDefaultValue() {
        // The default is the unbounded range, which applyValue shows as two empty fields.
        return getUnboundedRange();
    }

    @Override
    protected Interval getInitialValue() {
        // The initial value spans the whole spec range.
        return getSpecRange();
    }

}
