/*
 * Wizard step that chooses between automatic pH handling and a manual pH with an optional value
 * and an optional uncertainty, stored as a BatchSettings.PhSettings. The constructor seeds the
 * model with an automatic, empty PhSettings, then lays out two radios and two checkbox-plus-field
 * rows whose enabled state is bound to the radio and checkbox selections. Any action on the six
 * controls rebuilds a whole PhSettings from the controls and stores it. PH_SETTINGS changes come
 * back through refreshView, and text edits in either field rerun validatePh.
 */
package bratenia.ccma.batch.wizard.summary;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.core.chem.ph.PhDefaults;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.ui.field.NumberField;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;
import bratenia.ccma.ui.widgets.StatusLabel.StatusMessage;
import bratenia.ccma.processor.ProcessorMessages;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

final class PhSettingsStep extends ConvertWizardStep {

    private final RadioButton autoRadio = new RadioButton(ProcessorMessages.batchProcessWizPhAutoChoice$);
    private final RadioButton manualRadio = new RadioButton(ProcessorMessages.batchProcessWizPhManChoice$);
    private final CheckBox phCheckbox = new CheckBox(ProcessorMessages.batchProcessWizPhPhCheckbox$);
    private final NumberField phField = new NumberField(AppDefaults.PH, PhDefaults.getDefaultPh());
    private final CheckBox uncertaintyCheckbox =
            new CheckBox(ProcessorMessages.batchProcessWizPhPhUncertaintyCheckbox$);
    private final NumberField uncertaintyField = new NumberField(AppDefaults.PH_UNCERTAINTY, .5);

    /**
     * Kept as fields so unbindListeners can remove the same instances, including the one text
     * listener shared by both fields.
     */
    private StateListener settingsListener;
    private ChangeListener textListener;

    PhSettingsStep(BatchWizard wizard) {
        super("pHSettingsStep", wizard, ProcessorMessages.batchProcessWizPhSummary$);

        // Establish significant defaults
        new ToggleGroup().getToggles().addAll(autoRadio, manualRadio);
        // Joining both radios to one ToggleGroup makes them exclusive; auto starts selected to
        // match the auto=true PhSettings seeded in the model.
        autoRadio.setSelected(true);
        ((BatchSettings) getWizard().getResult()).setPhSettings(new BatchSettings.PhSettings(true, null, null));

        // Seeding comes first because refreshView, reached from buildLayout, dereferences
        // getPhSettings() and reads its fields.
        buildLayout();
        bindListeners();
    }

    @Override
    protected void onExit() {
        super.onExit();
        unbindListeners();
    }

    private void buildLayout() {

        HBox phLayout = new HBox(UiScale.scale(1), phCheckbox, phField);
        phLayout.setAlignment(Pos.BASELINE_LEFT);

        Label tolLabel = new Label(ProcessorMessages.batchProcessWizPhPhPlusMinus$);
        HBox tolLayout = new HBox(UiScale.scale(1), uncertaintyCheckbox, tolLabel, uncertaintyField);
        tolLayout.setAlignment(Pos.BASELINE_LEFT);
        // The -0.5 right margin pulls the uncertainty field toward the tolerance label, so with
        // spacing 1 the gap between them is half a scaled unit.
        HBox.setMargin(tolLabel, new Insets(0, -UiScale.scale(0.5), 0, 0));

        // Bind all the "disable" properties
        phCheckbox.disableProperty().bind(manualRadio.selectedProperty().not());
        // The pH field is enabled only when manual is selected and its checkbox is ticked; manual
        // selected with the checkbox clear keeps it disabled.
        phField.disableProperty().bind(
                manualRadio.selectedProperty().not().or(phCheckbox.selectedProperty().not()));
        uncertaintyCheckbox.disableProperty().bind(manualRadio.selectedProperty().not());
        uncertaintyField.disableProperty().bind(
                manualRadio.selectedProperty().not().or(uncertaintyCheckbox.selectedProperty().not()));

        // The label follows the uncertainty field
        tolLabel.disableProperty().bind(uncertaintyField.disableProperty());

        // A top margin of -1 against the VBox spacing of 2 leaves 1 scaled unit above each
        // checkbox row, and the left inset of 3 places the rows under the manual radio.
        Insets checkIndent = new Insets(-UiScale.scale(1), 0, 0, UiScale.scale(3));
        VBox.setMargin(phLayout, checkIndent);
        VBox.setMargin(tolLayout, checkIndent);
        VBox layout = new VBox(UiScale.scale(2), autoRadio, manualRadio, phLayout, tolLayout);
        layout.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        getChildren().add(layout);
        refreshView();
    }

