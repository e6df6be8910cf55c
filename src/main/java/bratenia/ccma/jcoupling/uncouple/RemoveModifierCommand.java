/*
 * Removes every selected coupling and split of the selected spin definition as one undoable task
 * on the FX thread. buildStates turns the selection into removal records, applyStates runs them
 * and keeps the add-back records in reverse order. createInverse wraps those in a new command, so
 * undo re-adds what was removed.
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

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A command to remove the selected jcoupling modifiers.
 */
public final class RemoveModifierCommand extends ModifierCommandBase
{

    private final SimulatorTool                              document;
    /**
     * Removal records; null until the first run, or the add-back records when this command is an
     * inverse.
     */
    private List                                             states                  = null;
    /**
     * Records returned by applyStates, used to build the inverse.
     */
    private List                                             resultStates            = null;

    public RemoveModifierCommand(SimulatorTool document)
    {
        this(document, null, false);
    }

    private RemoveModifierCommand(SimulatorTool document, List states, boolean isUndoing)
    {
        // Bound to the FX thread, so run() asserts it is already there and changes the simulation
        // directly.
        super(true, true);
        Preconditions.checkNotNull(document);
        setUndoing(isUndoing);
        setUndoName(Messages.removeJModifierUndoMenuName$);
        setRedoName(Messages.removeJModifierRedoMenuName$);
        if ( states != null )
            this.states = new LinkedList(states);
        this.document = document;
    }

    private static List buildStates(SimulatorTool document)
    {
        if ( document == null )
            throw new IllegalArgumentException();
        OverlayLinesSettings m = document.getStore();
        Simulation sim = m.getSpinSystem();
        
        if ( sim == null )
        {
            throw new IllegalStateException();
        }
        
        int layer = m.getSelectedSpinSystem();
        SortedSet<Integer> defSet = m.getSelectedSpinDefs();
        // Stays -999 unless exactly one spin definition is selected, and isValidSelection is left
        // to judge it.
        int def = -999;

        if ( defSet.size() == 1 )
            def = defSet.first();
        if ( !sim.isValidSelection(layer, def) )
            throw new IllegalStateException();
        SortedSet<Integer> splitSet = m.getSelectedSplits();
        SortedSet<IndexPair> coupledSet = m.getSelectedCouplings();

        // Build the states
        List states = Lists.newLinkedList();
        // With nothing selected the list stays empty and run() marks the command cancelled.
        if ( !splitSet.isEmpty() || !coupledSet.isEmpty() )
        {
            // Remove couplings
            for ( IndexPair p : coupledSet )
            {
                assert p.isPresentIn(sim, layer);
                states.add(packEntryState(layer, p));
            }

            // Remove merges from high to low
            SortedSet<Integer> splitSetReversed = new TreeSet<Integer>(Collections.reverseOrder());
            // Larger split indices go first, e.g. selected splits {1, 3} give records for 3 then
            // 1, so removing 3 does not change which split index 1 names, as long as removal
            // shifts only later indices.
            splitSetReversed.addAll(splitSet);

            for ( Integer self : splitSetReversed )
            {
                int split = self;
                assert sim.hasSplit(layer, def, split);
                states.add(packPairState(layer, def, split));
            }
        }
        return states;
    }

    @Override
    public void run()
    {
        super.run();
        
        FxThreads.assertFx(true); 
        final OverlayLinesSettings m = document.getStore();

        // states is null only on a first run; an inverse already carries its records and skips the
        // selection.
        if ( states == null )
        {
            states = buildStates(document);
        }

        if ( states.isEmpty() )
        {
            setCancelled(true);
        }
        else
        {
        
            // Selections are cleared before the change and are not set again afterwards.
            m.setSelectedCouplings(null);
            m.setSelectedSplits((Set<Integer>)null);

            Simulation sim = m.getSpinSystem();
            assert sim != null;
            resultStates = applyStates(sim, states);
            m.setModified(true);
        }
    }

    @Override
    public UndoableEdit createInverse()
    {
        // The inverse runs resultStates, which re-add the removed items in reverse order, and
        // flips the undoing flag.
        return new RemoveModifierCommand(document, resultStates, !isUndoing());
    }
}
