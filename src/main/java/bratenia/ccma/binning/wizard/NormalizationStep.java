/*
 * Lets the user choose between two normalization modes in the binning wizard and keeps that choice
 * in step with the wizard's shared config. A radio click writes the mode into the config. The
 * config listener for NORMALIZATION then calls refreshFromModel, which reselects the matching
 * radio and swaps in its description text. The constructor builds the layout, which already reads
 * the config, before attaching listeners, and onWizardDisposed detaches them again.
 */
package bratenia.ccma.binning.wizard;

import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.ui.widgets.GroupPane;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.widgets.WrappingTextFlow;
import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.ui.step.WizardPage;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.binning.wizard.BinningConfig.ConfigProperty;
import bratenia.ccma.binning.wizard.BinningConfig.Normalization;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * Normalization Step of the Binning Wizard.
 */
final class NormalizationStep extends WizardPage
{
    private final RadioButton totalAreaRadio    = new RadioButton(Messages.binningWiz6TotalAreaRadioButtonText$);
    private final RadioButton standardizedRadio = new RadioButton(Messages.binningWiz6StandardizedRadioButtonText$);
    private final Text        descriptionText   = new Text();

    private StateListener selectionListener;


    /**
     * Constructs the NormalizationStep.
     *
     * @param wizard the wizard.
     */
    NormalizationStep(BinningWizard wizard)
    {
        super("chooseNormalizationStep", wizard, Messages.binningWiz6Summary$); //$NON-NLS-1$

        // Both radios share one toggle group, so exactly one stays selected; the action handler
        // relies on this to treat "not total area" as standardized.
        totalAreaRadio.setToggleGroup(new ToggleGroup());
        standardizedRadio.setToggleGroup(totalAreaRadio.getToggleGroup());

        // Layout comes first so refreshFromModel sets the initial selection from the config;
        // setSelected raises no ActionEvent, so no handler is triggered by it.
        buildLayout();
        attachListeners();
    }


    /**
     * Cleans up listeners.
     *
     * {@inheritDoc}
     */
    @Override
    protected void onWizardDisposed()
    {
        // Removes the config listener and radio handlers.
        detachListeners();
    }


    /**
     * Builds the UI layout
     */
    private void buildLayout()
    {
        VBox radioButtons = new VBox(UiScale.scale(2.0), standardizedRadio, totalAreaRadio);

        radioButtons.setMaxWidth(Double.NEGATIVE_INFINITY);
        radioButtons.setPadding(new Insets(0, UiScale.scale(2), 0, 0));

        TextFlow descArea = new WrappingTextFlow(descriptionText);

        descArea.setMinHeight(UiScale.scale(4.0));
        descArea.setPrefWidth(UiScale.scale(34.0));

        // Place radio buttons and description in a centered VBox
        VBox step = new VBox(UiScale.scale(2.5),
            radioButtons, new GroupPane(Messages.binningWizDescriptionLabelText$, descArea));

        step.setMaxWidth(Double.NEGATIVE_INFINITY);
        step.setAlignment(Pos.CENTER);

        getChildren().add(step);
        refreshFromModel();
    }


    /**
     * Syncs the UI to the wizard config model.
     */
    private void refreshFromModel()
    {
        BinningConfig config = (BinningConfig) getWizard().getConfig();

        // The step is always valid, because every config value it accepts maps to a radio; any
        // other value throws below instead.
        setValid(true);

        // Update radio button selection and description text
        if (config.getNormalization() == Normalization.TOTAL_AREA) {
            totalAreaRadio.setSelected(true);
            descriptionText.setText(Messages.binningWiz6TotalAreaDescText$);
        } else if (config.getNormalization() == Normalization.STANDARDIZED_AREA) {
            standardizedRadio.setSelected(true);
            descriptionText.setText(Messages.binningWiz6StandardizedDescText$);
        } else {
            // A null normalization also ends here, since it matches neither comparison.
            throw new IllegalStateException("Illegal normalization");
        }
    }


    /**
     * Installs listeners
     */
    private void attachListeners()
    {
        BinningConfig config = (BinningConfig) getWizard().getConfig();

        // The property check repeats the registration filter, so only NORMALIZATION changes
        // refresh the page.
        selectionListener = prop -> {
            if (ConfigProperty.NORMALIZATION.equals(prop)) {
                refreshFromModel();
            }
        };

        config.addListener(selectionListener, ConfigProperty.NORMALIZATION);

        ActionHandler radioHandler = (ActionEvent e) -> {
            // Example: clicking the standardized radio deselects total area, so STANDARDIZED_AREA
            // is stored; the config then notifies selectionListener, which updates the
            // description.
            config.setNormalization(totalAreaRadio.isSelected() ? Normalization.TOTAL_AREA : Normalization.STANDARDIZED_AREA);
        };

        totalAreaRadio.setOnAction(radioHandler);
        standardizedRadio.setOnAction(radioHandler);
    }


    /**
     * Removes bound listeners in onWizardDisposed.
     */
    private void detachListeners()
    {
        BinningConfig config = (BinningConfig) getWizard().getConfig();

        // Dropping the config listener stops a disposed page from being refreshed by later config
        // changes.
        config.removeListener(selectionListener);
        totalAreaRadio.setOnAction(null);
        standardizedRadio.setOnAction(null);
    }
}
