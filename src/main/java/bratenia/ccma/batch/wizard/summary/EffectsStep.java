/*
 * Lets the user pick and order the batch steps in a dual list and, for the clear step, choose
 * between clearing all effects or only those from one chosen effect on. Changes to the chosen list
 * are copied into the wizard's BatchSettings in list order, and the radio buttons and effect combo
 * write the clear effect. refreshView runs at construction and when the settings' steps change. It
 * shows the clear options only while the clear step is chosen, shows a recalibration note for the
 * CSI and pH steps, and marks the page valid only when a step is chosen.
 */
package bratenia.ccma.batch.wizard.summary;

import bratenia.ccma.markup.UiScale;
import bratenia.ccma.processor.EffectType;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.ui.widgets.Describable.ListItemCell;
import bratenia.ccma.ui.widgets.DualListPane;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Batch processing page that picks the steps to apply, in order, and for the clear step whether all
 * effects are cleared or only those from the chosen effect on.
 */
final class EffectsStep extends ConvertWizardStep {

    private final DualListPane stepsPane = new DualListPane(Arrays.asList(BatchSettings.Step.values()),
        ProcessorMessages.batchProcessWiz2ExcludeListTitle$, ProcessorMessages.batchProcessWiz2IncludeListTitle$,
        false, false, true);
    private final RadioButton clearAllRadio = new RadioButton(ProcessorMessages.batchProcessWizClearAllChoice$);
    private final RadioButton clearEffectRadio = new RadioButton(ProcessorMessages.batchProcessWizClearEffectChoice$);
    private final ComboBox<EffectType> effectCombo = new ComboBox<>(FXCollections.observableArrayList(EffectType.values()));
    private final VBox clearBox;
    /**
     * Kept in a field so that detach removes the same listener it added.
     */
    private final ListChangeListener stepsListener = change -> applySteps();

    EffectsStep(BatchWizard wizard) {
        super("effectsStep", wizard, ProcessorMessages.batchProcessWiz2Summary$);
        effectCombo.setCellFactory(view -> new EffectCell(this));
        effectCombo.setButtonCell(new EffectCell(this));
        // Preselects the first effect, so choosing the second radio button gives a value at once.
        effectCombo.getSelectionModel().selectFirst();
        final ToggleGroup group = new ToggleGroup();
        clearAllRadio.setToggleGroup(group);
        clearEffectRadio.setToggleGroup(group);
        // Clear all is selected before the listeners below are attached, so setting up the
        // controls writes nothing to the settings.
        clearAllRadio.setSelected(true);
        clearBox = new VBox(UiScale.scale(0.5), new Label(ProcessorMessages.batchProcessWizClearSummary$), clearAllRadio,
            new HBox(UiScale.scale(0.5), clearEffectRadio, effectCombo));
        getChildren().add(new VBox(UiScale.scale(1), stepsPane, clearBox));

        group.selectedToggleProperty().addListener((p, o, n) -> applyClear());
        effectCombo.valueProperty().addListener((p, o, n) -> applyClear());
        stepsPane.getRightItems().addListener(stepsListener);
        refreshView();
    }

    private BatchSettings getBatchSettings() {
        return (BatchSettings) getWizard().getResult();
    }

    private void applySteps() {
        final List<BatchSettings.Step> steps = new ArrayList<>();
        // The right list holds the chosen steps, and their order there is the order stored in the
        // settings.
        for (Object step : stepsPane.getRightItems()) {
            steps.add((BatchSettings.Step) step);
        }
        getBatchSettings().setSteps(steps);
    }

    private void applyClear() {
        effectCombo.setDisable(!clearEffectRadio.isSelected());
        // Stores the combo's effect only while the second radio button is chosen, and null when
        // clear all is chosen. The combo is usable only in the former case.
        getBatchSettings().setClearEffect(clearEffectRadio.isSelected() ? effectCombo.getValue() : null);
    }

    @Override
    protected void detach() {
        super.detach();
        // Also stops copying the chosen list into the settings once the page is left.
        stepsPane.getRightItems().removeListener(stepsListener);
    }

    @Override
    protected void refreshView() {
        // The base refresh first disables the page while isComplete is true.
        super.refreshView();
        final List<BatchSettings.Step> steps = getBatchSettings().getSteps();
        clearBox.setVisible(steps.contains(BatchSettings.Step.CLEAR));
        if (steps.contains(BatchSettings.Step.CHANGE_CSI) || steps.contains(BatchSettings.Step.CHANGE_PH)) {
            setStepState(ProcessorMessages.batchProcessWiz2RecalibrateMsg$, StatusLevel.INFO);
        } else {
            setStepData(null);
        }
        // An empty step list leaves the page invalid, for example while every step is still on the
        // left.
        setValid(!steps.isEmpty());
    }

    static final class EffectCell extends ListItemCell<EffectType> {
        final EffectsStep owner;
        /**
         * One image view per cell, reused for each item. It keeps its aspect ratio and a fixed icon
         * height.
         */
        private final ImageView iconView = new ImageView() {
                {
                    setPreserveRatio(true);
                    setFitHeight(EffectIcons.ICON_HEIGHT);
                }
            };

        EffectCell(final EffectsStep owner) {
            super();
            this.owner = owner;
        }
    
        @Override
        protected void updateCell(EffectType item, boolean empty) {
            super.updateCell(item, empty);
            // Empty or null cells clear the graphic, so a reused cell never keeps an earlier item's
            // icon.
            if (item != null && (! empty)) {
                iconView.setImage(item.getIcon());
                setGraphic(iconView);
            } else {
                setGraphic(null);
            }
        }
    
        @Override
        protected void updateItem(EffectType item, boolean empty) {
            // Both update paths go through updateCell so the icon logic lives in one place.
            updateCell(item, empty); 
        }
       
    }
}
