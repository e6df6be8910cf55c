/*
 * A numeric field driven by an ExpressionValue spec. Its converter parses text with the spec's
 * NumberFormat, checks the result against the spec's bounds in the spec's value class, and coerces
 * it to that class; text that cannot be parsed or lies out of range gives a null value with a
 * ParseStatus naming the problem. formatStatus turns such a status into a message with the bounds
 * formatted and trimmed per the spec. Wherever the field needs a null value, it uses the finite
 * minimum, else the finite maximum, else 0.
 */
package bratenia.ccma.ui.field;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.core.units.ExpressionValue;
import bratenia.ccma.app.ui.widgets.field.status.FieldStatus;
import bratenia.ccma.app.ui.controls.field.status.ParseStatus;
import bratenia.utils.StringUtils;

import java.text.NumberFormat;
import java.text.ParseException;

public class NumberField extends AbstractSpecField {
    
    @Override
    public Number getValue() {
        return (Number) super.getValue();
    }

    public NumberField(ExpressionValue spec) {
        this(spec, null);
    }

    public NumberField(ExpressionValue spec, Number initialValue) {
        super(spec, initialValue);
    }

    @Override
    public String getDisplayText(boolean shortText) {
        FieldStatus status = getValidation();
        if (status instanceof ParseStatus) {
            // Any validation that is not a ParseStatus throws, so subclasses must keep producing
            // ParseStatus values.
            return formatStatus((ParseStatus) status, specProperty().get(), shortText);
        } else {
            throw new IllegalStateException();
        }
    }
    
    /** Whether the text is a number the field accepts. */
    public final boolean isNumeric() {
        // Only VALID counts, so blank text accepted as NULL is not numeric.
        return getValidation() == ParseStatus.VALID;
    }

    public final Number getNumber() {
        return getValue();
    }

    public final void setNumber(double value) {
        // The double autoboxes to Double, whatever the spec's value class; parseText's coercion
        // does not apply to this path.
        setValue(value);
    }

    @Override
    protected ValueConverter createConverter() {
        return new NumberConverter();
    }

    protected Number computeNullValue() {
        Number min = specProperty().get().getMin();
        Number max = specProperty().get().getMax();
        // The minimum wins when finite, e.g. min −∞ and max 100 give 100, and both infinite give
        // 0; integral bounds always convert to finite doubles, so such specs return their minimum.
        if (Double.isFinite(min.doubleValue())) {
            return min;
        } else if (Double.isFinite(max.doubleValue())) {
            return max;
        }
        return 0; // non-null fallback when neither bound is finite
    }
    
    public static String formatStatus(
            ParseStatus status,
            ExpressionValue spec,
            boolean shortText) {
        
        // Setup
        int minDigits = spec.getMinDigits();
        int maxDigits = spec.getMaxDigits();
        // These assertions are only checked when assertions are enabled.
        assert minDigits <= maxDigits && status != null;

        // Formatting
        NumberFormat format = spec.getFormat();
        Class<? extends Number> type = spec.getValueClass();
        
        // Fraction digits are set only for floating types; integral specs keep the format's own
        // settings.
        if (type == Float.class || type == Double.class) {
            format.setMinimumFractionDigits(minDigits);
            format.setMaximumFractionDigits(maxDigits);
        }

        // Text generation
        String minStr = trimZeros(format.format(spec.getMin()));
        String maxStr = trimZeros(format.format(spec.getMax()));
        String text = null;
        
        if (shortText) {
            switch (status) {
                case INVALID:
                    text = CommonMessages.numFieldNotNumberStatusText$;
                    break;
                // Short text uses one message that gives the full range for either direction; long
                // text below names only the bound that was crossed.
                case TOO_HIGH:
                    // fall through
                case TOO_LOW:
                    text = CommonMessages.printf(CommonMessages.numFieldInvalidStatusText$, minStr, maxStr);
                    break;
                case NULL:
                    text = "";
                    break;
                case VALID:
                    text = "";
                    break;
                default:
                    assert false : "unrecognized status: " + status;
                    break;
            }
        } else {
            switch (status) {
                case INVALID:
                    text = CommonMessages.numFieldNotNumberStatusText$;
                    break;
                case TOO_HIGH:
                    text = CommonMessages.printf(CommonMessages.numFieldTooHighStatusText$, maxStr);
                    break;
                case TOO_LOW:
                    text = CommonMessages.printf(CommonMessages.numFieldTooLowStatusText$, minStr);
                    break;
                case NULL:
                    text = "";
                    break;
                case VALID:
                    text = "";
                    break;
                default:
                    assert false : "unrecognized status: " + status;
                    break;
            }
        }
        
        return text;
    }
    
    /**
     * Only a '.' separator is handled: trailing zeros, spaces and the point itself are removed
     * from the fraction part, so "12.500" becomes "12.5" and "3.00" becomes "3", while text
     * without a point, such as "100", keeps its zeros.
     */
    private static String trimZeros(String before) {
        String after = before;
        if (before.contains(".")) {
            int iDecPoint = before.indexOf('.');
            String whole = before.substring(0, iDecPoint);
            String fraction = before.substring(iDecPoint);
            StringBuffer realFrac = new StringBuffer(fraction);
            // 'x' is a sentinel for an empty fraction that stops the loop once the point itself
            // has been removed.
            char lastDigit = realFrac.length() == 0 ? 'x' : realFrac.charAt(realFrac.length() - 1);
            while (lastDigit == '0' || lastDigit == ' ' || lastDigit == '.') {
                realFrac.setLength(realFrac.length() - 1);
                lastDigit = realFrac.length() == 0 ? 'x' : realFrac.charAt(realFrac.length() - 1);
            }
            after = whole + realFrac.toString();
        }
        return after;
    }

