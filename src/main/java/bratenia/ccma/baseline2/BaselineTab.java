/*
 * Lets the user pick an automatic baseline-correction method, compute a correction from the
 * current spectrum, and put it on the owning tool as an undoable target. The constructor builds
 * the controls, syncs the button label and then attaches handlers; dispose detaches the same
 * handler instances. The main button works as a toggle: if the last result this tab computed
 * equals the tool's target, pressing it restores the original; otherwise it computes a new result.
 * A linear result is computed at once on the UI thread. Spline results run in AutoBaselineTask
 * under a settings lock, and the task posts the result back to the FX thread. The shared field
 * baselineResult records which result came from this tab. Apply stores the mode, settings and
 * breakpoints in Preferences.
 */
package bratenia.ccma.baseline2;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.common.AppResources;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.conversion.ConversionSettings.BaselineType;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.effect.BaselineCorrection;
import bratenia.ccma.widgets.ShortcutButton;
import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.ui.scene.DialogStage;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.ccma.markup.Markup;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.settings.LambdaSettingsMenu;
import bratenia.ccma.ui.widgets.GroupPane;
import bratenia.ccma.ui.widgets.Describable;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.modulet.ConstantPane;
import bratenia.utils.Platform2;
import bratenia.utils.events.FxThreads;
import bratenia.utils.log.Log;
import bratenia.utils.task.AbstractTask;

import java.util.EnumSet;
import java.util.concurrent.Callable;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

final class BaselineTab extends ConstantPane
{
    /**
     * Offers every BaselineType except NONE, in enum order; the first item is what buildUi selects
     * when the original method is NONE.
     */
    private final ComboBox              modeCombo = new ComboBox(FXCollections.observableArrayList(
        EnumSet.complementOf(EnumSet.of(BaselineType.NONE))));
    /**
     * Label switches between the find and reset texts in refreshButtons, matching what a press of
     * this button will do.
     */
    private final Button                baselineButton = new ShortcutButton(ProcessorMessages.baselineTabFindBCButtonText$);
    private final Button                settingsButton = new ShortcutButton("", // no label text
                                                        IconLoader.loadGraphic("/graphics/icons/processor/16x16/effect.settings.png"));
    /**
     * The settings map of this popup supplies the spline parameters read by key in bindHandlers,
     * and any change to it triggers a recomputation.
     */
    private final LambdaSettingsMenu     popup = new LambdaSettingsMenu(modeCombo.valueProperty());

    /**
     * Last correction computed here, or null after a reset; isBaselineApplied compares it with the
     * tool's target.
     */
    private BaselineCorrection            baselineResult;

    /**
     * These listeners are held in fields so that unbindHandlers can remove exactly the instances
     * that were added.
     */
    private MapChangeListener           settingsListener;
    private ChangeListener              disableListener;
    private ActionHandler                     actionHandler;

    /**
     * buildUi sets the combo value and copies the original settings before bindHandlers attaches
     * the combo action and the map listener. In this order those initial writes cannot trigger
     * resetBaseline or a recomputation.
     */
    public BaselineTab(final BaselineTool modulet)
    {
        super(modulet);

        this.buildUi();
        this.refreshButtons();
        this.bindHandlers();
    }

    @Override
    public void dispose()
    {
        this.unbindHandlers();
        super.dispose();
    }

    private boolean isBaselineApplied()
    {
        final BaselineCorrection bc = (BaselineCorrection) getModulet().getTarget();
        // Needs a target, a stored result, and equality between them; if an undo moves the target
        // to another correction, this turns false and the button goes back to its find label.
        return (bc != null) && (this.baselineResult != null) && (this.baselineResult.equals(bc));
    }

    void refreshButtons()
    {
        if (this.isBaselineApplied())
        {
            this.baselineButton.setText(ProcessorMessages.baselineTabResetButtonText$);
        }
        else
        {
            this.baselineButton.setText(ProcessorMessages.baselineTabFindBCButtonText$);
        }

        // The Apply button is enabled only when canApply accepts the current target; this is
        // re-evaluated on every refresh.
        getApplyButton().setDisable(!canApply(getModulet().getTarget()));
    }

