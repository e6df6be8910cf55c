/*
 * Lets the user pick a baseline correction type (any BaselineType except NONE) and, through a
 * popup menu, its spline options, and keeps the wizard's BatchSettings auto-baseline value in step
 * with those controls. The constructor sets defaults, pushes a first BaselineSettings into the
 * model, then builds the layout, wires listeners and restores state. Combo actions and changes to
 * the popup's settings map rebuild the settings and write them to the model. AUTO_SPLINE_BC
 * changes in the model run restoreState, which copies type and options back into the controls.
 * onExit removes every listener wired here.
 */
package bratenia.ccma.batch.wizard.summary;

import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.baseline.BaselineCorrection;
import bratenia.ccma.widgets.ShortcutButton;
import bratenia.ccma.ui.widgets.Describable.ListItemCell;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.settings.LambdaSettingsMenu;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.conversion.ConversionSettings.BaselineSettings;
import bratenia.ccma.conversion.ConversionSettings.BaselineType;
import bratenia.ccma.processor.ProcessorMessages;

import java.util.EnumSet;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.ObjectBinding;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Provides controls and display for baseline input and options.
 */
final class BaselineSettingsStep extends ConvertWizardStep {

    /** ComboBox value for baseline correction method. */
    private final ComboBox settingsCombo = new ComboBox(FXCollections.observableArrayList(
        EnumSet.complementOf(EnumSet.of(BaselineType.NONE))));

    /** Button to show settings menu. */
    private final Button settingsButton =
        new ShortcutButton("", IconLoader.loadIcon("/graphics/icons/processor/16x16/effect.settings.png"));

    /** Settings menu for spline baseline options. */
    private final LambdaSettingsMenu splinePopup = new LambdaSettingsMenu(settingsCombo.valueProperty());

    /** Listener for settings model changes. */
    private StateListener stateListener;

    /** Updates the model when the spline settings change. */
    private InvalidationListener baselineListener;

    /** Initializes step object. */
    BaselineSettingsStep(BatchWizard wizard)
    {
        super("bcSettingsStep", wizard, ProcessorMessages.batchProcessWizBcSummary$);
        // Must be set before buildSettings runs, since it switches on this value and a null enum
        // in a switch throws NullPointerException.
        settingsCombo.setValue(BaselineType.CMX_SPLINE);
        // Seeds the spline window count before the first build, so the initial model value already
        // carries it.
        splinePopup.getSettings().put(
            "spline.num.bp.windows", BaselineCorrection.cmxSplineBpMid);

        BatchSettings model = (BatchSettings) getWizard().getModel();
        // Written before wireListeners adds stateListener, so this first write does not call back
        // into restoreState.
        model.setAutoBaseline(buildSettings());

        buildLayout();
        wireListeners();
        // May replace the defaults above with the model's stored type and options.
        restoreState();
    }

    @Override
    protected void onExit()
    {
        super.onExit();
        unwireListeners();
    }

    /** Builds the visual layout. */
    private void buildLayout()
    {
        settingsCombo.setCellFactory(s -> new ListItemCell());
        settingsCombo.setButtonCell(new ListItemCell());

        // disable the settings button unless a spline baseline is selected,
        // and while its menu is showing
        settingsButton.disableProperty().bind(new ObjectBinding<Boolean>() {

            {
                // Registers both properties as dependencies, so showing or hiding the popup, or
                // picking a new type, invalidates the binding and recomputes the disabled state.
                super.bind(splinePopup.showingProperty(), settingsCombo.valueProperty());
            }

            protected Boolean computeDisabled()
            {
                BaselineType baseline = (BaselineType) settingsCombo.getValue();
                // For example, LINEAR gives disabled; CMX_SPLINE with the popup hidden gives
                // enabled; either spline while the popup is showing gives disabled.
                return !EnumSet.of(BaselineType.CMX_SPLINE, BaselineType.WHITTAKER_SPLINE)
                    .contains(baseline)
                    || splinePopup.isShowing();
            }

            @Override
            protected Boolean computeValue()
            {
                return computeDisabled();
            }

        });
        settingsButton.setMinWidth(Region.USE_COMPUTED_SIZE);

        Label description = new Label(ProcessorMessages.batchProcessWizBcDescription$);
        HBox hbox = new HBox(UiScale.scale(0.25), settingsCombo, settingsButton);
        // Double.NEGATIVE_INFINITY equals Region.USE_PREF_SIZE, so the row keeps its preferred
        // size instead of stretching.
        hbox.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        VBox vbox = new VBox(UiScale.scale(2), description, hbox);
        vbox.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        vbox.setAlignment(Pos.TOP_CENTER);
        getChildren().add(vbox);

        restoreState();
    }

    private BaselineSettings buildSettings()
    {
        // NONE is never offered by the combo, so it reaches the default branch only if set some
        // other way.
        switch ((BaselineType) settingsCombo.getValue()) {
            case LINEAR:
            case CMX_SPLINE:
            case WHITTAKER_SPLINE:
                // Builds a new object on every call from the current combo value and the popup's
                // filtered settings.
                return new BaselineSettings((BaselineType) settingsCombo.getValue(), splinePopup.getFilteredSettings());
            default:
                throw new IllegalStateException();
        }
    }

    /** Wires listeners. */
    private void wireListeners()
    {
        final BatchSettings model = (BatchSettings) getWizard().getModel();
        stateListener = m -> restoreState();
        model.addListener(stateListener, BatchSettings.ChangeKind.AUTO_SPLINE_BC);

        settingsButton.setOnAction(e -> {
            if (splinePopup.isShowing()) {
                splinePopup.hide();
            } else {
                splinePopup.show(settingsButton, Side.BOTTOM, 0, 0);
            }
        });
        settingsCombo.setOnAction(e -> model.setAutoBaseline(buildSettings()));
        // Every popup settings change rebuilds the whole BaselineSettings, not just the changed
        // key.
        baselineListener = i -> model.setAutoBaseline(buildSettings());
        // The putAll in restoreState also fires this listener, writing the restored values back to
        // the model.
        splinePopup.getSettings().addListener(baselineListener);
    }

    /** Removes listeners when the step exits. */
    private void unwireListeners()
    {
        BatchSettings model = (BatchSettings) getWizard().getModel();
        model.removeListener(stateListener);
        settingsButton.setOnAction(null);
        settingsCombo.setOnAction(null);
        splinePopup.getSettings().removeListener(baselineListener);
    }

    @Override
    protected void restoreState()
    {
        super.restoreState();

        BatchSettings model = (BatchSettings) getWizard().getModel();
        // Without the AUTO_BASELINE step the controls keep whatever they currently show.
        if (model.getSteps().contains(BatchSettings.Step.AUTO_BASELINE)) {
            BaselineSettings autoBaseline = model.getAutoBaseline();
            settingsCombo.setValue(autoBaseline.getType());
            // putAll merges, so keys absent from the stored options keep their current popup
            // values.
            splinePopup.getSettings().putAll(autoBaseline.getOptions());
        }

        // This step is valid in every state.
        setValid(true);
    }

}
