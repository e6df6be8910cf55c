/*
 * Lets the user either leave one peak's transform window unlimited or bound it by lower and upper
 * expressions in the compound's reference unit, and returns the choice as a two-element Expression
 * array. buildContent builds the radio pair and two limit fields whose disabled state follows the
 * no-window option, and buildStage seeds the fields and the selected option before any listeners
 * are installed. updateResizeCursors runs on every field edit and radio action. It checks the
 * fields, requires the peak center to lie inside the entered range, shows any error in the message
 * pane, and enables OK only for valid input that differs from the starting state.
 */
package bratenia.ccma.dialog2;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.data.compound.ReferenceUnit;
import bratenia.ccma.core.units.ExpressionValue;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.ui.field.ExpressionField;
import bratenia.ccma.ui.field.NumberField;
import bratenia.ccma.ui.dialog.ButtonDialog;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.core.ui.text.format.ConcentrationFormat;
import bratenia.ccma.ui.widgets.StatusLabel;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.b.commands.peaks.AdjustTransform;
import bratenia.utils.ObjectUtils;
import bratenia.utils.expr.Expression;
import bratenia.utils.expression.IncompatibleUnitException;
import bratenia.utils.log.Log;
import bratenia.utils.range.Range;

import java.text.NumberFormat;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Dialog for the Adjust Transform command. Allows the user to adjust the
 * transformation window of the given peak.
 */
