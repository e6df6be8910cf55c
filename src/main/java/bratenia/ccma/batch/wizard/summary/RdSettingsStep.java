/*
 * Wizard step that decides how region deletion is configured: with the first radio the model's
 * region deletion is null, with the second it holds the Range typed in the range field. The
 * constructor selects the first radio and stores null before building the layout, so refreshView
 * finds a model that matches the controls. Actions on either radio or on the field push the choice
 * into BatchSettings, RD_RANGE changes call refreshView, and edits to the field's range text rerun
 * validateRange. onExit removes these listeners through the stored instances.
 */
package bratenia.ccma.batch.wizard.summary;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.ui.field.RangeField;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;
import bratenia.ccma.ui.widgets.StatusLabel.StatusMessage;
import bratenia.ccma.processor.ProcessorLimits;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.utils.range.Range;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

final class RdSettingsStep extends ConvertWizardStep {

    private final RadioButton deltaRadio = new RadioButton(ProcessorMessages.batchProcessWizRdWaterDelChoice$);
    private final RadioButton rangeRadio = new RadioButton(ProcessorMessages.batchProcessWizRdRangeChoice$);
    private final RangeField rangeField = new RangeField(ProcessorLimits.BASELINE_VALUE, 1e-4);

    private StateListener settingsListener;
    private ChangeListener textListener;

    RdSettingsStep(BatchWizard wizard) {
        super("rdSettingsStep", wizard, ProcessorMessages.batchProcessWizRdSummary$);

        // Establish important defaults
        new ToggleGroup().getToggles().addAll(deltaRadio, rangeRadio);
        // The ToggleGroup makes the two radios exclusive; the first starts selected to match the
        // null region deletion stored just below.
        deltaRadio.setSelected(true);
        rangeField.setPreference(AppDefaults.RD_RANGE);
        ((BatchSettings) getWizard().getResult()).setRegionDeletion((Range) null);

        // The model is seeded before buildLayout because buildLayout ends in refreshView, which
        // reads getRegionDeletion().
        buildLayout();
        bindListeners();
    }

    @Override
    protected void onExit() {
        super.onExit();
        unbindListeners();
    }

    private void buildLayout() {

        // The range field is usable only while the second radio is selected.
        rangeField.disableProperty().bind(rangeRadio.selectedProperty().not());
        rangeField.setColumnCount(7);
        HBox rangeLayout =
                new HBox(UiScale.scale(0.5),
                        rangeField,
                        new Label(ProcessorMessages.batchProcessWizRdFieldUnit$));
        rangeLayout.setAlignment(Pos.BASELINE_LEFT);

        // A top margin of -1 against the VBox spacing of 2 leaves a 1-unit gap above the field
        // row, which is indented 1.8 units under the radios.
        VBox.setMargin(rangeLayout, new Insets(-UiScale.scale(1), 0, 0, UiScale.scale(1.8)));
        VBox layout = new VBox(UiScale.scale(2), deltaRadio, rangeRadio, rangeLayout);
        layout.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        getChildren().add(layout);
        refreshView();
    }

    private void bindListeners() {
        final BatchSettings batchSettings = (BatchSettings) getWizard().getResult();

        // React to new baseline range
        settingsListener = evt -> refreshView();
        batchSettings.addListener(settingsListener, BatchSettings.ChangeKind.RD_RANGE);

        // Apply changes to the model
        ActionHandler action = new ActionHandler() {
            @Override
            public void handle(ActionEvent event) {
                // Null stands for the first radio's choice; the range is read from the field only
                // when the second radio is selected.
                batchSettings.setRegionDeletion(deltaRadio.isSelected() ? null
                                                                        : (Range) rangeField
                                                                                .getValue());
            }
        };
        deltaRadio.setOnAction(action);
        rangeRadio.setOnAction(action);
        rangeField.setOnAction(action);

        // Verify the contents of the range field
        textListener = new ChangeListener() {
            @Override
            public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                validateRange();
            }
        };
        // Listening to rangeTextProperty makes validation follow every edit, while the model
        // changes only on an action.
        rangeField.rangeTextProperty().addListener(textListener);
    }

    private void unbindListeners() {
        ((BatchSettings) getWizard().getResult()).removeListener(settingsListener);
        deltaRadio.setOnAction(null);
        rangeRadio.setOnAction(null);
        // The cast gives the null a type so the EventHandler<ActionEvent> form of setOnAction is
        // the one called.
        rangeField.setOnAction((EventHandler<ActionEvent>) null);
        rangeField.rangeTextProperty().removeListener(textListener);
    }

    private void validateRange() {
        // The field is validated whichever radio is selected, so bad text in the disabled field
        // still marks the step invalid.
        boolean valid = rangeField.isValid();
        setStatus(valid ? null : new StatusMessage(rangeField.getValidationMessage(false),
                StatusLevel.ERR));
        setValid(valid);
    }

    @Override
    protected void refreshView() {
        super.refreshView();

        BatchSettings settings = (BatchSettings) getWizard().getResult();
        // A null model value selects the first radio; a non-null one only loads the range into the
        // field.
        if (settings.getRegionDeletion() == null) {
            deltaRadio.setSelected(true);
        } else {
            rangeField.setRange(settings.getRegionDeletion());
        }

        // Validation runs after loading so status and validity match the range now shown.
        validateRange();
    }

}
