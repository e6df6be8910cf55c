/*
 * Undoable command that removes the one selected J coupling between two spin defs of the selected
 * spin system. On its first run it builds a list of states from the selection, applies them to the
 * simulation and keeps the returned list. createUndoTask wraps that returned list in a new task
 * with the undo flag flipped. Undo and redo therefore re-apply stored states and never read the
 * selection again. run must be called on the FX thread. It clears the coupling and spin-def
 * selections, then sets them again after the states are applied.
 */
package bratenia.ccma.jcoupling.uncouple;

import bratenia.ccma.model.Simulation;
import bratenia.ccma.simulator.Messages;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.overlay.IndexPair;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.utils.events.FxThreads;
import bratenia.utils.undo.UndoableEdit;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

public final class UncoupleJCouplingTask extends ModifierCommandBase {

    // Params and state
    private final SimulatorTool project;
    /**
     * States to apply; a null value means they are built from the current selection when run is
     * called.
     */
    private List couplings = null;
    /**
     * The list applyStates returns, which is handed to the undo task.
     */
    private List resultCouplings = null;
    private Set<Integer> modifiedSpins = null;
    private Set savedSpins = null;

    /**
     * A task made this way has no stored states, so run builds them from the selection.
     */
    public UncoupleJCouplingTask(SimulatorTool project) {
        this(project, null, false);
    }

    /**
     * Private constructor used to support undo.
     */
    private UncoupleJCouplingTask(SimulatorTool project, List couplings, boolean undo) {
        super(true, true);

        Preconditions.checkNotNull(project);

        // Setup undo state and menu strings
        setUndo(undo);
        setUndoMenuName(Messages.uncoupleJModifierUndoMenuName$);
        setRedoMenuName(Messages.uncoupleJModifierRedoMenuName$);

        // The list is copied, so later changes to the caller's list do not affect this task.
        if (couplings != null) this.couplings = new LinkedList<>(couplings);

        // Set state
        this.project = project;
    }

    /**
     * Builds the states needed to uncouple the selected JCoupling of the selected SpinDef.
     */
    private List buildCouplings(SimulatorTool project) {
        OverlayLinesSettings overlayStore = project.getStore();
        Simulation simulation = overlayStore.getSpinSystem();
        if (simulation == null) throw new IllegalStateException();

        // Check spindef ...
        final int selectedSpinSys = overlayStore.getSelectedSpinSystem();
        final SortedSet<Integer> spinDefs = overlayStore.getSelectedSpinDefs();
        // spinDef stays at -999 unless exactly one spin def is selected, and the hasSpinDef check
        // below decides whether that value is accepted.
        int spinDef = -999;
        if (spinDefs.size() == 1) {
            spinDef = spinDefs.first();
        }
        if (!simulation.hasSpinDef(selectedSpinSys, spinDef)) throw new IllegalStateException();

        // Check jcoupling
        final SortedSet<IndexPair> pairs = overlayStore.getSelectedCouplings();
        if (pairs.size() != 1) {
            throw new IllegalStateException("must selected exactly 1 jcoupling");
        }
        IndexPair pair = pairs.first();
        assert pair.isPresentIn(simulation, selectedSpinSys);

        // Collect values
        final int spinDef2 = pair.other(spinDef);
        final double couplingField = simulation.getCouplingConstant(selectedSpinSys, spinDef, spinDef2);

        // Build proxies
        final List states = Lists.newLinkedList();
        // Order of states: first the entry for the pair, then one full state for each end. Each
        // full state gets that spin def's split count, the partner's spin count and the shared
        // coupling constant.
        states.add(packEntryState(selectedSpinSys, pair));
        final int spinSys1 = simulation.getSplitCount(selectedSpinSys, spinDef);
        states.add(packFullState(selectedSpinSys, spinDef, spinSys1, simulation.getSpinCount(selectedSpinSys, spinDef2), couplingField));
        final int spinSys2 = simulation.getSplitCount(selectedSpinSys, spinDef2);
        states.add(packFullState(selectedSpinSys, spinDef2, spinSys2, simulation.getSpinCount(selectedSpinSys, spinDef), couplingField));

        // Collating bits
        modifiedSpins = Sets.newHashSet();
        modifiedSpins.add(spinSys1);

        return states;
    }

    @Override
    public void run() {
        super.run();

        // Setup
        FxThreads.checkFxThread(true);
        OverlayLinesSettings overlayStore = project.getStore();

        // Bullet-proof
        if (couplings == null) {
            couplings = buildCouplings(project);
        }
        // An empty state list cancels the task without touching the store.
        if (couplings.isEmpty()) {
            setCancelled(true);
        } else {
            // Perform update
            overlayStore.setSelectedCouplings(null);
            overlayStore.setSelectedSpinDefs((Set<Integer>) null);

            final Simulation simulation = overlayStore.getSpinSystem();
            assert simulation != null;

            resultCouplings = applyStates(simulation, couplings);

            overlayStore.setModified(true);
            overlayStore.setSelectedCouplings(savedSpins);
            overlayStore.setSelectedSpinDefs(modifiedSpins);
        }
    }

    @Override
    public UndoableEdit createUndoTask() {
        // The undo flag is flipped and the applied result is carried over, so undo and redo
        // alternate over the same stored states.
        return new UncoupleJCouplingTask(project, resultCouplings, !isUndo());
    }
}
