package bratenia.ccma.spindef.dialog;

import bratenia.ccma.model.Simulation;
import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.widgets.Describable;
import bratenia.ccma.ui.widgets.StatusLabel;
import bratenia.ccma.ui.dialog.ButtonDialog;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.SortedSet;

import javafx.beans.binding.Bindings;
import javafx.event.Event;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * A dialog that allows the reassignment of 1 or more SpinDefs in one SpinSystem to another.
 */
public final class ReassignSpinDefDialog extends ButtonDialog {

    // ChildParent
    private final SimulatorTool project;

    // UI
    private RadioButton reassignRadio;
    /**
     * The two radio buttons share a ToggleGroup: either reassign to an existing SpinSystem or
     * create a new one.
     */
    private RadioButton newSpinSysRadio;
    private ComboBox targetCombo;
    private CheckBox coupledCheck;

    /**
     * Constructor.
     *
     * @param project reference to the SimulatorTool.
     */
    public ReassignSpinDefDialog(SimulatorTool project) {
        super(project.getWindow(), bratenia.ccma.simulator.Messages.reassignSpinDefDlgTitle$, null, true, true);

        Preconditions.checkNotNull(project);

        // Set params
        this.project = project;
    }

    /**
     * removeListeners clears the action handlers, so reset does not fire status updates while the
     * super class resets the controls.
     */
    @Override
    public void reset() {
        // Unhook the listeners
        removeListeners();

        // Handoff to super
        super.reset();
    }

    /**
     * Setup all of the intra-view wirings: any change of state refreshes the status message.
     */
    private void addListeners() {
        // updateStatus recomputes the status message, so every control change refreshes it.
        ActionHandler statusHandler = actionEvent -> {
            updateStatus();
        };

        reassignRadio.setOnAction(statusHandler);
        newSpinSysRadio.setOnAction(statusHandler);
        targetCombo.setOnAction(statusHandler);
        coupledCheck.setOnAction(statusHandler);
    }

    /**
     * Kill all listeners hooked up in addListeners().
     */
    private void removeListeners() {
        // Setting the handlers to null undoes addListeners.
        reassignRadio.setOnAction(null);
        newSpinSysRadio.setOnAction(null);
        targetCombo.setOnAction(null);
        coupledCheck.setOnAction(null);
    }

    @Override
    protected Region buildContent() {
        // Build radio buttons
        reassignRadio = new RadioButton();
        newSpinSysRadio = new RadioButton(bratenia.ccma.simulator.Messages.reassignSpinDefDlgNewDefText$);

        // Build ComboBox target
        targetCombo = new ComboBox();

        // Build Coupled Check
        coupledCheck = new CheckBox(bratenia.ccma.simulator.Messages.reassignSpinDefDlgCoupledText$);

        // Getters
        OverlayLinesSettings overlayStore = project.getStore();
        final Simulation simulation = overlayStore.getSpinSystem();
        final int selectedSpinSys = overlayStore.getSelectedSpinSystem();
        final int spinSystemCount = simulation.getSpinSystemCount();

        // Build and configure
        ToggleGroup group = new ToggleGroup();
        group.getToggles().addAll(reassignRadio, newSpinSysRadio);

        // Initialize options
        if (spinSystemCount <= 1) {
            // With only one SpinSystem there is no other system to target, so only "new" can be
            // chosen.
            reassignRadio.setDisable(true);
            newSpinSysRadio.setSelected(true);
        } else {
            reassignRadio.setSelected(true);
        }

        // Hook up internal logic to target reassign ComboBox
        targetCombo.setButtonCell(new Describable.ListItemCell());
        targetCombo.setCellFactory(view -> new Describable.ListItemCell());
        // The combo is enabled only while the reassign radio is selected.
        targetCombo.disableProperty().bind(Bindings.not(reassignRadio.selectedProperty()));

        // Fill with items if possible
        if (spinSystemCount <= 1) {
            // With one system the loop below skips the only index, so this placeholder keeps
            // get(0) below from failing on an empty list. The combo stays disabled either way.
            targetCombo.getItems().add(new TargetItem(0));
        }
        for (int i = 0; i < spinSystemCount; i++) {
            // The current SpinSystem cannot be its own target.
            if (i == selectedSpinSys) {
                continue;
            }
            targetCombo.getItems().add(new TargetItem(i));
        }
        targetCombo.setValue(targetCombo.getItems().get(0));

        // Coupled SpinDefs are included by default
        coupledCheck.setSelected(true);

        // Layout segmented targeting radio + combo
        HBox reassignLayout = new HBox(UiScale.em(0.25), reassignRadio, targetCombo);
        reassignLayout.setAlignment(Pos.CENTER_LEFT);
        // A disabled control receives no mouse events, so a click on the disabled combo area is
        // passed to the radio to select it.
        reassignLayout.addEventHandler(MouseEvent.ANY, (event) -> {
            if (targetCombo.isDisable() && !reassignRadio.isDisable() && event.getTarget() != reassignRadio) {
                // Forward mouse events on the disabled combo to the radio
                Event.fireEvent(reassignRadio, event);
            }
        });

        // Enable VBox layout + padding
        newSpinSysRadio.setStyle("-fx-label-padding: 0 0 0 0.7em;");
        VBox radioLayout = new VBox(UiScale.em(1.0), reassignLayout, newSpinSysRadio);
        // NEGATIVE_INFINITY is the JavaFX USE_PREF_SIZE value, so the VBox does not stretch wider
        // than its content.
        radioLayout.setMaxWidth(Double.NEGATIVE_INFINITY);

        // Pack main text, radios and coupled check in a VBox
        VBox layout = new VBox(
                UiScale.em(2.0),
                new Label(bratenia.ccma.simulator.Messages.printf(bratenia.ccma.simulator.Messages.pluralize(
                        bratenia.ccma.simulator.Messages.reassignSpinDefDlgMainText$,
                        overlayStore.getSelectedSpinDefs().size() != 1), selectedSpinSys)),
                radioLayout,
                coupledCheck
        );
        layout.setAlignment(Pos.CENTER);
        layout.setPadding(new Insets(0, UiScale.em(1.0), UiScale.em(0.75), UiScale.em(1.0)));

        // Setup UI wirings
        addListeners();

        // Initialize the status message
        updateStatus();

        // Return root
        return layout;
    }