    private void buildUi()
    {
        // The popup list and the closed combo's button cell both render items through
        // Describable.ListItemCell.
        modeCombo.setCellFactory(view -> new Describable.ListItemCell());
        modeCombo.setButtonCell(new Describable.ListItemCell());

        final BaselineCorrection bc = (BaselineCorrection) getModulet().getOriginal();
        // Starting from the original correction's method and settings means the tab opens on the
        // choice that was already in effect, or on the first offered method when that was NONE.
        final BaselineType originalType = bc.getMethod().getType();
        modeCombo.setValue(originalType == BaselineType.NONE ? modeCombo.getItems().get(0) : originalType);
        // Copies the original method's settings into the popup; no listener is attached to the map
        // yet, so no recomputation is fired.
        popup.getSettings().putAll(bc.getMethod().getSettings());

        // Four message lines are joined with blank lines between them, and line three gets the Mac
        // or non-Mac key name through printf.
        final TextFlow body = Markup.toTextFlow(ProcessorMessages.baselineTabLine1LabelText$ + "\n\n"
                + ProcessorMessages.baselineTabLine2LabelText$ + "\n\n"
                + ProcessorMessages.printf(ProcessorMessages.baselineTabLine3LabelText$,
                        Platform2.isMac() ? ProcessorMessages.baselineTabLine3OSXKeyText$
                                : ProcessorMessages.baselineTabLine3KeyText$)
                + "\n\n" + ProcessorMessages.baselineTabLine4LabelText$);
        // NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the text flow's minimum and maximum
        // widths are pinned to its preferred width.
        body.setMaxWidth(Double.NEGATIVE_INFINITY);
        body.setMinWidth(Double.NEGATIVE_INFINITY);

        // The settings button is only enabled for spline methods while the popup is hidden
        final ObjectBinding<Boolean> bind = new ObjectBinding<Boolean>()
        {
            {
                // The binding goes invalid, and the button's disable state is recomputed, whenever
                // the popup's visibility or the selected mode changes.
                super.bind(BaselineTab.this.popup.showingProperty(), BaselineTab.this.modeCombo.valueProperty());
            }

            @Override
            protected Boolean computeValue()
            {
                final BaselineType mode = (BaselineType) BaselineTab.this.modeCombo.getValue();
                // For example, LINEAR gives disabled; CMX_SPLINE with the popup hidden gives
                // enabled; any mode while the popup is showing gives disabled.
                return !(EnumSet.of(BaselineType.CMX_SPLINE, BaselineType.WHITTAKER_SPLINE).contains(mode))
                    || BaselineTab.this.popup.isShowing();
            }
        };

        this.settingsButton.disableProperty().bind(bind);

        this.settingsButton.setMinWidth(-1); // minimum button width

        final HBox modebox = new HBox(UiScale.scale(0.25), this.modeCombo, this.settingsButton);
        final VBox sidebar = new VBox(UiScale.scale(1.0), modebox, this.baselineButton);
        sidebar.setAlignment(Pos.BASELINE_RIGHT);
        // The sidebar is kept at its preferred width so that the group cannot squeeze the mode box
        // and button.
        sidebar.setMinWidth(Double.NEGATIVE_INFINITY);

        final GroupPane  group = new GroupPane(ProcessorMessages.baselineTabAutoBaselineGroupTitle$, sidebar);
        group.setGroupPadding(new Insets(UiScale.scale(1.5), UiScale.scale(2.5), UiScale.scale(2.0), UiScale.scale(2.5)));

        final StackPane pane = new StackPane(body);

        HBox.setHgrow(pane, Priority.ALWAYS);
        HBox.setHgrow(group, Priority.ALWAYS);

        HBox.setMargin(pane, new Insets(0, UiScale.scale(1.0), 0, UiScale.scale(1.0)));
        HBox.setMargin(group, new Insets(0, UiScale.scale(2.0), 0, UiScale.scale(1.0)));

        final HBox hbox = new HBox(pane, group);
        hbox.setAlignment(Pos.CENTER);

        // The row is capped at its preferred height, so it does not stretch to fill the tab
        // vertically.
        hbox.setMaxHeight(Double.NEGATIVE_INFINITY);

        this.setContent(hbox);
    }

