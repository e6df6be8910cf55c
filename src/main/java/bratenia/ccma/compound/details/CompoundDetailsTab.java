/*
 * Edits a compound's name, author, frequency, analysis method and calibration concentration in one
 * tab of the compound dialog. loadFromModel fills the controls, saveToModel copies them all back,
 * hasChanges compares them with a given compound, and getStatus turns bad input into an error or a
 * warning. Typing in a text field only asks the dialog to refresh its state. Pressing Enter writes
 * that one field to the compound at once, and so does switching the method radio for the method.
 * Listeners are attached in the constructor and detached in reset.
 */
package bratenia.ccma.compound.details;

import static bratenia.ccma.customizer.Messages.*;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.compound.AnalysisMethod;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.Compound2;
import bratenia.ccma.core.model.compound.Project;
import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.ui.field.ExpressionField;
import bratenia.ccma.ui.field.NumberField;
import bratenia.ccma.ui.field.StringField;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;
import bratenia.ccma.ui.widgets.StatusLabel.StatusMessage;
import bratenia.ccma.customizer.CustomizerDefaults;
import bratenia.utils.ObjectUtils;
import bratenia.utils.StringUtils2;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Tab displaying/editing the basic details of a Compound. This includes:
 * >Name
 * >Author
 * >Frequency
 * >Analysis Method
 * >Concentration
 */
final class CompoundDetailsTab extends DetailsTab
{
    private final StringField nameField = new StringField();
    private final StringField authorField = new StringField(null, true);
    private final NumberField frequencyField = new NumberField(AppDefaults.MAGNET_FREQUENCY);
    private final RadioButton peakBasedRadio = new RadioButton(compDetailsPeakBasedRadioText$);
    private final RadioButton regionBasedRadio = new RadioButton(compDetailsRegionBasedRadioText$);
    /**
     * Mirrors the radio choice. initLayout binds it so it is true only while the peak-based radio
     * is the selected toggle, and false for region-based or when nothing is selected.
     */
    private final BooleanProperty peakBasedProperty = new SimpleBooleanProperty();
    private final ExpressionField concentrationField;
    /**
     * The listeners are kept in fields so removeListeners can hand the same instances back to
     * removeListener. A new lambda would not match, and the old listener would stay attached.
     */
    private ChangeListener<String> textChangeListener;
    private ChangeListener<Boolean> peakBasedListener;

    /**
     * Fields must exist before the listeners are attached, so concentrationField is built first,
     * then addListeners attaches the hooks, then initLayout lays out the
     * controls.
     */
    CompoundDetailsTab(final CompoundDialog dialog)
    {
        super(dialog);
        // The project comes from the compound the dialog holds, so the parent constructor must
        // already make getCompoundDetails usable. The expression field is built against that
        // project.
        final Project project = getCompoundDetails().getProject();
        this.concentrationField = new ExpressionField(CustomizerDefaults.DEFAULT_FORMAT, project);
        addListeners();
        initLayout();
    }

    @Override
    public void reset()
    {
        // Listeners are detached before the parent reset runs, so field changes made during the
        // reset no longer reach refreshState or the compound. This also unbinds peakBasedProperty,
        // which then stops following the radios.
        removeListeners();
        super.reset();
    }

    @Override
    protected String getTitle()
    {
        return compDetailsGeneralTabTitleText$;
    }

    @Override
    protected StatusMessage getStatus()
    {
        // The checks run in a fixed order and only the first failure is reported: a blank name
        // beats an invalid frequency, which beats an invalid concentration. For the number and
        // expression fields, the field's own display text becomes the message.
        StatusMessage status = null;

        if (StringUtils2.isBlank(nameField.getValue()))
        {
            status = new StatusMessage(compDetailsBadNameText$, StatusLevel.ERR);
        }
        else if (!frequencyField.isValid())
        {
            status = new StatusMessage(frequencyField.getDisplayText(false), StatusLevel.ERR);
        }
        else if (!concentrationField.isValid())
        {
            status = new StatusMessage(concentrationField.getDisplayText(false), StatusLevel.ERR);
        }

        // The default-name warning applies only when no error was found. A name equal to
        // Compound2.DEFAULT_NAME together with a bad frequency still reports the frequency error,
        // and null means there is nothing to report.
        if ((null == status) && (Compound2.DEFAULT_NAME.equals(nameField.getValue())))
        {
            status = new StatusMessage(compDetailsDefaultNameText$, StatusLevel.WARN);
        }

        return status;
    }