public final class TransformWindowDialog
    extends ButtonDialog
{
    /** Standard rounder for range calculations. */
    private static final Range precisionRounder = AppDefaults.precisionRange;

    /** The default field units. */
    private static final ExpressionValue defaultFormat = AppDefaults.DEFAULT_FORMAT;

    /** Spectral data. */
    private final Compound compound;

    /** Index of the peak to adjust. */
    private final int peakIndex;

    /** Radio button. */
    private RadioButton noWindowRadio, limitRadio;
    /** Window limit fields. */
    private ExpressionField lowerField, upperField;
    
    /** Initial values. */
    private Expression lowerValue = null, upperValue = null;
    
    /** Newtext dummy. */
    private NumberField formatter;
    
    /** Change listeners. */
    private ChangeListener textListener;
    

    /**
     * Creates a new dialog.
     * 
     * @param owner Main window
     * @param compound Compound whose peak's window is adjusted
     * @param peakIndex Peak to adjust
     */
    public
    TransformWindowDialog(final MainWindow owner,
                          final Compound compound,
                          final int peakIndex)
    {
        super(owner.getWindow(), Messages.transformWindowDialogTitleText$, null, true, true);
        
        // A null compound or a negative peak index is rejected with an IllegalArgumentException
        // that carries no message.
        if ((compound    == null) ||
            (peakIndex   <  0))
        {
            throw new IllegalArgumentException();
        }
        
        this.compound = compound;
        this.peakIndex = peakIndex;
    }

    
    @Override
    protected void reset()
    {
        removeListeners();
        super.reset();
    }

    
    @Override
    protected Region buildContent()
    {
        // The formatter is never added to the layout. updateResizeCursors uses it only to turn
        // field text and the peak center into numbers through the same default format.
        formatter = new NumberField(defaultFormat);
        noWindowRadio = new RadioButton(Messages.transformWindowDialogNoWindowLabelText$);
        limitRadio    = new RadioButton(Messages.transformWindowDialogLimitLabelText$);

        final ToggleGroup bGroup = new ToggleGroup();
        bGroup.getToggles().addAll(noWindowRadio, limitRadio);

        final ReferenceUnit referenceUnit = this.compound.getReferenceUnit();
        // Both limit fields parse their expressions against the compound's reference unit, which
        // is also the unit the OK handler converts them into when ordering the limits.
        lowerField = new ExpressionField(defaultFormat, referenceUnit);
        upperField = new ExpressionField(defaultFormat, referenceUnit);

        noWindowRadio.setSelected(true);
        lowerField.setPrefWidth(UiScale.scale(9));
        upperField.setPrefWidth(UiScale.scale(9));
        // Binding ties the fields' disabled state to the no-window option, so selecting it greys
        // them out. Because the property is bound, calling setDisable on these fields directly
        // would throw.
        lowerField.disableProperty().bind(noWindowRadio.selectedProperty());
        upperField.disableProperty().bind(noWindowRadio.selectedProperty());
        lowerField.setMinWidth(Region.USE_PREF_SIZE);
        upperField.setMinWidth(Region.USE_PREF_SIZE);

        // Show the peak center in PPM
        final double center = this.compound.getPeakCenter(this.peakIndex);
        final NumberFormat format = new ConcentrationFormat(Unit.PPM);

        final String centerText = Messages.printf(Messages.transformWindowDialogCenterText$, format.format(center));
        final Label label = new Label(centerText + " " + Unit.PPM.getSymbol());
        label.setPadding(new Insets(0, 0, UiScale.scale(1), 0));
        label.setAlignment(Pos.CENTER);
        label.setMaxWidth(Double.MAX_VALUE);

        final HBox rangeBox = new HBox(UiScale.scale(0.5));
        rangeBox.getChildren().add(lowerField);
        rangeBox.getChildren().add(new Label(Messages.transformWindowDialogAndText$));
        rangeBox.getChildren().add(upperField);
        rangeBox.getChildren().add(new Label(Unit.PPM.getSymbol()));
        rangeBox.setMinWidth(Region.USE_PREF_SIZE);
        rangeBox.setAlignment(Pos.BASELINE_LEFT);
        rangeBox.setMaxWidth(Region.USE_PREF_SIZE);
        VBox.setMargin(rangeBox, new Insets(0, 0, 0, UiScale.scale(1.75)));

        final VBox vbox = new VBox(UiScale.scale(1));
        vbox.getChildren().add(label);
        vbox.getChildren().add(noWindowRadio);
        vbox.getChildren().add(limitRadio);
        vbox.getChildren().add(rangeBox);
        vbox.setPadding(new Insets(0, UiScale.scale(2), 0, UiScale.scale(2)));
        vbox.setMinWidth(Region.USE_PREF_SIZE);
        // buildStage must run before addListeners so that seeding the field text does not trigger
        // validation part-way through. updateResizeCursors is then called once explicitly to set
        // the initial OK and message state.
        buildStage();
        addListeners();
        updateResizeCursors();
        return vbox;
    }

    
    /**
     * Sets the initial values of the components before display.  
     */
    private void buildStage()
    {
        // Use persisted window ranges for initial values
        final Expression initialLower, initialUpper;
        
        // When the stored window range reports isLimited, the no-window option is chosen and the
        // fields get a suggested window. Otherwise the limit option is chosen and the stored limit
        // expressions are shown.
        if (this.compound.getWindowRange(this.peakIndex).isLimited())
        {
            noWindowRadio.setSelected(true);
            // Suggest a window around the peak center
            final double peakCenter = compound.getPeakCenter(this.peakIndex);
            // The suggestion is the peak center plus and minus AdjustTransform.tolerance, rounded
            // by the shared precision range. With a center of 3.2 and a tolerance of 0.05, the
            // fields would show about 3.15 and 3.25.
            final double lowerValueRound = precisionRounder.round(peakCenter - AdjustTransform.tolerance);
            final double upperValueRound = precisionRounder.round(peakCenter + AdjustTransform.tolerance);
            initialLower = Expression.parse("" + lowerValueRound);
            initialUpper = Expression.parse("" + upperValueRound);
        }
        else
        {
            limitRadio.setSelected(true);
            initialLower = this.compound.getLowerLimit(this.peakIndex);
            initialUpper = this.compound.getUpperLimit(this.peakIndex);
        }
        
        lowerField.setNumericValue(initialLower);
        // The seeded expressions are kept as the baseline that updateResizeCursors compares
        // against to decide whether anything has changed.
        lowerValue = initialLower;
        upperField.setNumericValue(initialUpper);
        upperValue = initialUpper;
    }

    
    @Override
    protected void onButtonPressed(final ButtonBase button)
    {
        if (button == getOkButton())
        {
            final Expression[] result = new Expression[2];
            // Choosing no window returns the LOWER_LIMIT and UPPER_LIMIT expressions and ignores
            // whatever the fields contain.
            if (noWindowRadio.isSelected())
            {
                // Leave ranges unlimited
                result[0] = Expression.LOWER_LIMIT;
                result[1] = Expression.UPPER_LIMIT;
            }
            else
            {
                // Order the limits
                final ReferenceUnit referenceUnit = this.compound.getReferenceUnit();

                try
                {
                    final Expression lowerExpression, upperExpression;
                    // Both limits are converted into the reference unit only to compare them; the
                    // result keeps the entered expressions themselves.
                    final double lowerValue = lowerField.getTextValue().getValueIn(referenceUnit);
                    final double upperValue = upperField.getTextValue().getValueIn(referenceUnit);

                    if (lowerValue <= upperValue)
                    {
                        lowerExpression = lowerField.getTextValue();
                        upperExpression = upperField.getTextValue();
                    }
                    else
                    {
                        // Swapping makes result[0] always the smaller limit. Entering 5 as lower
                        // and 3 as upper returns the expression for 3 first and the one for 5
                        // second.
                        lowerExpression = upperField.getTextValue();
                        upperExpression = lowerField.getTextValue();
                    }

                    result[0] = lowerExpression;
                    result[1] = upperExpression;
                }
                catch (IncompatibleUnitException unitError)
                {
                    // If a limit cannot be converted into the reference unit, the failure is
                    // logged and the window falls back to unlimited, so OK still yields a complete
                    // array.
                    Log.logWithCause("This shouldn't happen!", unitError);

                    result[0] = Expression.LOWER_LIMIT;
                    result[1] = Expression.UPPER_LIMIT;
                }

                assert(result[0] != null);
                assert(result[1] != null);
            }

            // Save the result
            setResult(result);
        }

        // The base handler runs for every button, after the OK branch has stored its result.
        super.onButtonPressed(button);
    }

    
    /**
     * Enables all listener actions that will handle state changes to the components.  
     */
    private final void addListeners()
    {
        // Adjust windows
        this.textListener = (observable, oldValue, newValue) -> { updateResizeCursors(); };
        // Every edit in either field reruns validation, so the OK button and the message pane
        // track the text as it is typed.
        this.lowerField.textProperty().addListener(this.textListener);
        this.upperField.textProperty().addListener(this.textListener);

        // Type of window to use
        final ActionHandler buttonActionListener = event -> updateResizeCursors();
        this.noWindowRadio.setOnAction(buttonActionListener);
        this.limitRadio   .setOnAction(buttonActionListener);
    }

    
    /**
     * Disables all listener actions that will handle state changes to the components.  
     */
    private final void removeListeners()
    {
        // Adjust windows
        this.lowerField.textProperty().removeListener(this.textListener);
        this.upperField.textProperty().removeListener(this.textListener);

        // Type of window to use
        this.noWindowRadio.setOnAction(null);
        this.limitRadio   .setOnAction(null);
    }

    
    /**
     * Updates the enabled state of the components and gives a message to the user if input is invalid.
     */
    private final void updateResizeCursors()
    {
        // Input starts out valid, and message and statusLevel are only filled when a check fails.
        // With the no-window option selected, no check runs at all.
        boolean valid = true;
        String message = null;
        StatusLabel.StatusLevel statusLevel = null;

        // If there are no limits, then the input is valid
        if (this.limitRadio.isSelected())
        {
            // Check to see if we have valid numbers
            if (! this.lowerField.isValid())
            {
                valid = false;
                // The field's own display text serves as the error message. The upper field is
                // only checked once the lower one passes.
                message = this.lowerField.getDisplayText(false);
                statusLevel = StatusLabel.StatusLevel.ERR;
            }
            else if (! this.upperField.isValid())
            {
                valid = false;
                message = this.upperField.getDisplayText(false);
                statusLevel = StatusLabel.StatusLevel.ERR;
            }
            else
            {
                // Valid numbers, so check the limits
                final Expression lValue = this.lowerField.getTextValue();
                final Expression uValue = this.upperField.getTextValue();
                assert(lValue != null && uValue != null);
                
                // If either limit is empty, the range and center checks are skipped and the input
                // still counts as valid.
                final boolean hasValue = (! lValue.isEmpty()) && (! uValue.isEmpty());

                if (hasValue)
                {
                    final Range userRange;
                    
                    try
                    {
                        // Create the range from values chosen by the user
                        this.formatter.setText(this.lowerField.getText());
                        // Each limit's text is round-tripped through the hidden number field so
                        // both bounds come out as plain doubles in the default format. Any failure
                        // here is rethrown as an IllegalStateException out of the listener.
                        this.formatter.commitText();
                        final Double lowerValue = this.formatter.getValue().doubleValue();
                        this.formatter.setText(this.upperField.getText());
                        this.formatter.commitText();
                        final Double upperValue = this.formatter.getValue().doubleValue();
                        userRange = new Range(lowerValue, upperValue);
                    }
                    catch (Exception e)
                    {
                        throw new IllegalStateException(e);
                    }
                    
                    // Check that the peak center lies in the range
                    final double pCenter = this.compound.getPeakCenter(this.peakIndex);
                    // The peak center goes through the same text round-trip, so it is compared in
                    // the same numeric form as the limits.
                    this.formatter.setText("" + pCenter);
                    this.formatter.commitText();
                    
                    // For example, a range built from 3.15 and 3.25 contains a center of 3.2 and
                    // passes. A center of 3.4 fails with the center-not-included error.
                    if (! userRange.contains(this.formatter.getValue().doubleValue()))
                    {
                        valid = false;
                        message = Messages.transformWindowDialogCenterNotIncludedText$;
                        statusLevel = StatusLabel.StatusLevel.ERR;
                    }
                }
            }
        }
        
        // Update the OK button and the status message
        if (! valid)
        {
            getOkButton().setDisable(true);
            getMessagePane().setStatus(message, statusLevel);
        }
        else
        {
            final Range pRange = this.compound.getWindowRange(this.peakIndex);
            final Expression lValue = this.lowerField.getTextValue();
            final Expression uValue = this.upperField.getTextValue();
            // OK is enabled only if the option or a limit differs from the start. buildStage pairs
            // isLimited true with no-window selected and false with the limit option, so the first
            // clause stays false until the user switches option.
            final boolean valueChanged = ((pRange.isLimited() != this.noWindowRadio.isSelected())
            								|| (! ObjectUtils.equal(lValue, this.lowerValue))
            								|| (! ObjectUtils.equal(uValue, this.upperValue)));
            // A valid state clears any earlier error from the message pane.
            getMessagePane().clear();
            getOkButton().setDisable(! valueChanged);
        }
    }
}