    private void bindHandlers()
    {
        final ProcessorController controller = getModulet().getHost();

        // The axis is read once, when handlers are bound, and the computations and the breakpoint
        // preference all use this same object.
        final SpectralAxis axis = controller.getProcessorSettings().getSpectrum();

        this.baselineButton.setOnAction((final ActionEvent event) ->
        {
            // When this tab's own result is in effect, the press only restores the original and
            // skips the focus request below.
            if (isBaselineApplied())
            {
                this.resetBaseline();
                return;
            }

            final BaselineType method = (BaselineType) this.modeCombo.getValue();
            // The CMX spline passes -1 windows instead of the configured count only when both the
            // application debug mode and the host's debug settings are on.
            final boolean isDebug = getModulet().getHost().getDebugSettings().isEnabled();

            switch (method)
            {
                case LINEAR:
                    this.baselineResult = bratenia.ccma.baseline.BaselineCorrection.linearBaseline(axis);
                    // For a result equal to the original, the label is refreshed here; the undo
                    // push below happens in both cases.
                    if (getModulet().getOriginal().equals(this.baselineResult))
                    {
                        this.refreshButtons();
                    }

                    getModulet().pushUndo(this.baselineResult, true);
                    controller.getStatusBar().showMessage(ProcessorMessages.baselineTabLinearStatusText$);
                    break;

                case CMX_SPLINE:
                    // The spline work runs as a Callable inside AutoBaselineTask, away from the UI
                    // thread; the settings are read when the task runs, not when the button is
                    // clicked.
                    controller.execute(new AutoBaselineTask(() ->
                    {
                        // The popup map must hold an Integer under this key. A missing or
                        // differently typed value throws inside call(), and the task catches and
                        // logs it.
                        final int nbp = (Integer) this.popup.getSettings().get("spline.num.bp.windows");
                        return bratenia.ccma.baseline.BaselineCorrection.cmxSplineBaseline(axis, AppResources.isDebugMode() && isDebug ? -1 : nbp);
                    }));
                    break;

                case WHITTAKER_SPLINE:
                    controller.execute(new AutoBaselineTask(() ->
                    {
                        final int nbp = (Integer) this.popup.getSettings().get("wh_spline.num.bp");
                        // The lambda value must be stored as a Double, for the same reason the
                        // breakpoint count must be an Integer.
                        final double lambda = (Double) this.popup.getSettings().get("wh_spline.lambda");
                        return bratenia.ccma.baseline.BaselineCorrection.whittakerBaseline(axis, nbp, lambda);
                    }));
                    break;

                default:
                    // Reached for any mode other than the three handled above, such as NONE, which
                    // the combo never offers.
                    throw new IllegalStateException();
            }
            controller.getProcessingPanel().requestFocus();
        });

        // Selecting a mode discards the current result by pushing the original back; the new mode
        // is computed only on the next press.
        this.modeCombo.setOnAction(event -> this.resetBaseline());

        this.settingsButton.setOnAction((final ActionEvent event) ->
        {
            if (this.popup.isShowing())
            {
                this.popup.hide();
            }
            else
            {
                // The popup opens directly below the settings button with no offset; a second
                // press hides it.
                this.popup.show(this.settingsButton, Side.BOTTOM, 0, 0);
            }

        });

        // On any settings change, the reset first clears baselineResult, so the fired button press
        // computes a new result with the new settings instead of resetting.
        this.settingsListener = new MapChangeListener()
        {
            @Override
            public void onChanged(final MapChangeListener.Change change)
            {
                BaselineTab.this.resetBaseline();
                BaselineTab.this.baselineButton.fire();
            }
        };
        this.popup.getSettings().addListener(this.settingsListener);

        final DialogStage dialog = getModulet().getHost().getWindow();
        // Popup items are disabled while the host window's busy pane reports busy, and enabled
        // again when it clears.
        this.disableListener = (value, oldValue, newValue) ->
        {
            this.popup.getItems().forEach((item) -> item
                .setDisable((Boolean) newValue));
        };

        dialog.getBusyPane().busyProperty().addListener(this.disableListener);

        // Runs when Apply fires and saves the mode key, the filtered popup settings and the
        // target's formatted breakpoints on the captured axis.
        this.actionHandler = event ->
        {
            final BaselineType bcMode = (BaselineType) this.modeCombo.getValue();
            Preferences.put("processor.baseline.correction.bctype", bcMode.getKey());

            Preferences.put("processor.baseline.correction.bcsettings",
                bratenia.ccma.baseline.BaselineCorrection.toParamString(this.popup.getFilteredSettings()));

            Preferences.put("platform.baseline.correction.lastused.breakpoints",
                 bratenia.ccma.baseline.BaselineCorrection.formatPoints((BaselineCorrection) getModulet().getTarget(), axis));
        };

        // addEventHandler keeps any onAction already set on the Apply button; setOnAction would
        // replace it.
        this.getApplyButton().addEventHandler(ActionEvent.ACTION, this.actionHandler);
    }