    private void bindListeners() {
        final BatchSettings batchSettings = (BatchSettings) getWizard().getResult();

        // React to new pH settings
        settingsListener = evt -> refreshView();
        batchSettings.addListener(settingsListener, BatchSettings.ChangeKind.PH_SETTINGS);

        // Apply changes to the model
        ActionHandler action = new ActionHandler() {
            @Override
            public void handle(ActionEvent event) {
                batchSettings.setPhSettings(buildSettings());
            }
        };
        // One shared handler means every radio, checkbox or field action replaces the whole
        // PhSettings rather than patching one part of it.
        autoRadio.setOnAction(action);
        manualRadio.setOnAction(action);
        phCheckbox.setOnAction(action);
        phField.setOnAction(action);
        uncertaintyCheckbox.setOnAction(action);
        uncertaintyField.setOnAction(action);

        // Verify the contents of the pH fields
        textListener = new ChangeListener() {
            @Override
            public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                validatePh();
            }
        };
        // Text edits only revalidate; the model changes only on an action.
        phField.textProperty().addListener(textListener);
        uncertaintyField.textProperty().addListener(textListener);
    }

    private void validatePh() {
        StatusMessage msg2show = null;
        // The pH field is checked before the uncertainty field, so when both are invalid only the
        // pH message is shown; disabled fields are checked too.
        NumberField[] fields = {phField, uncertaintyField};
        boolean valid = true;
        for (NumberField field : fields) {
            if (! field.isValid()) {
                valid = false;
                msg2show = new StatusMessage(field.getValidationMessage(false), StatusLevel.ERR);
                break;
            }
        }
        setStatus(msg2show);
        // Besides both fields being valid, the step is valid only when buildSettings() does not
        // report isDefault(); what counts as default is decided by PhSettings.
        setValid(valid && (!buildSettings().isDefault()));
    }

    private BatchSettings.PhSettings buildSettings() {
        // Unticked checkboxes become null, so manual with the pH box ticked showing 7 and the
        // uncertainty box unticked yields PhSettings(false, 7.0, null); the auto flag comes
        // straight from autoRadio.
        return new BatchSettings.PhSettings(autoRadio.isSelected(), phCheckbox.isSelected() ? Double
                .valueOf(phField.getValue().doubleValue()) : null,
                uncertaintyCheckbox.isSelected() ? Double.valueOf(uncertaintyField.getValue()
                        .doubleValue()) : null);
    }

    private void unbindListeners() {
        ((BatchSettings) getWizard().getResult()).removeListener(settingsListener);
        autoRadio.setOnAction(null);
        manualRadio.setOnAction(null);
        phCheckbox.setOnAction(null);
        phField.setOnAction(null);
        uncertaintyCheckbox.setOnAction(null);
        uncertaintyField.setOnAction(null);
        phField.textProperty().removeListener(textListener);
        uncertaintyField.textProperty().removeListener(textListener);
    }

    @Override
    protected void refreshView() {
        super.refreshView();

        BatchSettings.PhSettings settings = ((BatchSettings) getWizard().getResult()).getPhSettings();
        // setSelected does not fire the action handlers, so copying the model into the controls
        // does not write it back.
        autoRadio.setSelected(settings.auto);
        phCheckbox.setSelected(settings.ph != null);
        // A null value clears the checkbox, which disables the field through its binding, but
        // leaves the field's text as it was.
        if (settings.ph != null) {
            phField.setValue(settings.ph);
        }
        uncertaintyCheckbox.setSelected(settings.phTolerance != null);
        if (settings.phTolerance != null) {
            uncertaintyField.setValue(settings.phTolerance);
        }

        // Validation runs after loading so status and validity reflect the values just shown.
        validatePh();
    }

}
