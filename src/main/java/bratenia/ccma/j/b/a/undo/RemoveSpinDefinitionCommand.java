package bratenia.ccma.j.b.a.undo;

import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.markup.ChangeTracker;
import bratenia.ccma.model.Simulation;
import bratenia.ccma.simulator.Messages;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;
import bratenia.utils.events.FxThreads;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

/**
 * Class whose responsibility is the removal/reinstatement of selected definitions in a spin 
 * system.
 *
 */
public final class RemoveSpinDefinitionCommand extends AbstractTask
{
    private SimulatorTool project;
    private Object definitionSnapshot;
    private UndoableEdit undoCommand;

    
    
    /**
     * A user-initiated removal. Only this path begins ChangeTracker, and run ends it only for this path.
     */
    public RemoveSpinDefinitionCommand(SimulatorTool project)
    {
        this(project, null, false);
    }

    
    
    private RemoveSpinDefinitionCommand(SimulatorTool in_project, Object in_spinDefinition, boolean undoing)
    {
        super(true, true, undoing);

        checkNotNull(in_project);

        setUndoName(Messages.removeSpinDefinitionUndoMenuName$);
        setRedoName(Messages.removeSpinDefinitionRedoMenuName$);
        
        project = in_project;
        definitionSnapshot = in_spinDefinition;
        
        if (definitionSnapshot == null) 
        {
            // This is begun in the constructor but ended in run, so each command built without a
            // snapshot must be run exactly once.
            ChangeTracker.begin(in_project.getSimulatorActions().documentTracker.getState());
        }
    }
    
    
    
    @Override
    public void run()
    {
        super.run();

        try
        {
            FxThreads.setBusy(true);
            
            OverlayLinesSettings store = project.getStore();
            if (definitionSnapshot == null)
            {
                removeDefinitions();
            }
            else
            {
                restoreDefinition();
            }

            // Fire events after all operations occur.
            store.notifyChanged(true);
        }
        finally
        {
            // In a finally block, so tracking ends even if the removal or restore throws.
            if (definitionSnapshot == null)
            {
                ChangeTracker.end(project.getSimulatorActions().documentTracker.getState());
            }
        }
    }

    
    /*
     * Remove all selected definitions from the spin system.
     */
    private void removeDefinitions()
    {
        OverlayLinesSettings store = project.getStore();
        Simulation spinSystem  = store.getSpinSystem();
        int spinSystemHandle = store.getSelectedSpinSystem();
        SortedSet<Integer> selected = store.getSelectedSpinDefs();
        // The copy is sorted and reversed, while selected itself stays ascending for
        // repositionCursor.
        List<Integer> indexes = Lists.newArrayList(selected);
        assert spinSystem != null;
        assert spinSystemHandle >= 0;
        assert !indexes.isEmpty();
        
        // Clear the spin definition selection.
        store.setSelectedSpinDefs((Set<Integer>)null);
        
        // Save the spin system for the undoable edit.
        Simulation oldModel = new Simulation(spinSystem);
        // The undo edit takes a snapshot of the whole system. Undo then swaps the whole model back
        // in.
        undoCommand = new RemoveSpinDefinitionCommand(project, oldModel, !isUndoing());

        Collections.sort(indexes);
        // Descending removal keeps the indexes still to be removed valid.
        Collections.reverse(indexes);
        for (Integer index : indexes)
        {
            // Remove all links before removing the selected spin definition.
            int[] neighbors = spinSystem.getNeighbors(spinSystemHandle, index);
            for (int linkedSpin : neighbors)
            {
                spinSystem.removeLink(spinSystemHandle, index, linkedSpin);
            }

            spinSystem.removeDefinition(spinSystemHandle, index);
        }

        repositionCursor(selected);
    }

    
    /*
     * Restore the indicated spin system.
     */
    private void restoreDefinition()
    {
        OverlayLinesSettings store = project.getStore();
        Simulation spinSystem = store.getSpinSystem();
        assert spinSystem != null;
        assert definitionSnapshot != null;

        // Clear the spin definition selection.
        store.setSelectedSpinDefs((Set<Integer>)null);
        
        // Save the spin system for the undoable edit.
        Simulation oldModel = new Simulation(spinSystem);
        undoCommand = new RemoveSpinDefinitionCommand(project, oldModel, !isUndoing());
        
        int spinIndex = store.getSelectedSpinSystem();
        // The snapshot is installed directly, not copied. The selected spin system index is
        // restored because setSpinSystem may change it.
        store.setSpinSystem((Simulation)definitionSnapshot);
        store.setSelectedSpinSystem(spinIndex);
    }

    
    /*
     * Now that one or more spin definitions are removed by a user action, select the 
     * definition now at the position of the last removed one, if there is one, or else
     * the bottommost remaining definition in the list.
     */
    private void repositionCursor(SortedSet<Integer> removed)
    {
        OverlayLinesSettings store = project.getStore();
        Simulation spinSystem = store.getSpinSystem();
        int spinSystemIndex   = store.getSelectedSpinSystem();
        
        // Relies on removed still holding the indexes after the selection was cleared.
        int lastDeleted = removed.last();
        Integer candidate = null;
        if (lastDeleted < spinSystem.getDefinitionCount(spinSystemIndex))
        {
            candidate = lastDeleted;
        }
        else
        {
            // Look upward for a nearest selectable candidate.  If there are 
            // none, nothing is selected.
            for (int ii = lastDeleted - 1; ii >= 0; ii--)
            {
                candidate = Integer.valueOf(ii);
                if (spinSystem.getDefinitionCount(spinSystemIndex) > candidate.intValue())
                {
                    break;
                }
            }
            // Clears a candidate the loop left out of range, for example when no definitions
            // remain.
            if (candidate != null && spinSystem.getDefinitionCount(spinSystemIndex) <= candidate.intValue())
            {
                candidate = null;
            }
        }
        
        if (candidate != null)
        {
            store.selectSpinDef(candidate.intValue());
        }
    }

    
    
    @Override
    public UndoableEdit createEdit()
    {
        assert undoCommand != null;
        return undoCommand;
    }
}