    /**
    * Private inner class to use off UI thread to do the baseline calculations
    */
    private final class AutoBaselineTask extends AbstractTask
    {
        /**
         * Must return a BaselineCorrection, since run() casts the result of call() to that type.
         */
        private final Callable computation;

        private AutoBaselineTask(final Callable computation)
        {
            super(false, false);
            this.computation = computation;
        }

        @Override
        public void run()
        {
            super.run();

            final ProcessorController controller = BaselineTab.this.getModulet().getHost();

            // With no spectrum the task logs and returns before taking the lock or opening the
            // delay window.
            if (controller.getProcessorSettings().getSpectrum() == null)
            {
                Log.log("ERROR: no spectrum available to BC!");
                return;
            }

            // Starts as EMPTY so that the finally block can close it even when lock or create
            // throws.
            DelayedWindow delayWindow = DelayedWindow.EMPTY;

            try
            {
                controller.getProcessorSettings().lock(this.getClass().getName());
                delayWindow = DelayedWindow.create(ProcessorMessages.baselineTabAutoDelayDialogText$, controller.getWindow());

                // The computation runs on the task's thread while the settings lock is held, with
                // the delay window open.
                final BaselineCorrection result = (BaselineCorrection) this.computation.call();

                // The result is applied on the FX thread because it changes the button and the
                // undo stack.
                FxThreads.runLater(
                        () ->
                        {
                            BaselineTab.this.baselineResult = result;

                            // A result equal to the original only refreshes the buttons; any other
                            // result is pushed as a new undo step.
                            if (BaselineTab.this.getModulet().getOriginal().equals(result))
                            {
                                BaselineTab.this.refreshButtons();
                            }
                            else
                            {
                                BaselineTab.this.getModulet().pushUndo(BaselineTab.this.baselineResult, true);
                            }

                            // The status message is shown only for a non-null result.
                            if (result != null)
                            {
                                controller.getStatusBar().showMessage(ProcessorMessages.baselineTabSplineStatusText$);
                            }
                        });
            }
            catch (final Throwable e)
            {
                // Catches any failure, including bad setting types. It is logged, nothing is
                // posted, and baselineResult keeps its previous value.
                Log.logWithCause("unexpected error in auto baseline:", e);
            }
            finally
            {
                // Unlocks with the same class-name key used for lock and closes the window; this
                // can happen before the posted runnable has executed.
                controller.getProcessorSettings().unlock(this.getClass().getName());
                delayWindow.close();
            }
        }
    }

    /**
     * Pushes the original correction as the target and clears the stored result, so the button
     * returns to its find label.
     */
    private void resetBaseline()
    {
        this.getModulet().pushUndo(this.getModulet().getOriginal(), true);
        this.baselineResult = null;
        this.refreshButtons();
    }

    private void unbindHandlers()
    {
        this.baselineButton.setOnMousePressed(null);
        this.baselineButton.setOnAction(null);
        this.popup.getSettings().removeListener(this.settingsListener);
        // Removes the listener from the window that getHost returns now, which must be the same
        // window whose busy property bindHandlers listened to.
        this.getModulet().getHost().getWindow().getBusyPane().busyProperty().removeListener(this.disableListener);
        this.getApplyButton().removeEventHandler(ActionEvent.ACTION, this.actionHandler);
    }
}