    @Override
    protected boolean hasChanges(final Compound compound)
    {
        // Any one differing value makes the result true. The method is compared as a boolean, so a
        // false peakBasedProperty matches every method other than PEAK_BASED. The concentration
        // text is compared with the compound's calibration concentration.
        return !ObjectUtils.equal(nameField.getValue(), compound.getName())
               || !ObjectUtils.equal(authorField.getValue(), compound.getAuthor())
               || !ObjectUtils.equal(frequencyField.getValue(), compound.getFrequency())
               || (peakBasedProperty.get() != (compound.getAnalysisMethod() == AnalysisMethod.PEAK_BASED))
               || !ObjectUtils.equal(concentrationField.getTextValue(), compound.getCalibrationConcMM())
               ;
    }

    @Override
    protected void saveToModel()
    {
        // Copies every control in one go, unlike the Enter handler, which writes one field. A
        // false peakBasedProperty stores REGION_BASED.
        final Compound compound = getCompoundDetails();
        compound.setName(nameField.getValue());
        compound.setAuthor(authorField.getValue());
        compound.setFrequency(frequencyField.getValue().doubleValue());
        compound.setAnalysisMethod(peakBasedProperty.get() ? AnalysisMethod.PEAK_BASED : AnalysisMethod.REGION_BASED);
        compound.setConcentration(concentrationField.getTextValue());
    }

    @Override
    protected void loadFromModel()
    {
        final Compound compound = getCompoundDetails();

        nameField.setValue(compound.getName());
        authorField.setValue(compound.getAuthor());
        frequencyField.setValue(compound.getFrequency());
        // The concentration goes in through setNumericValue, but saveToModel and hasChanges read
        // it back with getTextValue.
        concentrationField.setNumericValue(compound.getCalibrationConcMM());

        final AnalysisMethod analysisMethod = compound.getAnalysisMethod();
        // Selecting a radio changes the selected toggle, which updates the bound
        // peakBasedProperty. When that value changes, peakBasedListener writes the same method
        // back to the compound. Any other method value leaves both radios as they were.
        switch (analysisMethod)
        {
            case PEAK_BASED:
                peakBasedRadio.setSelected(true);
                break;
            case REGION_BASED:
                regionBasedRadio.setSelected(true);
                break;
            default:
        }

        // Runs after every load.
        getDialog().refreshState();
    }

    private void initLayout()
    {
        // Name and author sit in a two-column grid whose second column grows. The frequency line
        // below uses a growing spacer, which pushes the fixed-width field to the right edge.
        final GridPane grid = new GridPane();
        grid.setHgap(UiScale.scale(1.0));
        grid.setVgap(UiScale.scale(1.0));

        int row = 0;

        grid.add(new Label(compDetailsNameLabelText$), 0, row);
        GridPane.setHgrow(nameField, Priority.ALWAYS);
        grid.add(nameField, 1, row);
        ++row;

        grid.add(new Label(compDetailsAuthorLabelText$), 0, row);
        GridPane.setHgrow(authorField, Priority.ALWAYS);
        grid.add(authorField, 1, row);

        final Pane spacer = new Pane();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox.setHgrow(frequencyField, Priority.NEVER);
        frequencyField.setPrefColumnCount(10);

        final HBox frequencyLine = new HBox(
            UiScale.scale(1.0),
            new Label(compDetailsFrequencyLabelText$),
            spacer,
            frequencyField
        );

        final Label fitStyleLabel = new Label(compDetailsFitStyleLabelText$);
        VBox.setMargin(fitStyleLabel, new Insets(UiScale.scale(2.0), 0.0, 0.0, 0.0));

        VBox.setMargin(peakBasedRadio, new Insets(0.0, 0.0, 0.0, UiScale.scale(2.0)));
        VBox.setMargin(regionBasedRadio, new Insets(0.0, 0.0, 0.0, UiScale.scale(2.0)));

        final ToggleGroup toggleGroup = new ToggleGroup();
        toggleGroup.getToggles().addAll(
            peakBasedRadio,
            regionBasedRadio
        );
        // Bindings.equal is true only when the peak radio is the selected toggle, so the property
        // is false both for region-based and before any radio is selected.
        peakBasedProperty.bind(
            Bindings.equal(peakBasedRadio, toggleGroup.selectedToggleProperty())
        );

        final Label concentrationLabel = new Label(compDetailsConcentrationLabelText$);
        // The concentration label and field are disabled exactly while region-based is selected.
        // With no radio selected they stay enabled.
        final BooleanProperty methodSelection = regionBasedRadio.selectedProperty();
        concentrationLabel.disableProperty().bind(methodSelection);
        concentrationField.disableProperty().bind(methodSelection);
        concentrationField.setPrefColumnCount(10);
        final HBox concentrationLine = new HBox(
            UiScale.scale(1.0),
            concentrationLabel,
            concentrationField
        );
        HBox.setMargin(concentrationLabel, new Insets(0.0, 0.0, 0.0, UiScale.scale(5.0)));

        // The concentration line sits directly under the peak-based radio, which is the choice
        // that enables it.
        final VBox radioGroup = new VBox(
            UiScale.scale(1.0),
            fitStyleLabel,
            regionBasedRadio,
            peakBasedRadio,
            concentrationLine
        );

        // The description pane takes all spare vertical space at the bottom of the tab.
        final Pane descriptionPane = getDescriptionPane();
        VBox.setVgrow(descriptionPane, Priority.ALWAYS);

        final VBox borderTop = new VBox(
            UiScale.scale(1.0),
            grid,
            frequencyLine,
            radioGroup,
            descriptionPane
        );
        getChildren().add(borderTop);

        // Each input control gets its own description message; the plain labels get none.
        registerDescription(nameField, compDetailsNameDescription$);
        registerDescription(authorField, compDetailsAuthorDescription$);
        registerDescription(frequencyField, compDetailsFrequencyDescription$);
        registerDescription(concentrationField, compDetailsConcentrationDescription$);
        registerDescription(peakBasedRadio, compDetailsPeakBasedDescription$);
        registerDescription(regionBasedRadio, compDetailsRegionBasedDescription$);
    }

