package bratenia.ccma.dialog2;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.workload.AcwrValue;
import bratenia.ccma.workload.CompoundSelectionShape;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.ui.dialog.ButtonDialog;
import bratenia.ccma.ui.field.ExpressionField;
import bratenia.ccma.app.ui.controls.field.status.NumberStatus;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.core.units.ExpressionValue;
import bratenia.ccma.core.units.YScale;
import bratenia.ccma.common.PhaseUtils;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.ObjectUtils;
import bratenia.utils.StringUtils2;
import bratenia.utils.expression.EvaluationException;
import bratenia.utils.expr.Expression;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import java.text.Format;
import java.util.Map;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;

/**
 * Dialog created when manually editing a set of overlay peaks.
 *
 */
public final class EditPeaksDialogPane
extends ButtonDialog
{
    private static final String PEAK_CENTER_FORMAT      = "    Center(ppm): %s (%s)\n";
    private static final String PEAK_AMPLITUDE_FORMAT   = "  Amplitude(si): %s (%s)\n";
    private static final String PEAK_WIDTH_FORMAT       = "      Width(si): %s (%s)\n";

    private final MainWindow context;

    private final boolean singleSelection;
    private CenterField centerField;
    private AmplitudeField amplitudeField;
    private WidthField widthField;

    private ChangeListener textListener;
    private ChangeListener focusListener;

    /**
     * Constructor.
     *
     * @param context Cannot be null. Provides needed fields.
     */
    public EditPeaksDialogPane(MainWindow context)
    {
        // The super call must come first, so context is dereferenced here to build the summary
        // before the null checks below run. A null context therefore fails in this call rather
        // than in checkNotNull.
        super(context.getWindow(), summaryText(context.getOverlayCustomizer().getSelectedPeaks().size()), null, true, true);

        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(context.getOverlayCustomizer().getCompound());

        this.context = context;

        this.singleSelection = this.context.getOverlayCustomizer().getSelectedPeaks().size() == 1;
    }

    private static String summaryText(final int size)
    {
        final String summary;
        if (size == 1)
        {
            summary = Messages.singular(Messages.editPeaksDialogSummaryText$);
        }
        else
        {
            summary = StringUtils2.format(Messages.plural(Messages.editPeaksDialogSummaryText$), size);
        }
        return summary;
    }

    @Override
    protected void reset()
    {
        // removeListeners detaches the text and focus listeners before the base reset runs. Restoring
        // field text during reset therefore does not trigger revalidation through them.
        removeListeners();
        super.reset();
    }

    /*
     * Add listeners after frame buildup
     */
    private final void addListeners()
    {
        // Add Change listener to show new error
        textListener = (obs, ov, nv) -> updateStatus();
        centerField.textProperty().addListener(textListener);
        amplitudeField.textProperty().addListener(textListener);
        widthField.textProperty().addListener(textListener);

        // Revalidate when the width field gains or loses focus
        focusListener = (obs, ov, nv) -> updateStatus();
        widthField.focusedProperty().addListener(focusListener);
    }

    // Remove the listeners
    private final void removeListeners()
    {
        centerField.textProperty().removeListener(textListener);
        amplitudeField.textProperty().removeListener(textListener);
        widthField.textProperty().removeListener(textListener);
        widthField.focusedProperty().removeListener(focusListener);
    }

    @Override
    protected Region buildContent()
    {
        final Compound compound = context.getOverlayCustomizer().getCompound();
        final Set<ClusterIndex> clusters = context.getOverlayCustomizer().getSelectedPeaks();
        final SpectralAxis peakModel = context.getOverlayCustomizer().getSpectralAxis();
        assert clusters.size() > 0;
        assert compound != null;

        // Prepare fields
        centerField = new CenterField(compound, peakModel, clusters);
        widthField = new WidthField(compound, peakModel, clusters);
        // The amplitude field is built after the width field because it reads the width field and
        // listens to its text.
        amplitudeField = new AmplitudeField(compound, peakModel, clusters, widthField);

        // Populate the grid pane
        final GridPane grid = new GridPane();
        grid.setHgap(UiScale.scale(1.0));
        grid.setVgap(UiScale.scale(0.5));

        // Set standard fixed width for the text fields
        final double fieldWidth = UiScale.scale(9.0);
        centerField.setPrefWidth(fieldWidth);
        amplitudeField.setPrefWidth(fieldWidth);
        widthField.setPrefWidth(fieldWidth);

        grid.add(new Label(Messages.pluralize(Messages.editPeaksDialogCenterLabelText$, !this.singleSelection)), 0, 0);
        grid.add(centerField, 1, 0);
        grid.add(new Label(Messages.pluralize(Messages.editPeaksDialogAmplitudeLabelText$, !this.singleSelection)), 0, 1);
        grid.add(amplitudeField, 1, 1);
        grid.add(new Label(Messages.pluralize(Messages.editPeaksDialogWidthLabelText$, !this.singleSelection)), 0, 2);
        grid.add(widthField, 1, 2);
        grid.setMinWidth(Double.NEGATIVE_INFINITY);
        grid.setPadding(new Insets(UiScale.scale(1.0), UiScale.scale(2.0), 0.0, UiScale.scale(2.0)));

        // Initialize status
        updateStatus();

        // Build Stage
        addListeners();

        // Return populated dialog pane
        return grid;
    }

    @Override
    protected void onButtonPressed(ButtonBase buttonPressed)
    {
        if (buttonPressed == getOkButton())
        {
            // Need a valid input
            assert isInputValid();

            // Populate peak values
            final Object[] result = new Object[3];

            // Get Center value
            final Expression centerValue = centerField.getTextValue();
            // The expression is kept when it has variables or the field was edited. Otherwise only
            // its numeric value is passed on. The assert ties the expression form to a single
            // selected peak.
            if (centerValue.hasVariables() || centerField.isEdited())
            {
                // Only a single peak may keep the expression
                result[0] = centerValue;
                assert context.getOverlayCustomizer().getSelectedPeaks().size() == 1;
            }
            else
            {
                result[0] = centerValue.getValue();
                assert result[0] != null;
            }

            // Get Amplitude value
            final Expression amplitudeValue = amplitudeField.getTextValue();
            if (amplitudeValue.hasVariables() || amplitudeField.isEdited())
            {
                // Only a single peak may keep the expression
                result[1] = amplitudeValue;
                assert context.getOverlayCustomizer().getSelectedPeaks().size() == 1;
            }
            else
            {
                result[1] = amplitudeValue.getValue();
                assert result[1] != null;
            }

            // Get Width value. Can be null.
            final Expression widthValue = widthField.getTextValue();
            // An empty width appears only with several peaks and means every width is left
            // unchanged.
            if (widthValue == null)
            {
                result[2] = null;
                assert context.getOverlayCustomizer().getSelectedPeaks().size() > 1;
            }
            else if (widthValue.hasVariables() || widthField.isEdited())
            {
                // Only a single peak may keep the expression
                result[2] = widthValue;
                assert context.getOverlayCustomizer().getSelectedPeaks().size() == 1;
            }
            else
            {
                result[2] = widthValue.getValue();
            }

            setResult(result);
            close(false);
        }
        else // some kind of 'cancel' button
        {
            setResult(null);
            close(true);
        }
    }

    @Override
    protected String getResultText()
    {
        final String resultText;
        // Result layout: [0] center, [1] amplitude, [2] width or null.
        final Object[] result = (Object[])getResult();
        if (result == null)
        {
            resultText = super.getResultText();
        }
        else
        {
            // No width means the width is left unchanged
            final boolean sameWidth = result[2] == null;
            // Six arguments fill the three formats. An unchanged width prints as null with type
            // "na".
            resultText = StringUtils2.format(PEAK_CENTER_FORMAT + PEAK_AMPLITUDE_FORMAT + PEAK_WIDTH_FORMAT,
                                        result[0].toString(),
                                        result[0].getClass().getSimpleName(),
                                        result[1].toString(),
                                        result[1].getClass().getSimpleName(),
                                        sameWidth ? null : result[2].toString(),
                                        sameWidth ? "na" : result[2].getClass().getSimpleName());
        }
        return resultText;
    }

    /*
     * Validate all fields and update the status message and OK button
     */
    private final void updateStatus()
    {
        // All three fields are evaluated up front, so showError receives every status. Only the
        // first invalid field, in the order center, amplitude, width, is reported.
        final boolean centerStatus = centerField.isValueValid();
        final boolean amplitudeStatus = amplitudeField.isValueValid();
        final boolean widthStatus = widthField.isValueValid();

        if (centerStatus && amplitudeStatus && widthStatus)
        {
            // All fields are valid
            if (this.singleSelection)
            {
                getMessagePane().clear();
                getOkButton().setDisable(!isInputValid());
            }
            else
            {
                updateResizeCursors();
            }
        }
        else
        {
            // Something is invalid. Show a message
            showError(centerStatus, amplitudeStatus, widthStatus);
        }
    }

    /*
     * Show the error corresponding to the wrong field
     */
    private final void showError(boolean statusCenter, boolean statusAmplitude, boolean statusWidth)
    {
        // The caller must pass at least one false status.
        if (statusCenter && statusAmplitude && statusWidth)
        {
            throw new IllegalArgumentException("Need something invalid!");
        }

        String errorText = null;
        final NumberStatus nCenterStatus = centerField.getNumberStatus();
        final NumberStatus nAmpStatus = amplitudeField.getNumberStatus();
        final NumberStatus nWidthStatus = widthField.getNumberStatus();

        ExpressionValue eValue;
        Format format;
        String range;

        if (!statusCenter)
        {
            eValue = centerField.rangeProperty().get();
            format = eValue.getFormat();

            switch (nCenterStatus)
            {
                case VALID:
                    throw new IllegalStateException("Center should be invalid");

                case NULL:
                    throw new IllegalStateException("Center should not be null");

                case INVALID:
                    errorText = centerField.getDisplayText(false);
                    break;

                case TOO_HIGH:
                    range = format.format(centerField.rangeProperty().get().getMax());
                    // Several peaks get a message without a number, since their range is relative
                    // to the summarized center and not an absolute limit.
                    errorText = this.singleSelection ? StringUtils2.format(Messages.singular(Messages.editPeaksDialogCenterTooHighText$), range) : Messages.plural(Messages.editPeaksDialogCenterTooHighText$);
                    break;

                case TOO_LOW:
                    range = format.format(centerField.rangeProperty().get().getMin());
                    errorText = this.singleSelection ? StringUtils2.format(Messages.singular(Messages.editPeaksDialogCenterTooLowText$), range) : Messages.plural(Messages.editPeaksDialogCenterTooLowText$);
                    break;
            }
        }
        else if (!statusAmplitude)
        {
            eValue = amplitudeField.rangeProperty().get();
            format = eValue.getFormat();

            switch (nAmpStatus)
            {
                case VALID:
                    throw new IllegalStateException("Amp should be invalid!");

                case NULL:
                    throw new IllegalStateException("Amp should not be null");

                case INVALID:
                    errorText = amplitudeField.getDisplayText(false);
                    break;

                case TOO_HIGH:
                    range = format.format(amplitudeField.rangeProperty().get().getMax());
                    errorText = this.singleSelection ? StringUtils2.format(Messages.singular(Messages.editPeaksDialogAmpTooHighText$), range) : Messages.plural(Messages.editPeaksDialogAmpTooHighText$);
                    break;

                case TOO_LOW:
                    range = format.format(amplitudeField.rangeProperty().get().getMin());
                    errorText = this.singleSelection ? StringUtils2.format(Messages.singular(Messages.editPeaksDialogAmpTooLowText$), range) : Messages.plural(Messages.editPeaksDialogAmpTooLowText$);
                    break;
            }
        }
        else if (!statusWidth)
        {
            eValue = widthField.rangeProperty().get();
            format = eValue.getFormat();

            switch (nWidthStatus)
            {
                case VALID:
                    throw new IllegalStateException("Width should be invalid!");

                case NULL:
                    // An empty width is acceptable only with several peaks. errorText stays null
                    // here, while OK is still disabled below.
                    assert !this.singleSelection;
                    break;

                case INVALID:
                    errorText = widthField.getDisplayText(false);
                    break;

                case TOO_HIGH:
                    range = format.format(widthField.rangeProperty().get().getMax());
                    errorText = this.singleSelection ? StringUtils2.format(Messages.singular(Messages.editPeaksDialogWidthTooHighText$), range) : Messages.plural(Messages.editPeaksDialogWidthTooHighText$);
                    break;

                case TOO_LOW:
                    range = format.format(widthField.rangeProperty().get().getMin());
                    errorText = this.singleSelection ? StringUtils2.format(Messages.singular(Messages.editPeaksDialogWidthTooLowText$), range) : Messages.plural(Messages.editPeaksDialogWidthTooLowText$);
                    break;
            }
        }

        getOkButton().setDisable(true);
        getMessagePane().setStatus(errorText, StatusLevel.ERR);
    }

    /*
     * Set up a good or bad message for multi-editing
     */
    private final void updateResizeCursors()
    {
        // This runs only for several peaks. There, any variable in a field is rejected before the
        // amplitude check.
        assert !this.singleSelection;

        boolean noErrors = true;
        StatusLevel status = null;
        String message = null;
        final Expression centerValue = centerField.getTextValue();
        final Expression amplitudeValue = amplitudeField.getTextValue();
        final Expression widthValue = widthField.getTextValue();

        // Variables are not accepted when editing several peaks
        if (centerValue.hasVariables())
        {
            noErrors = false;
            status = StatusLevel.ERR;
            message = Messages.editPeaksDialogNoVarsText$;
        }
        else if (amplitudeValue.hasVariables())
        {
            noErrors = false;
            status = StatusLevel.ERR;
            message = Messages.editPeaksDialogNoVarsText$;
        }
        else if ((widthValue != null) && widthValue.hasVariables())
        {
            noErrors = false;
            status = StatusLevel.ERR;
            message = Messages.editPeaksDialogNoVarsText$;
        }

        if (noErrors)
        {
            // Check if the computed max is BELOW amplitude
            double computedAmpSI = Double.NEGATIVE_INFINITY;
            try
            {
                // No variable map is passed. Variables were already rejected above, so evaluation
                // needs no lookups.
                computedAmpSI = amplitudeValue.evaluate(null, false, true, true, true, true);
            }
            catch (EvaluationException ex)
            {
                // Evaluation failure is treated as impossible once the field reported itself
                // valid.
                throw new IllegalStateException(amplitudeValue.getText() + " should have evaluated!");
            }
            final double maxAmplitudeSI = computeMaxAmplitude();
            Format format = amplitudeField.rangeProperty().get().getFormat();
            // The maximum is rounded through the amplitude field's own format, so it compares
            // against the same precision the user sees. For example, 1234.5678 shown with two
            // digits gives 1234.57, and typing 1234.57 is accepted. The formatted text must be
            // parseable by Double.parseDouble.
            double maxRounded = Double.parseDouble(format.format(maxAmplitudeSI));
            // Amplitude is too high
            if (computedAmpSI > maxRounded)
            {
                noErrors = false;
                status = StatusLevel.ERR;
                message = Messages.plural(Messages.editPeaksDialogAmpTooHighText$);
            }

            // Set the width good message
            if (noErrors)
            {
                // updateIcon returns the width at creation. The same-width note appears only when
                // that summarized width was empty and the user has typed a width or is in the
                // field.
                boolean isGoodMsg = widthField.updateIcon() == null;
                isGoodMsg = isGoodMsg && ((widthValue != null) || widthField.isFocused());
                if (isGoodMsg)
                {
                    message = Messages.editPeaksDialogSameWidthStatusText$;
                    status = StatusLevel.OK;
                }
            }
        }

        if (noErrors)
        {
            if (message == null)
            {
                getMessagePane().clear();
            }
            else
            {
                getMessagePane().setStatus(message, status);
            }
            // OK stays disabled while nothing differs from the starting values.
            getOkButton().setDisable(!isInputValid());
        }
        else // !noErrors
        {
            getOkButton().setDisable(true);
            getMessagePane().setStatus(message, status);
        }
    }

    /*
     * Compute the largest amplitude allowed for the selected peaks of the compound being edited.
     */
    private final double computeMaxAmplitude()
    {
        final OverlayLinesCustomizer overlay = context.getOverlayCustomizer();
        final SpectralAxis axis = overlay.getSpectralAxis();
        final Set<ClusterIndex> clusters = overlay.getSelectedPeaks();
        final Double width;
        final Double maxAmplitude;

        double systemWidth = -1.0;
        Compound compound = overlay.getCompound();

        // All input is good?
        assert compound != null;
        assert axis != null;
        assert clusters.size() > 0;

        // Not bulk widths?
        assert !this.singleSelection;

        // A width, if given, must be a finite number
        final Expression widthValue = widthField.getTextValue();
        if (widthValue == null)
        {
            width = null;
        }
        else
        {
            width = widthValue.getValue();
            // A non-empty width is expected to hold a finite number at this point.
            if ((width == null) || Double.isNaN(width) || Double.isInfinite(width))
            {
                throw new RuntimeException("this should never happen!");
            }
        }

        // Find the biggest amplitude
        double largestAmplitude = Double.NEGATIVE_INFINITY;
        for (ClusterIndex clusterIndex : clusters)
        {
            // This finds the largest amplitude over the selected peaks. With no positive one, the
            // copy below is used.
            largestAmplitude = Math.max(largestAmplitude, compound.getAmplitudeValue(clusterIndex));
        }

        // No positive amplitude: use a copy of the compound with default amplitudes
        if (largestAmplitude <= 0.0)
        {
            // The work is done on a copy, so the dialog's compound keeps its amplitudes while
            // default amplitudes are tried.
            compound = new Compound(compound);
            for (ClusterIndex clusterIndex : clusters)
            {
                compound.setAmplitude(clusterIndex, Expression.DEFAULT);
            }

            // Use 1 as the largest amplitude
            largestAmplitude = 1.0;
        }

        // Transform the global width to a system width
        systemWidth = width == null ? -1.0 : axis.getHzWidth() * width;
        final CompoundSelectionShape shape = new CompoundSelectionShape(compound, axis, clusters, systemWidth, false);
        final double phaseWidthSI = shape.getPhaseWidth();
        // The phase width is converted from points to SI for the limit below.
        final double phaseWidthPts = axis.convertSizeDelta(YScale.PTS, YScale.SI, phaseWidthSI);

        // Compute the max prospective amplitude
        assert largestAmplitude > 0.0;
        // The limit scales the phase width by 5000 over the largest selected amplitude. For
        // example, a phase width of 2.0 points and a largest amplitude of 4.0 give 2.0 * 1250 =
        // 2500. 5000 is the same upper bound used for a single peak's amplitude field.
        maxAmplitude = phaseWidthPts * (5000.0 / largestAmplitude);

        return maxAmplitude;
    }

    /*
     * Check if the input is valid.
     */
    private final boolean isInputValid()
    {
        // && binds tighter than ||. Input is valid when the center changed, or the amplitude
        // changed, or the width changed and is not empty. An edited but emptied width alone leaves
        // OK disabled.
        boolean result = !centerField.isSameValue() || !amplitudeField.isSameValue() ||
            !widthField.isSameValue() && widthField.getTextValue() != null;

        return result;
    }

    // Abstract expression value editor
    private static abstract class AbstractVariableField
    extends ExpressionField
    {
        private Expression variable = null;

        private final boolean singleVariable;
        private boolean hasEmptyVariable = false;

        /**
         * Constructor.
         *
         * @param compound Cannot be null. Contains variables to resize.
         * @param peakModel Cannot be null. Spectral axis of the compound.
         * @param clusters Cannot be null. Contains peaks to resize.
         * @param range Cannot be null. Gives context to variable field
         */
        public AbstractVariableField(final Compound compound, final SpectralAxis peakModel, final Set<ClusterIndex> clusters, ExpressionValue range)
        {
            // The base field validates against the compound's variables.
            super(range, compound.getVariables());

            // Input must be valid
            if ((clusters == null) || (clusters.size() == 0) || (peakModel == null))
            {
                throw new IllegalArgumentException();
            }

            // singleVariable is set before createValue because subclasses call isSingle from
            // inside it.
            this.singleVariable = clusters.size() == 1;
            this.variable = createValue(compound, peakModel, clusters);
            // Missing values are only looked up for several peaks.
            this.hasEmptyVariable = singleVariable ? false : hasMissingValue(compound, clusters);

            // The stored value flag is true only for a single peak.
            getStoredValue().set(this.singleVariable);
        }

        /** The spec the value is checked against: its range and format. */
        final javafx.beans.property.ObjectProperty<ExpressionValue> rangeProperty() { return specProperty(); }

        /** The check of the text, as a number status; INVALID for any other kind of status. */
        final NumberStatus getNumberStatus() { return getValidation() instanceof NumberStatus ? (NumberStatus) getValidation() : NumberStatus.INVALID; }

        /** Whether an empty field is a value (null) rather than an error. */
        final javafx.beans.property.BooleanProperty getNumericValue() { return nullAllowedProperty(); }

        /** Whether expressions may be entered, through the icon or the context menu. */
        final javafx.beans.property.BooleanProperty getStoredValue() { return expressionEnabledProperty(); }

        protected abstract Expression createValue(final Compound compound, final SpectralAxis peakModel, final Set<ClusterIndex> clusters);

        protected abstract boolean hasMissingValue(final Compound compound, final Set<ClusterIndex> clusters);

        @Override
        protected boolean hasValue()
        {
            final boolean result;
            if (isSingle())
            {
                result = super.hasValue();
            }
            else
            {
                // With several peaks, a value counts as present only when some selected value
                // holds variables and the text is unchanged.
                result = hasMissing() && isSameValue();
            }
            return result;
        }

        // Value of the selection when the field was created
        protected Expression updateIcon()
        {
            return variable;
        }

        protected boolean isSameValue()
        {
            return ObjectUtils.equal(getTextValue(), variable);
        }

        protected boolean isSingle()
        {
            return singleVariable;
        }

        protected boolean hasMissing()
        {
            return hasEmptyVariable;
        }
    }

    // Center expression editor
    private static class CenterField
    extends AbstractVariableField
    {
        private Range range;

        /**
         * Constructor.
         *
         * @param compound Cannot be null. Contains variables to resize.
         * @param peakModel Cannot be null. Spectral axis of the compound.
         * @param clusters Cannot be null. Contains peaks to resize.
         */
        public CenterField(final Compound compound, final SpectralAxis peakModel, final Set<ClusterIndex> clusters)
        {
            // createValue runs inside the super constructor and assigns range. range has no
            // initializer, so that assignment survives. Adding "= null" to the field would wipe it
            // after super returns.
            super(compound, peakModel, clusters, ExpressionValue.create(1.0, 1.0, 100, 100));

            // Set range
            rangeProperty().set(ExpressionValue.create(range.getMin().doubleValue(), range.getMax().doubleValue(), AppDefaults.centerFormat.getMinDigits(), AppDefaults.centerFormat.getMaxDigits()));
            getNumericValue().set(false);
            setNumericValue(updateIcon());
        }

        @Override
        protected Expression createValue(final Compound compound, final SpectralAxis peakModel, final Set<ClusterIndex> clusters)
        {
            Expression value = null;
            if (isSingle())
            {
                // Update the value
                for (ClusterIndex clusterIndex : clusters)
                {
                    // With one cluster, the loop yields its single center.
                    value = compound.getClusterCenter(clusterIndex);
                }

                this.range = AppDefaults.centerRange;
            }
            else
            {
                // The bounds start at the extremes, so the first peak sets both.
                double max = -Double.MAX_VALUE;
                double min = Double.MAX_VALUE;

                // Get Range for selection
                for (ClusterIndex clusterIndex : clusters)
                {
                    // min and max here are the lowest and highest peak positions in the selection.
                    double clusterPts = compound.getCenterPosition(clusterIndex);
                    min = Math.min(min, clusterPts);
                    max = Math.max(max, clusterPts);
                }

                final AcwrValue acwrValue = PhaseUtils.summarizePeaks(compound, peakModel, clusters);
                value = Expression.of(acwrValue.center);
                // The range is relative to the summarized center, which keeps every shifted peak
                // within ±999. For example, chronic 2.0 with peak positions 1.0 to 3.0 gives min 2
                // - 1000 = -998 and max 2 + 996 = 998.
                min = acwrValue.center - (999.0 + min);
                max = acwrValue.center + (999.0 - max);

                this.range = new Range(min, max);
            }

            assert value != null;

            return value;
        }

        @Override
        protected boolean hasMissingValue(final Compound compound, final Set<ClusterIndex> clusters)
        {
            // True when any selected center holds variables
            boolean reset = false;
            for (ClusterIndex clusterIndex : clusters)
            {
                Expression center = compound.getClusterCenter(clusterIndex);
                if (center.hasVariables())
                {
                    reset = true;
                    break;
                }
            }

            return reset;
        }
    }

    // Width expression field. Can be undefined.
    private static class WidthField
    extends AbstractVariableField
    {
        /**
         * The "= null" initializer runs after the super constructor, so createValue must use its
         * peakModel parameter and not this field.
         */
        private SpectralAxis peakModel = null;

        /**
         * Constructor.
         *
         * @param compound Cannot be null. Contains variables to resize.
         * @param peakModel Cannot be null. Spectral axis of the compound.
         * @param clusters Cannot be null. Contains peaks to resize.
         */
        public WidthField(final Compound compound, final SpectralAxis peakModel, final Set<ClusterIndex> clusters)
        {
            super(compound, peakModel, clusters, ExpressionValue.create(AppDefaults.widthFormat.getMin().doubleValue(), AppDefaults.widthFormat.getMax().doubleValue(), AppDefaults.widthFormat.getMinDigits(), AppDefaults.widthFormat.getMaxDigits()));

            // Used to convert single widths
            this.peakModel = peakModel;
            // The flag is true only for several peaks with no summarized width.
            getNumericValue().set(!isSingle() && (updateIcon() == null));
            setNumericValue(updateIcon());
        }

        @Override
        protected Expression createValue(final Compound compound, final SpectralAxis peakModel, final Set<ClusterIndex> clusters)
        {
            Expression value = null;
            if (isSingle())
            {
                for (ClusterIndex clusterIndex : clusters)
                {
                    value = compound.getClusterWidth(clusterIndex);
                }
            }
            else
            {
                // Summarize the selected peaks
                final AcwrValue acwrValue = PhaseUtils.summarizePeaks(compound, peakModel, clusters);

                // A summarized width of 0 is marked as not applicable with a null value
                value = acwrValue.width == 0.0 ? null : Expression.of(acwrValue.width);
            }

            return value;
        }

        @Override
        protected boolean hasMissingValue(final Compound compound, final Set<ClusterIndex> clusters)
        {
            // True when any selected width holds variables
            boolean reset = false;
            for (ClusterIndex clusterIndex : clusters)
            {
                Expression width = compound.getClusterWidth(clusterIndex);
                if (width.hasVariables())
                {
                    reset = true;
                    break;
                }
            }

            return reset;
        }

        @Override
        protected Expression toValue(Number number)
        {
            final Expression result;
            if (isSingle())
            {
                // A single width is converted through the spectral axis, not stored as a plain
                // number.
                result = PhaseUtils.phaseExpression(this.peakModel, number.doubleValue());
            }
            else
            {
                result = super.toValue(number);
            }
            return result;
        }

        // A single width is checked as usual. When there are multiple widths, the field can be left empty.
        @Override
        protected boolean hasValue()
        {
            final boolean result;
            if (isSingle())
            {
                result = super.hasValue();
            }
            else
            {
                // An empty field depends on the selection
                if (getTextValue() == null)
                {
                    // An empty field is acceptable only when some selected width holds variables.
                    result = this.hasMissing();
                }
                else
                {
                    // If the width is not the multi-selection one, it is valid
                    result = !isSameValue() || super.hasValue();
                }
            }
            return result;
        }
    }

    // Amplitude editor
    private static class AmplitudeField
    extends AbstractVariableField
    {
        private SpectralAxis model;
        private Map cache;
        private WidthField widthField;

        /**
         * Constructor.
         *
         * @param compound Cannot be null. Holds variables to resize.
         * @param clusters Cannot be null. Peaks to resize.
         */
        public AmplitudeField(final Compound compound, final SpectralAxis peakModel, final Set<ClusterIndex> clusters, final WidthField width)
        {
            // A single peak is capped at 5000. Several peaks are bounded here only by
            // Double.MAX_VALUE, and the real limit comes from computeMaxAmplitude.
            super(compound, peakModel, clusters, clusters.size() == 1 ?
                ExpressionValue.create(0.0, 5000.0, AppDefaults.amplitudeFormat.getMinDigits(), AppDefaults.amplitudeFormat.getMaxDigits()) :
                ExpressionValue.create(0.0, Double.MAX_VALUE, AppDefaults.amplitudeFormat.getMinDigits(), AppDefaults.amplitudeFormat.getMaxDigits()));

            // Width field created above
            this.widthField = width;

            // Used to convert variable values
            this.model = peakModel;
            // The compound's variables are kept so width expressions can be evaluated later.
            this.cache = compound.getVariables();
            getNumericValue().set(false);

            // Update values
            setNumericValue(updateIcon());

            // Listen for changes in the width adjustment to update value too
            this.widthField.textProperty().addListener((obs, ov, nv) ->
            {
                // The amplitude is recomputed on a width change only while it is unedited and a
                // single peak is selected.
                if (!this.isEdited())
                {
                    if (this.isSingle())
                    {
                        refreshFromValue();
                    }
                }
            });
        }

        @Override
        protected Expression createValue(final Compound compound, final SpectralAxis peakModel, final Set<ClusterIndex> clusters)
        {
            Expression value = null;
            if (isSingle())
            {
                // Update value
                for (ClusterIndex clusterIndex : clusters)
                {
                    value = compound.getAmplitude(clusterIndex);
                }
            }
            else
            {
                // Update value
                final AcwrValue acwrValue = PhaseUtils.summarizePeaks(compound, peakModel, clusters);
                value = Expression.of(acwrValue.amplitude);
            }

            assert value != null;

            return value;
        }

        @Override
        protected boolean hasMissingValue(final Compound compound, final Set<ClusterIndex> clusters)
        {
            // True when any selected amplitude holds variables
            boolean reset = false;
            for (ClusterIndex clusterIndex : clusters)
            {
                Expression amp = compound.getAmplitude(clusterIndex);
                if (amp.hasVariables())
                {
                    reset = true;
                    break;
                }
            }

            return reset;
        }

        // Compute converted value if needed for single selection
        @Override
        protected Expression toValue(Number number)
        {
            final Expression result;

            if (this.isSingle())
            {
                final Expression widthExpression = this.widthField.getTextValue();
                if ((widthExpression != null) && this.widthField.isValueValid())
                {
                    try
                    {
                        // The width is evaluated against the compound's variables, so the
                        // amplitude ratio follows the current width.
                        double width = widthExpression.evaluate(cache, false, false, false, true, false);
                        result = PhaseUtils.phaseRatioExpression(model, number.doubleValue(), width);
                    }
                    catch (EvaluationException ex)
                    {
                        // This should never happen!
                        throw new RuntimeException(ex);
                    }
                }
                else
                {
                    // Without a valid width, the number is stored as is.
                    result = Expression.of(number);
                }
            }
            else
            {
                result = super.toValue(number);
            }
            return result;
        }

        // A valid single peak amp or multi peak with the same(old) or new value is valid
        @Override
        protected boolean hasValue()
        {
            final boolean result;
            if (isSingle())
            {
                result = super.hasValue();
            }
            else
            {
                // With several peaks, a changed non-empty value is also accepted.
                result = super.hasValue() || (!isSameValue() && (getTextValue() != null));
            }
            return result;
        }

        // Update value stored in this field. Called after width change.
        private void refreshFromValue()
        {
            // This is only reached from the width listener, which checks for a single peak.
            assert isSingle();
            final Expression textValue = getTextValue();
            assert textValue != null;
            try
            {
                // The current text is re-evaluated and converted again against the new width.
                this.setNumericValue(toValue(textValue.evaluate(this.cache, false, false, false, true, true)));
            }
            catch (EvaluationException ex)
            {
                throw new RuntimeException(ex);
            }
        }
    }
}