    @Override
    protected void onButtonPressed(ButtonBase buttonBase) {
        super.onButtonPressed(buttonBase);

        // Cancel cancel button?
        if (buttonBase == getCancelButton()) {
            setResult(null);
            close(true);
        }

        // Otherwise, pack the target and the SpinDefs as the result
        else {
            // Gather tentative SpinDefs which could be included based on Coupled flag
            final ReassignMode reassignMode = coupledCheck.isSelected() ? ReassignMode.ALL : ReassignMode.NONE;
            final SortedSet<Integer> tentativeSpinDefs = collectSpinDefs(reassignMode);

            // Setup target SpinSystem
            int targetIndex = -1;
            if (reassignRadio.isSelected()) {
                TargetItem targetItem = (TargetItem) targetCombo.getValue();
                targetIndex = targetItem.spinSysIndex;
            }

            // Pack return array
            final int[] result = new int[tentativeSpinDefs.size() + 1];
            result[0] = targetIndex;
            int writeIndex = 1;
            for (Integer spinDef : tentativeSpinDefs) {
                result[writeIndex] = spinDef;
                writeIndex++;
            }

            // Report
            setResult(result);
            close(false);
        }
    }

    @Override
    protected String getResultText() {
        final int[] spinSysAndSpinDefs = (int[]) getResult();

        String result = null;
        if ((spinSysAndSpinDefs != null) && (spinSysAndSpinDefs.length >= 1)) {
            // A length of 1 means no SpinDefs; the count then reads 0.
            String spinSysName = spinSysAndSpinDefs[0] == -1 ? "NEW SpinSys" : "SpinSys " + spinSysAndSpinDefs[0];
            String spinDefsCount = String.valueOf(spinSysAndSpinDefs.length - 1);
            result = "Target: " + spinSysName + ", # SpinDefs Reassigned: " + spinDefsCount;
        }

        return result;
    }

