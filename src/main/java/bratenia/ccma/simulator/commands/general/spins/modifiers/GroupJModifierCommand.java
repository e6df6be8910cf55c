/*
 * Merges the selected splits of the one selected spin definition into a single split, or breaks
 * one split into single-proton splits, as an undoable edit. The first run reads the selection,
 * keeps the definition's splits before the change, and has regroup compute the splits after it.
 * Undo and redo are new instances made by createInverse with the two lists swapped; these skip the
 * selection and only rewrite the splits. canApply runs the same regroup test without changing
 * anything, so whatever enables the command matches what run does.
 */
package bratenia.ccma.simulator.commands.general.spins.modifiers;

import bratenia.ccma.model.Simulation;
import bratenia.ccma.simulator.Messages;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.utils.undo.AbstractUndoable;
import bratenia.utils.undo.Undoable;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

/**
 * Groups the selected J-modifiers (splits) of the selected spin definition into one, or ungroups
 * one: splits of one J value by n1, n2, ... protons are the same as one split by n1 + n2 + ...
 * protons. Two or more selected splits of one J value are grouped; one selected split by more than
 * one proton is ungrouped into single-proton splits.
 */
public final class GroupJModifierCommand extends AbstractUndoable
{
    private final SimulatorTool simulator;
    /**
     * Both stay -1 until the first run takes them from the selection; inverse instances get them
     * through the constructor.
     */
    private int system = -1, definition = -1;
    /** Splits of the definition, {factor, Hz} each, before and after the change. */
    private List<double[]> before, after;

    public GroupJModifierCommand(final SimulatorTool simulator)
    {
        this(simulator, -1, -1, null, null, false);
    }

    private GroupJModifierCommand(final SimulatorTool simulator, final int system, final int definition,
            final List<double[]> before, final List<double[]> after, final boolean undo)
    {
        super(true, true, undo);
        this.simulator = Preconditions.checkNotNull(simulator);
        this.system = system;
        this.definition = definition;
        this.before = before;
        this.after = after;
        setUndoName(Messages.groupJModifierUndoMenuName$);
        setRedoName(Messages.groupJModifierRedoMenuName$);
    }

    /** @return whether the selection can be grouped or ungrouped */
    public static boolean canApply(final SimulatorTool simulator)
    {
        final OverlayLinesSettings store = simulator.getStore();
        final Simulation simulation = store.getSpinSystem();
        return simulation != null && store.getSelectedSpinDefs().size() == 1
                && regroup(simulation, store.getSelectedSpinSystem(), (Integer) store.getSelectedSpinDefs().first(),
                        store.getSelectedSplits()) != null;
    }

    @Override
    public void run()
    {
        super.run();
        final OverlayLinesSettings store = simulator.getStore();
        final Simulation simulation = store.getSpinSystem();
        // A null after list means this is the first run; inverse and redo instances already carry
        // both lists and ignore the current selection.
        if (after == null)
        {
            if (simulation == null || store.getSelectedSpinDefs().size() != 1)
            {
                setCancelled(true);
                return;
            }
            system = store.getSelectedSpinSystem();
            definition = (Integer) store.getSelectedSpinDefs().first();
            before = splitsOf(simulation, system, definition);
            after = regroup(simulation, system, definition, store.getSelectedSplits());
            if (after == null)
            {
                setCancelled(true);
                return;
            }
        }
        // The split indices in the selection point into the old split list, so they are cleared
        // before that list is rebuilt.
        store.setSelectedSplits(null);
        // Every split is removed, from the last index down, then the after list is added in order,
        // so the definition ends up with exactly that list.
        while (simulation.getSplitCount(system, definition) > 0)
            simulation.removeSplit(system, definition, simulation.getSplitCount(system, definition) - 1);
        for (final double[] split : after)
            simulation.addSplit(system, definition, -1, (int) split[0], split[1]);
        store.setModified(true);
    }

    @Override
    public Undoable createInverse()
    {
        // Swapping before and after turns this edit into its opposite, and flipping the undo flag
        // marks whether the new instance undoes or redoes.
        return new GroupJModifierCommand(simulator, system, definition, after, before, !isUndo());
    }

    private static List<double[]> splitsOf(final Simulation simulation, final int ss, final int sd)
    {
        final List<double[]> splits = new ArrayList<>();
        for (int k = 0; k < simulation.getSplitCount(ss, sd); k++)
            splits.add(new double[] { simulation.getSplitFactor(ss, sd, k), simulation.getSplitHz(ss, sd, k) });
        return splits;
    }

    /** @return the splits after grouping or ungrouping the selected ones, or null when neither applies */
    static List<double[]> regroup(final Simulation simulation, final int ss, final int sd, final SortedSet selected)
    {
        if (!simulation.hasSpinDef(ss, sd) || selected.isEmpty())
            return null;
        final List<double[]> splits = splitsOf(simulation, ss, sd);
        for (final Object k : selected)
            if ((Integer) k < 0 || (Integer) k >= splits.size())
                return null;
        final int first = (Integer) selected.first();
        final List<double[]> result = new ArrayList<>();
        // Ungrouping: one selected split with factor 3 and 7.0 Hz becomes three splits {1, 7.0} at
        // its place, and the other splits keep their order. A factor below 2 has nothing to split,
        // so it gives null.
        if (selected.size() == 1)
        {
            final double[] split = splits.get(first);
            if (split[0] < 2)
                return null;
            for (int k = 0; k < splits.size(); k++)
                if (k == first)
                    for (int i = 0; i < split[0]; i++)
                        result.add(new double[] { 1, split[1] });
                else
                    result.add(splits.get(k));
            return result;
        }
        // Grouping needs every selected split to have exactly the same Hz value, compared with !=,
        // so 7.0 and 7.0000001 do not group.
        final double hz = splits.get(first)[1];
        int factor = 0;
        for (final Object k : selected)
        {
            if (splits.get((Integer) k)[1] != hz)
                return null;
            factor += (int) splits.get((Integer) k)[0];
        }
        // With splits [{1, 7}, {2, 5}, {1, 7}] and {0, 2} selected, the factors add to 2, giving
        // [{2, 7}, {2, 5}]: the merged split takes the place of the first selected one, and the
        // other selected ones are dropped.
        for (int k = 0; k < splits.size(); k++)
            if (k == first)
                result.add(new double[] { factor, hz });
            else if (!selected.contains(k))
                result.add(splits.get(k));
        return result;
    }
}
