/*
 * Wizard step that sets the shim-correction line width in the batch settings, either none, stored
 * as null, or one number from the line-width field. The constructor selects the no-width radio and
 * stores null before building the layout, and buildLayout ends in refreshView, which reads that
 * value back. Radio and field actions write the choice to BatchSettings, SC_LINEWIDTH changes
 * trigger refreshView, and each text edit reruns validateLineWidth. onExit removes the listeners
 * through the stored instances.
 */
package bratenia.ccma.batch.wizard.summary;

import bratenia.ccma.application.AppDefaults;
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
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

final class ScSettingsStep extends ConvertWizardStep {

    private final RadioButton noLineWidthRadio = new RadioButton(ProcessorMessages.batchProcessWizScNoLineWidthChoice$);
    private final RadioButton lineWidthRadio = new RadioButton(ProcessorMessages.batchProcessWizScLineWidthChoice$);
    private final NumberField lineWidthField = new NumberField(AppDefaults.SC_LINE_WIDTH, 1.2);

    private StateListener settingsListener;
    private ChangeListener textListener;

    ScSettingsStep(BatchWizard wizard) {
        super("scSettingsStep", wizard, ProcessorMessages.batchProcessWizScSummary$);

        // Establish important defaults
        new ToggleGroup().getToggles().addAll(noLineWidthRadio, lineWidthRadio);
        // The two radios share a ToggleGroup so only one can be selected; the no-width radio
        // starts selected to match the null stored next.
        noLineWidthRadio.setSelected(true);
        ((BatchSettings) getWizard().getResult()).setShimCorrection((Double) null);

        // The null is stored before buildLayout so the refreshView it ends in sees the same choice
        // as the radios.
        buildLayout();
        bindListeners();
    }

    @Override
    protected void onExit() {
        super.onExit();
        unbindListeners();
    }

    private void buildLayout() {

        lineWidthField.setPrefColumnCount(6);
        // The field is enabled only while the line-width radio is selected.
        lineWidthField.disableProperty().bind(lineWidthRadio.selectedProperty().not());
        HBox lineWidthLayout =
                new HBox(UiScale.scale(1), lineWidthRadio, lineWidthField,
                        new Label(ProcessorMessages.batchProcessWizScLineWidthUnit$));
        // Child 2 is the unit label; its -0.5 left margin against the spacing of 1 leaves half a
        // scaled unit between it and the field.
        HBox.setMargin(lineWidthLayout.getChildren().get(2), new Insets(0, 0, 0, -UiScale.scale(0.5)));
        lineWidthLayout.setAlignment(Pos.BASELINE_LEFT);
        VBox layout =
                new VBox(UiScale.scale(2), new Label(ProcessorMessages.batchProcessWizScDescription$),
                        noLineWidthRadio, lineWidthLayout);

        layout.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        getChildren().add(layout);
        refreshView();
    }

    private void bindListeners() {
        final BatchSettings batchSettings = (BatchSettings) getWizard().getResult();

        // React to new lines widths
        settingsListener = evt -> refreshView();
        batchSettings.addListener(settingsListener, BatchSettings.ChangeKind.SC_LINEWIDTH);

        // Apply changes to the model
        ActionHandler action = new ActionHandler() {
            @Override
            public void handle(ActionEvent event) {
                // With the no-width radio selected null is stored; otherwise a field showing 2.5,
                // for example, stores Double 2.5.
                batchSettings.setShimCorrection(lineWidthRadio.isSelected() ? Double.valueOf(lineWidthField
                                .getValue().doubleValue()) : null);
            }
        };
        noLineWidthRadio.setOnAction(action);
        lineWidthRadio.setOnAction(action);
        lineWidthField.setOnAction(action);

        // Verify that there really is ONE line width value specified
        textListener = new ChangeListener() {
            @Override
            public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                validateLineWidth();
            }
        };
        // Only text edits revalidate; the model is updated on an action.
        lineWidthField.textProperty().addListener(textListener);
    }

    private void unbindListeners() {
        ((BatchSettings) getWizard().getResult()).removeListener(settingsListener);
        noLineWidthRadio.setOnAction(null);
        lineWidthRadio.setOnAction(null);
        lineWidthField.setOnAction(null);
        lineWidthField.textProperty().removeListener(textListener);
    }

    private void validateLineWidth() {
        // The field is checked regardless of which radio is selected, so invalid text blocks the
        // step even when no width is used.
        boolean valid = lineWidthField.isValid();
        setStatus(valid ? null : new StatusMessage(lineWidthField
                .getValidationMessage(false), StatusLevel.ERR));
        setValid(valid);
    }

    @Override
    protected void refreshView() {
        super.refreshView();

        BatchSettings settings = (BatchSettings) getWizard().getResult();
        // The radio selection follows whether the model holds a value, and the field is
        // overwritten only when it does.
        noLineWidthRadio.setSelected(settings.getShimCorrection() == null);
        if (settings.getShimCorrection() != null) {
            lineWidthField.setValue(settings.getShimCorrection());
        }

        // Validation runs last so status and validity match the value just loaded.
        validateLineWidth();
    }

}
