package bratenia.ccma.jcoupling.uncouple;

import bratenia.ccma.model.Simulation;
import bratenia.ccma.simulator.overlay.IndexPair;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;

import com.google.common.collect.Lists;

import java.util.LinkedList;
import java.util.List;

/* package */ abstract class ModifierCommandBase extends AbstractTask
{
   
    public ModifierCommandBase(boolean fxThread, boolean undoable)
    {
        super(fxThread, undoable);
    }

    /** Whether this command runs to undo an earlier one; set by the subclass after construction. */
    private volatile boolean undoingCommand;

    protected final void setUndoing(boolean undoing)
    {
        undoingCommand = undoing;
    }

    protected final void setUndo(boolean undo)
    {
        setUndoing(undo);
    }

    @Override
    public boolean isUndoing()
    {
        return undoingCommand;
    }

    public final boolean isUndo()
    {
        return isUndoing();
    }

    /**
     * A state is an Object array whose first two booleans choose the operation: true,true adds a
     * merge; true,false adds a coupling; false,true removes a merge; false,false removes a
     * coupling.
     */
    protected static final Object packFullState(int spinDef, int split, int protons, int bin, double value)
    {
        return new Object[] { true, true, spinDef, split, protons, bin, value };
    }

    protected static final Object packSplitState(int spinDef, IndexPair pair, double value)
    {
        return new Object[] { true, false, spinDef, pair, value };
    }

    protected static final Object packPairState(int spinDef, int split, int protons)
    {
        return new Object[] { false, true, spinDef, split, protons };
    }

    protected static final Object packEntryState(int spinDef, IndexPair pair)
    {
        return new Object[] { false, false, spinDef, pair };
    }

    /**
     * Interprets the stored state and applies it in the given simulation.
     *
     * @param simulation the simulation; may not be null
     * @param state the stored state; may not be null 
     * @return a new stored state that can used by another call to this method to undo this call
     * @throws IllegalArgumentException if any argument is null
     */
    protected final Object applyState(Simulation simulation, Object state)
    {
        // State changes touch the live simulation and must run on the Fx thread.
        FxThreads.assertFx(true);
        // Any state that is not an Object array is rejected, so a malformed state fails here
        // rather than with a cast error further down.
        if ( simulation == null || !(state instanceof Object[]) )
        {
            throw new IllegalArgumentException();
        }
        Object[] typeAndData = (Object[])state;
        boolean splitPart = (Boolean)typeAndData[0];
        boolean protonPart = (Boolean)typeAndData[1];

        Object result;

        if ( splitPart )
        {
            if ( protonPart )
            {
                // add merge with protons and value
                int spinDefIndex = (Integer)typeAndData[2];
                int splitIndex = (Integer)typeAndData[3];
                int protonIndex = (Integer)typeAndData[4];
                int protons = (Integer)typeAndData[5];
                double value = (Double)typeAndData[6];

                // Each branch returns the opposite kind of state, so applying the result again
                // undoes this call; an add returns a remove and a remove returns an add.
                simulation.addSplit(spinDefIndex, splitIndex, protonIndex, protons, value);

                result = packPairState(spinDefIndex, splitIndex, protonIndex);
            }
            else
            {
                // add coupling
                int spinDefIndex = (Integer)typeAndData[2];
                IndexPair pair = (IndexPair)typeAndData[3];
                double value = (Double)typeAndData[4];

                simulation.addPair(spinDefIndex, pair.getLow(), pair.getHigh(), value);

                result = packEntryState(spinDefIndex, pair);
            }
        }
        else
        {
            if ( protonPart )
            {
                // remove merge
                int spinDefIndex = (Integer)typeAndData[2];
                int split = (Integer)typeAndData[3];
                int protonIndex = (Integer)typeAndData[4];

                // The protons and value are read before the split is removed because the returned
                // add state needs them to rebuild it.
                int protons = simulation.getProtons(spinDefIndex, split, protonIndex);
                double value = simulation.getSplitValue(spinDefIndex, split, protonIndex);

                simulation.removeSplit(spinDefIndex, split, protonIndex);

                result = packFullState(spinDefIndex, split, protonIndex, protons, value);
            }
            else
            {
                // remove coupling
                int spinDefIndex = (Integer)typeAndData[2];
                IndexPair pair = (IndexPair)typeAndData[3];

                // The coupling value is read before removal for the same reason, so undo restores
                // the same value.
                double value = simulation.getPairValue(spinDefIndex, pair.getLow(), pair.getHigh());
                simulation.removePair(spinDefIndex, pair.getLow(), pair.getHigh());
                result = packSplitState(spinDefIndex, pair, value);
            }
        }


        return result;
    }

    /**
     * Applies a collection of states to a simulation.
     *
     * @param simulation the simulation; may not be null
     * @param states the states in the order expected by {@link #applyState}
     * @return a new collection of states in the order expected by {@link #applyState}
     * @throws IllegalArgumentException if <code>simulation</code> is null or the collection is null or empty
     */
    protected final List applyStates(Simulation simulation, List states)
    {
        // An empty list is rejected, so callers check for emptiness and cancel before applying.
        if ( states == null || states.isEmpty() )
        {
            throw new IllegalArgumentException();
        }
        // Results are added at the front, so the returned list runs in reverse order: applying it
        // undoes the last step first, e.g. states A,B give inverses B',A'.
        LinkedList result = Lists.newLinkedList();
        for ( Object o : states) {
            final Object state = applyState(simulation, o);
            result.addFirst(state);
        }
        return result;
    }

}
