/*
 * Lets the user choose the binning target line, spectrum or subtraction, with two mutually
 * exclusive radio buttons and a description of the current choice. The page and the shared
 * BinningConfig stay in step both ways: refreshWarnings copies the config's target line into the
 * selection and description, and a button action writes the selection back through setTargetLine.
 * The layout is built before the listeners are bound, and onWizardDisposed detaches them again.
 */
package bratenia.ccma.binning.wizard;

import static bratenia.ccma.profiler.Messages.*;

import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.widgets.WrappingTextFlow;
import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.ui.step.WizardPage;
import bratenia.ccma.ui.widgets.GroupPane;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.binning.wizard.BinningConfig.ConfigProperty;
import bratenia.ccma.binning.wizard.BinningConfig.TargetLine;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

final class ChooseTargetStep extends WizardPage {
    private final RadioButton spectrumButton = new RadioButton(binningWiz5SpectrumRadioButtonText$);
    private final RadioButton subtractionButton = new RadioButton(binningWiz5SubtractionRadioButtonText$);
    private final Text descriptionText = new Text();
    /**
     * Kept in a field so unbindListeners can remove this exact listener instance from the config.
     */
    private StateListener targetListener;

    ChooseTargetStep(BinningWizard wizard) {
        super("chooseTargetStep", wizard, binningWiz5Summary$);

        // Both buttons share the one ToggleGroup created here, so selecting one deselects the
        // other.
        spectrumButton.setToggleGroup(new ToggleGroup());
        subtractionButton.setToggleGroup(spectrumButton.getToggleGroup());
        buildLayout();
        bindListeners();
    }

    @Override
    protected void onWizardDisposed() {
        unbindListeners();
    }

    private void buildLayout() {
        final double leftInset = UiScale.scale(2);
        final double radioButtonSpacing = UiScale.scale(2);
        final VBox radioButtonLayout = new VBox(radioButtonSpacing, spectrumButton, subtractionButton);
        // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, which caps the width at the
        // preferred width so the column of buttons does not stretch; innerLayout below does the
        // same.
        radioButtonLayout.setMaxWidth(Double.NEGATIVE_INFINITY);
        final TextFlow wrappingDesc = new WrappingTextFlow(descriptionText);

        wrappingDesc.setMinHeight(UiScale.scale(4));
        wrappingDesc.setPrefWidth(UiScale.scale(34));

        radioButtonLayout.setPadding(new Insets(0, leftInset, 0, 0));

        final double actionTypeSpacing = UiScale.scale(2.5);
        final VBox innerLayout = new VBox(actionTypeSpacing,
            radioButtonLayout,
            new GroupPane(binningWizDescriptionLabelText$, wrappingDesc));

        innerLayout.setMaxWidth(Double.NEGATIVE_INFINITY);
        innerLayout.setAlignment(Pos.CENTER);
        getChildren().add(innerLayout);

        // Runs once here so the buttons and description show the config's current target before
        // any listener exists.
        refreshWarnings();
    }

    private void refreshWarnings() {
        final BinningConfig config = (BinningConfig) getWizard().getConfig();

        // Either target is an acceptable choice, so the page is always valid; only a target line
        // other than the two known values, such as null, reaches the IllegalStateException below.
        setValid(true);

        if (TargetLine.SPECTRUM == config.getTargetLine()) {
            spectrumButton.setSelected(true);
            descriptionText.setText(binningWiz5SpectrumDescText$);
        } else if (TargetLine.SUBTRACTION == config.getTargetLine()) {
            subtractionButton.setSelected(true);
            descriptionText.setText(binningWiz5SubtractionDescText$);
        } else {
            throw new IllegalStateException("Illegal target");
        }
    }

    private void bindListeners() {
        final BinningConfig config = (BinningConfig) getWizard().getConfig();

        //Config property listener
        targetListener = new StateListener() {
            @Override
            public void stateChanged(Object property) {
                if (ConfigProperty.TARGET_LINE.equals(property)) {
                    refreshWarnings();
                }
            }
        };
        config.addListener(targetListener, ConfigProperty.TARGET_LINE);

        //UI listeners
        final ActionHandler radioHandler = new ActionHandler() {
            @Override
            public void handle(ActionEvent event) {
                // One handler serves both buttons and decides only from spectrumButton: if it is
                // selected the target becomes SPECTRUM, otherwise SUBTRACTION. The config then
                // notifies targetListener, which updates the description.
                config.setTargetLine(spectrumButton.isSelected() ? TargetLine.SPECTRUM : TargetLine.SUBTRACTION);
            }
        };
        spectrumButton.setOnAction(radioHandler);
        subtractionButton.setOnAction(radioHandler);
     }

    /**
     * Undoes bindListeners, so after disposal the config stops notifying this page and the buttons
     * stop writing to the config.
     */
    private void unbindListeners() {
        ((BinningConfig) getWizard().getConfig()).removeListener(targetListener);
        spectrumButton.setOnAction(null);
        subtractionButton.setOnAction(null);
    }
}