    /**
     * Runs from the constructor before initLayout binds peakBasedProperty. The method listener
     * therefore only sees changes made once that binding exists.
     */
    private void addListeners()
    {
        // Any keystroke in the four text fields calls the dialog's refreshState; the text itself
        // is not written to the compound here.
        textChangeListener = (c, o, n) -> getDialog().refreshState();
        nameField.textProperty().addListener(textChangeListener);
        authorField.textProperty().addListener(textChangeListener);
        frequencyField.textProperty().addListener(textChangeListener);
        concentrationField.textProperty().addListener(textChangeListener);

        // Pressing Enter in a field writes just that field to the compound, leaving the other
        // fields as typed. The event is cast to ActionEvent because only setOnAction installs
        // this handler.
        final ActionHandler actionHandler = (final ActionEvent ev) -> {
            final Compound compound = getCompoundDetails();
            final Object src = ((ActionEvent) ev).getSource();
            if (src == nameField)
            {
                compound.setName(nameField.getValue());
            }
            else if (src == authorField)
            {
                compound.setAuthor(authorField.getValue());
            }
            else if (src == frequencyField)
            {
                // The frequency is written only when the field holds a number.
                final Number frequency = frequencyField.getValue();
                if (frequency != null)
                {
                    compound.setFrequency(frequency.doubleValue());
                }
            }
            else if (src == concentrationField)
            {
                compound.setConcentration(concentrationField.getTextValue());
            }
            // Runs after every branch, including a frequency field that holds no number, so the
            // dialog status still reflects the text as typed.
            getDialog().refreshState();
        };
        nameField.setOnAction(actionHandler);
        authorField.setOnAction(actionHandler);
        frequencyField.setOnAction(actionHandler);
        concentrationField.setOnAction(actionHandler);

        // Switching the method writes it to the compound at once, not only on save, leaving the
        // typed field text as it is.
        peakBasedListener = (o, old, peakChecked) -> {
            final Compound compound = getCompoundDetails();
            compound.setAnalysisMethod(peakChecked ? AnalysisMethod.PEAK_BASED : AnalysisMethod.REGION_BASED);
            getDialog().refreshState();
        };
        // Fires only when the boolean actually changes. Clicking peak-based while region-based is
        // selected fires it; clicking the radio that is already selected does not.
        peakBasedProperty.addListener(peakBasedListener);
    }

    private void removeListeners()
    {
        // Removal must mirror addListeners. Any field left out here would keep calling
        // refreshState after reset.
        nameField.textProperty().removeListener(textChangeListener);
        authorField.textProperty().removeListener(textChangeListener);
        frequencyField.textProperty().removeListener(textChangeListener);
        concentrationField.textProperty().removeListener(textChangeListener);

        // Clearing the action handlers stops Enter from writing to the compound.
        nameField.setOnAction(null);
        authorField.setOnAction(null);
        frequencyField.setOnAction(null);
        concentrationField.setOnAction(null);

        // After unbinding, radio clicks no longer change the property. Removing the listener stops
        // method writes to the compound.
        peakBasedProperty.unbind();
        peakBasedProperty.removeListener(peakBasedListener);
    }
}