    /**
     * Tests SpinDefs in the BrateniaDocument and warns if there will be broken couplings.
     */
    private void updateStatus() {
        final Simulation simulation = project.getStore().getSpinSystem();

        // Find spinDefs that will produce broken couplings if not moved (Direct)
        final int brokenCoupleCount = coupledCheck.isSelected() ? 0
                : collectSpinDefs(ReassignMode.DIRECT).size() - collectSpinDefs(ReassignMode.NONE).size();

        // Warn
        if (brokenCoupleCount > 0) {
            if (brokenCoupleCount == 1) {
                getMessagePane().setMessage(bratenia.ccma.simulator.Messages.pluralize(bratenia.ccma.simulator.Messages.reassignSpinDefDlgBrokenCouplngsMsg$, false), StatusLabel.StatusLevel.WARN);
            } else {
                getMessagePane().setMessage(bratenia.ccma.simulator.Messages.printf(bratenia.ccma.simulator.Messages.pluralize(bratenia.ccma.simulator.Messages.reassignSpinDefDlgBrokenCouplngsMsg$, true), brokenCoupleCount), StatusLabel.StatusLevel.WARN);
            }
        } else {
            // Gather tentative SpinDefs which could be included based on Coupled flag
            final ReassignMode reassignMode = coupledCheck.isSelected() ? ReassignMode.ALL : ReassignMode.NONE;
            final SortedSet<Integer> tentativeSpinDefs = collectSpinDefs(reassignMode);

            // Setup target SpinSystem
            int targetIndex;
            if (reassignRadio.isSelected()) {
                TargetItem targetItem = (TargetItem) targetCombo.getValue();
                targetIndex = targetItem.spinSysIndex;
            } else {
                // A new SpinSystem gets the next index, equal to the current count.
                targetIndex = simulation.getSpinSystemCount();
            }

            // Report
            if (tentativeSpinDefs.size() == 1) {
                getMessagePane().setMessage(bratenia.ccma.simulator.Messages.printf(bratenia.ccma.simulator.Messages.pluralize(bratenia.ccma.simulator.Messages.reassignSpinDefDlgOkProceedMsg$, false), targetIndex), StatusLabel.StatusLevel.OK);
            } else {
                getMessagePane().setMessage(bratenia.ccma.simulator.Messages.printf(bratenia.ccma.simulator.Messages.pluralize(bratenia.ccma.simulator.Messages.reassignSpinDefDlgOkProceedMsg$, true), tentativeSpinDefs.size(), targetIndex), StatusLabel.StatusLevel.OK);
            }
        }
    }

    /**
     * Helper to collect the selected SpinDefs with possible additions.
     *
     * @param reassignMode specifies which SpinDefs to collect; DIRECT adds the SpinDefs directly coupled to the selected
     *                     ones, ALL adds every SpinDef in their coupling networks in the current SpinSys; NONE will not
     *                     collect any additional SpinDefs beyond those which are selected
     * @return a list of SpinDef indices represented as a sorted set.
     */
    private SortedSet<Integer> collectSpinDefs(ReassignMode reassignMode) {
        final OverlayLinesSettings overlayStore = project.getStore();

        final int currentSelectedSpinSys = overlayStore.getSelectedSpinSystem();
        assert currentSelectedSpinSys >= 0;

        final SortedSet<Integer> tentativeSpinDefs = Sets.newTreeSet(overlayStore.getSelectedSpinDefs());
        assert !tentativeSpinDefs.isEmpty();

        if (reassignMode != ReassignMode.NONE) {
            final Simulation simulation = overlayStore.getSpinSystem();
            assert simulation != null;

            // Crawl until we can't crawl
            int oldSize = -1;
            // The crawl grows the set until a pass adds nothing, which gives the closure of the
            // coupling network. It ends because the set is finite and never shrinks.
            while (oldSize != tentativeSpinDefs.size()) {
                // Save old state
                oldSize = tentativeSpinDefs.size();

                // Crawl involved spinDefs
                final SortedSet<Integer> neighbors = Sets.newTreeSet();
                for (Integer involved : tentativeSpinDefs) {
                    final int[] coupledSpinDefs = simulation.getCoupledSpinDefs(currentSelectedSpinSys, involved);

                    // Add coupled SpinDefs (potential)
                    for (int coupled : coupledSpinDefs) {
                        neighbors.add(coupled);
                    }
                }

                // Add neighbors for next pass
                tentativeSpinDefs.addAll(neighbors);

                // Handle single-crawl case
                if (reassignMode == ReassignMode.DIRECT) {
                    // Matching oldSize to the new size ends the loop after a single pass, so
                    // DIRECT adds only the immediate neighbours.
                    oldSize = tentativeSpinDefs.size();
                }
            }
        }

        return tentativeSpinDefs;
    }

    private static enum ReassignMode {

        NONE, DIRECT, ALL
    }

    /**
     * Private lightweight local class to provide a display mechanism for the ComboBox items.
     */
    private static class TargetItem implements Describable {

        /**
         * Index into the simulation's SpinSystems, returned as result[0].
         */
        public final int spinSysIndex;

        public TargetItem(int spinSysIndex) {
            this.spinSysIndex = spinSysIndex;
        }

        @Override
        public String getDescription() {
            return bratenia.ccma.simulator.Messages.printf(bratenia.ccma.simulator.Messages.reassignSpinDefDlgSpinSysText$, spinSysIndex);
        }
    }
}
