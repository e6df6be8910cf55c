/*
 * Wizard step that edits the line-broadening constant of the batch settings through a single
 * number field. The constructor pushes the field's starting value into the shared BatchSettings
 * result, then builds the layout and attaches listeners. The field writes to the model on action,
 * LB_CONSTANT changes come back through refreshView, and every text edit revalidates the field and
 * the step's validity. onExit detaches the same listener instances that bindListeners attached.
 */
package bratenia.ccma.batch.wizard.summary;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.ui.field.NumberField;
import bratenia.ccma.ui.step.Wizard;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;
import bratenia.ccma.processor.ProcessorMessages;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

final class LbSettingsStep extends ConvertWizardStep {

    private final NumberField constantField = new NumberField(AppDefaults.LB_CONSTANT, .5);

    /**
     * Kept as fields so unbindListeners can remove exactly the instances that bindListeners
     * registered.
     */
    private StateListener settingsListener;
    private ChangeListener textListener;

    LbSettingsStep(Wizard wizard) {
        super("lbSettingsStep", wizard, ProcessorMessages.batchProcessWizLbSummary$);

        // Establish important defaults
        ((BatchSettings) getWizard().getResult()).setLineBroadening(constantField.getValue().doubleValue());

        // The model is seeded before buildLayout because buildLayout ends in refreshView, which
        // reads the settings back.
        buildLayout();
        bindListeners();
    }

    @Override
    protected void onExit() {
        super.onExit();
        unbindListeners();
    }

    private void buildLayout() {
        constantField.setPrefColumnCount(7);
        HBox layout =
                new HBox(UiScale.scale(1.0), new Label(ProcessorMessages.batchProcessWizLbConstantLabel$),
                        constantField, new Label(ProcessorMessages.batchProcessWizLbConstantUnit$));
        layout.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        // With an HBox spacing of 1 scaled unit, the -0.5 left margin set below on child 2, the
        // unit label, leaves it half a unit from the field.
        layout.setAlignment(Pos.BASELINE_LEFT);

        // Sorry about the magic #
        HBox.setMargin(layout.getChildren().get(2), new Insets(0, 0, 0, -UiScale.scale(0.5)));
        getChildren().add(layout);
        refreshView();
    }

    private void bindListeners() {
        final BatchSettings settings = ((BatchSettings) getWizard().getResult());

        // React to new values
        settingsListener = evt -> refreshView();
        // Only LB_CONSTANT changes trigger a refresh, so edits to other settings leave this view
        // alone.
        settings.addListener(settingsListener, BatchSettings.ChangeKind.LB_CONSTANT);

        // Apply changes to the model
        constantField.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent evt) {
                // The model is written only on the field's action; typing alone just revalidates
                // through textListener.
                settings.setLineBroadening(constantField.getValue().doubleValue());
            }
        });

        // Verify the new contents of the text box
        textListener = new ChangeListener() {
            @Override
            public void changed(ObservableValue property, Object oldValue, Object newValue) {
                validateConstant();
            }
        };
        constantField.textProperty().addListener(textListener);

    }

    private void unbindListeners() {
        ((BatchSettings) getWizard().getResult()).removeListener(settingsListener);
        constantField.setOnAction(null);
        constantField.textProperty().removeListener(textListener);
    }

    private void validateConstant() {
        // An invalid entry does not touch the model; it only shows the field's message as an error
        // and marks the step invalid.
        boolean valid = constantField.isValid();
        if (valid) {
            setStatus(null);
        } else {
            String msg2show = constantField.getValidationMessage(false);
            setStepState(msg2show, StatusLevel.ERR);
        }
        setValid(valid);
    }

    @Override
    protected void refreshView() {
        super.refreshView();

        BatchSettings settings = (BatchSettings) getWizard().getResult();
        // The field is overwritten from the model only when LINE_BROADENING is among the chosen
        // steps; otherwise it keeps what it already shows.
        if (settings.getSteps().contains(BatchSettings.Step.LINE_BROADENING)) {
            constantField.setValue(settings.getLineBroadening());
        }

        // Validation runs last so the status and validity match the value just loaded.
        validateConstant();
    }
}
