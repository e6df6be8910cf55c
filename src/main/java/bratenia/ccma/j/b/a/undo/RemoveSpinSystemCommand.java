package bratenia.ccma.j.b.a.undo;

import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.model.Simulation;
import bratenia.ccma.simulator.Messages;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;
import bratenia.utils.events.FxThreads;

/**
 * Class whose purpose is to remove and reinstate a spin system.
 *
 */
public final class RemoveSpinSystemCommand  extends AbstractTask
{
    private final SimulatorTool project;
    private SavedSpinSystem savedState;

    
    public RemoveSpinSystemCommand(SimulatorTool in_project)
    {
        this(in_project, null, false);
    }

    
    
    private RemoveSpinSystemCommand(SimulatorTool in_project, 
            SavedSpinSystem in_savedState, boolean undoing)
    {
        super(true, true, undoing);
        
        checkNotNull(in_project);

        setUndoName(Messages.removeSpinSystemUndoMenuName$);
        setRedoName(Messages.removeSpinSystemRedoMenuName$);
        
        project = in_project;
        savedState = in_savedState;
    }
    
    
    
    @Override
    public void run()
    {
        super.run();

        FxThreads.setBusy(true);
        
        OverlayLinesSettings store = project.getStore();
        // isUndoing() picks the direction. A restore edit is created with the opposite flag from the
        // removal that saved the state.
        if (isUndoing())
        {
            restoreSystem();
        }
        else 
        {
            removeSystem();
        }
        
        store.notifyChanged(true);
    }
    
    
    
    private void removeSystem()
    {
        OverlayLinesSettings store = project.getStore();
        Simulation spinSystem = store.getSpinSystem();
        // A redo of a removal reuses the saved index instead of the current selection.
        int curIndex;
        if (savedState != null)
        {
            curIndex = savedState.index;
        }
        else
        {
            curIndex = store.getSelectedSpinSystem();
        }

        assert spinSystem != null;
        assert curIndex != -1;
        // At least one other spin system must remain, because the selection is moved to system 0.
        assert spinSystem.getSystemCount() > 1;
        
        /*
         * Move the selection to the first spin system and remove the current spin system.
         */
        
        // Clear the spin definition selection.
        store.selectSpinDef(-1);
        
        // Move the selection off the spin system being deleted.
        store.setSelectedSpinSystem(0);
        
        // Save a copy of the current spin system so we can restore later.
        savedState = new SavedSpinSystem(spinSystem, curIndex);
        spinSystem.removeSystem(curIndex);
    }
    
    
    
    private void restoreSystem()
    {
        assert savedState != null;
        
        OverlayLinesSettings store = project.getStore();
        Simulation spinSystem = store.getSpinSystem();
        assert spinSystem != null;

        // Clear the spin definition selection.
        store.selectSpinDef(-1);
        
        // Move the selection to the first spin system.
        store.setSelectedSpinSystem(0);
        
        int selectedSpinSystem = savedState.index;
        spinSystem.restoreSystem(selectedSpinSystem, savedState.savedSpins);
        // Keeps only the index. The next removal takes a fresh snapshot from the live model.
        savedState = new SavedSpinSystem(selectedSpinSystem);
    }
    
    
    
    /**
     * The edit carries the same SavedSpinSystem object, so the edit and this command share the
     * saved state.
     */
    @Override
    public UndoableEdit createEdit()
    {
        return new RemoveSpinSystemCommand(project, savedState, !isUndoing());
    }
    
    
    /**
     * Just a simple private struct for holding stable spin system handle with a saved snapshot of the structure.
     * 
     *
     */
    private class SavedSpinSystem
    {
        private final int index;
        private final Object savedSpins;
        
        
        
        protected SavedSpinSystem(Simulation in_spinSystem, int index)
        {
            if (in_spinSystem == null || index == -1) 
            {
                throw new IllegalArgumentException();
            }

            this.index = index;
            this.savedSpins = in_spinSystem.saveSystem(index);
        }
        
        
        
        protected SavedSpinSystem(int index)
        {
            this.index = index;
            this.savedSpins = null;
        }
    }
}