    @Override
    protected Object getNullValue() {
        return computeNullValue();
    }

    public static class NumberConverter extends SpecConverter {
        
        @Override
        public ConversionResult parseText(String newText) {
            ParseStatus status = ParseStatus.INVALID;
            Number result = null;
            // Blank text counts as NULL only when nulls are allowed; otherwise it goes to the
            // parser, which fails and gives INVALID.
            if (getOwner().nullAllowedProperty().get() && StringUtils.isBlank(newText)) {
                status = ParseStatus.NULL;
            } else {
                try {
                    // Format.parseObject(String) needs only a parseable start, so text such as
                    // "12abc" parses as 12 and counts as VALID.
                    result = (Number) getFormat().parseObject(newText);
                    status = ParseStatus.VALID;
                } catch (ParseException ex) {
                    status = ParseStatus.INVALID;
                }
            }
            
            if (result != null) {
                if (getSpec().getValueClass() == Integer.class) {
                    // For an int spec, "3000000000" truncates to −1294967296 and first reads as
                    // TOO_LOW; the long check below then sees 3000000000 ≠ the int and, the long
                    // being positive, resets it to TOO_HIGH.
                    int newInt = result.intValue();
                    if (newInt < getSpec().getMin().intValue()) {
                        status = ParseStatus.TOO_LOW;
                    } else if (newInt > getSpec().getMax().intValue()) {
                        status = ParseStatus.TOO_HIGH;
                    }
                    // A number outside the int range counts as too high or too low, so the number
                    // cannot overflow int.
                    if (result.longValue() != newInt) {
                        status = result.longValue() < 0 ? ParseStatus.TOO_LOW : ParseStatus.TOO_HIGH;
                    }
                } else if (getSpec().getValueClass() == Long.class) {
                    long newLong = result.longValue();
                    if (newLong < getSpec().getMin().longValue()) {
                        status = ParseStatus.TOO_LOW;
                    } else if (newLong > getSpec().getMax().longValue()) {
                        status = ParseStatus.TOO_HIGH;
                    }
                    // The same range rule for long specs: a parsed value beyond the long range.
                    if (result instanceof Double) {
                        double newDouble = result.doubleValue();
                        if (newDouble >= 0x1p63) {
                            status = ParseStatus.TOO_HIGH;
                        } else if (newDouble < -0x1p63) {
                            status = ParseStatus.TOO_LOW;
                        }
                    }
                } else if (getSpec().getValueClass() == Float.class) {
                    float newFloat = result.floatValue();
                    // Overflow to infinity, e.g. 1e39 for a float spec, and NaN are INVALID rather
                    // than TOO_HIGH, so no non-finite value is accepted.
                    if (Float.isInfinite(newFloat) || Float.isNaN(newFloat)) {
                        status = ParseStatus.INVALID;
                    } else {
                        if (newFloat < getSpec().getMin().floatValue()) {
                            status = ParseStatus.TOO_LOW;
                        } else if (newFloat > getSpec().getMax().floatValue()) {
                            status = ParseStatus.TOO_HIGH;
                        }
                    }
                } else if (getSpec().getValueClass() == Double.class) {
                    double newDouble = result.doubleValue();
                    if (Double.isInfinite(newDouble) || Double.isNaN(newDouble)) {
                        status = ParseStatus.INVALID;
                    } else {
                        if (newDouble < getSpec().getMin().doubleValue()) {
                            status = ParseStatus.TOO_LOW;
                        } else if (newDouble > getSpec().getMax().doubleValue()) {
                            status = ParseStatus.TOO_HIGH;
                        }
                    }
                }
                
                // Any failed check drops the number, so only in-range values become the field's
                // value.
                if (!status.isValid()) {
                    result = null;
                }
            }

            // The parser's Long or Double is turned into the spec's class, e.g. "5" parses as Long
            // 5 and becomes 5.0 for a Double spec.
            Number coerced = coerceToType(result);
            
            return new ConversionResult(coerced, status);
        }

        public String formatNumber(Number value) {
            // Null formats as empty text, which parseText reads back as NULL when nulls are
            // allowed.
            if (value == null) {
                return "";
            }
            return getFormat().format(value);
        }
        
        private Number coerceToType(Number value) {
            if (value != null) {

                // Coerce the value to the correct type
                Class<? extends Number> type = getSpec().getValueClass();
                // Conversion happens only when the class differs; a value class other than the
                // four handled here throws.
                if (!type.isAssignableFrom(value.getClass())) {
                    if (type == Integer.class) {
                        value = value.intValue();
                    } else if (type == Long.class) {
                        value = value.longValue();
                    } else if (type == Float.class) {
                        value = value.floatValue();
                    } else if (type == Double.class) {
                        value = value.doubleValue();
                    } else {
                        throw new UnsupportedOperationException();
                    }
                }

            }
         
            return value;
        }
        
        @Override
        public String formatValue(Object value) {
            return formatNumber((Number) value);
        }

    }

}
