/*
 * Sets the value of one split (target is an Integer index) or one coupling (target is an
 * IndexPair) in a layer of the live simulation on the FX thread. It remembers the previous value
 * so createInverse can write it back, and mergeWith folds consecutive edits of the same item into
 * one.
 */
package bratenia.ccma.jcoupling.uncouple;

import bratenia.ccma.model.Simulation;
import bratenia.ccma.simulator.Messages;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.overlay.IndexPair;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;

import com.google.common.base.Preconditions;

/**
 * A command to edit a single selected jcoupling modifier.
 */
public final class EditModifierValueCommand
    extends AbstractTask
{
    private       SimulatorTool     document;
    private final int               layerIndex;
    private final int               pointIndex;
    private final Object            target;
    private       Double            newValue;
    /**
     * Filled in by run() with the value it overwrites; before run it is 0.
     */
    private       double            oldValue;
    private       boolean           noMerge;


    public EditModifierValueCommand(SimulatorTool document, int layerIndex, int pointIndex, final Object target, Double newValue, boolean noMerge)
    {
        this(document, layerIndex, pointIndex, target, newValue, noMerge, false);
    }

    public EditModifierValueCommand(SimulatorTool document, int layerIndex, int pointIndex, final Object target, Double newValue, boolean noMerge, boolean isRecording)
    {
        super(true, true, isRecording);
        Preconditions.checkNotNull(document);
        Preconditions.checkNotNull(target);
        Preconditions.checkArgument(layerIndex >= 0);
        Preconditions.checkArgument(pointIndex >= 0);
        // Unboxing newValue here means a null value fails with a NullPointerException; negative
        // values are rejected.
        Preconditions.checkArgument(newValue >= 0.0);

        this.document = document;
        this.layerIndex = layerIndex;
        this.pointIndex = pointIndex;
        this.target = target;
        this.newValue = newValue;
        this.noMerge = noMerge;

        setUndoName(Messages.editJValueUndoMenuName$);
        setRedoName(Messages.editJValueRedoMenuName$);
    }

    @Override
    public void run()
    {
        super.run();
        // Must already be on the FX thread, since the simulation is changed directly with no
        // hand-off.
        FxThreads.assertFx(true);
        
        OverlayLinesSettings m = document.getStore();
        Simulation simulation = m.getSpinSystem();
        assert simulation != null;
        // Any target that is not an Integer is cast to IndexPair, so another type fails with
        // ClassCastException.
        if ( target instanceof Integer )
        {
            // Edit merge
            int splitIndex = (Integer)target;
            oldValue = simulation.getSplitValue(layerIndex, pointIndex, splitIndex);
            simulation.setSplitValue(layerIndex, pointIndex, splitIndex, newValue);
        }
        else
        {
            // Edit coupling
            IndexPair pair = (IndexPair)target;
            int low = pair.getLow(); 
            int high = pair.getHigh();
            oldValue = simulation.getPairValue(layerIndex, low, high);
            simulation.setPairValue(layerIndex, low, high, newValue);
        }
        
        m.setModified(true);
    }

    @Override
    public UndoableEdit createInverse()
    {
        // The inverse writes oldValue back to the same target, keeps noMerge and flips the undoing
        // flag.
        return new EditModifierValueCommand(document, layerIndex, pointIndex, target, oldValue, noMerge, !isUndoing());
    }

    /**
     * Consecutive value edits on the same target fold together unless the other edit was made with noMerge; the older
     * edit's original value is kept, so one undo goes back past the whole run of edits.
     */
    @Override
    public boolean mergeWith(UndoableEdit anEdit)
    {
        boolean result = false;
        if ( anEdit instanceof EditModifierValueCommand )
        {
            EditModifierValueCommand other = (EditModifierValueCommand)anEdit;
            if ( !other.noMerge && other.layerIndex == layerIndex && other.pointIndex == pointIndex
                 && target.equals(other.target) )
            {
                // Example: if the other edit changed 1.0 to 2.0 and this one changed 2.0 to 3.0,
                // oldValue becomes 1.0, so undoing this edit restores 1.0.
                oldValue = other.oldValue;
                result = true;
            }
        }
        return result;
    }
}
