package bratenia.ccma.j.b.a.undo;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.model.Simulation;
import bratenia.ccma.simulator.actions.edit.ModifierUndoAction;
import bratenia.ccma.simulator.Messages;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;
import bratenia.utils.events.FxThreads;

/**
 * Undo-able task to edit a proton field.  The task finishes without changes if the new
 * value equals the current value.
 *
 */
public final class EditProtonsCommand extends AbstractTask
{
    private SimulatorTool project;
    private final int spinIndex;
    private int protonIndex;
    private int newProtons;
    private int oldProtons;

    /**
     * Constructs a task to edit the indicated protons value to a new value.
     * 
     * @param in_project The project whose data is being edited.
     * @param in_spinIndex The handle for the parent spin definition.
     * @param in_protonIndex The index of the protons field in the spin definition.
     * @param in_newProtons The new value for the protons field.
     */
    public EditProtonsCommand(SimulatorTool in_project, int in_spinIndex, int in_protonIndex, int in_newProtons)
    {
        this(in_project, in_spinIndex, in_protonIndex, in_newProtons, false);
    }

    
    /**
     * Constructs a task to edit the indicated protons value to a new value.
     * 
     * @param in_project The project whose data is being edited.
     * @param in_spinIndex The handle for the parent spin definition.
     * @param in_protonIndex The index of the protons field in the spin definition.
     * @param in_newProtons The new value for the protons field.
     * @param in_useOriginal The flag passed on to the base class.
     */
    private EditProtonsCommand(SimulatorTool in_project, int in_spinIndex, int in_protonIndex, int in_newProtons, boolean in_useOriginal)
    {
        super(true, true, in_useOriginal);

        checkNotNull(in_project);
        checkArgument(in_spinIndex != -1);

        setUndoName(Messages.editProtonsUndoMenuName$);
        setRedoName(Messages.editProtonsRedoMenuName$);
        
        project      = in_project;
        spinIndex    = in_spinIndex;
        protonIndex  = in_protonIndex;
        newProtons   = in_newProtons;
    }

    
    /**
     * Three outcomes. An unchanged value finishes with no edit. A value that would make the system
     * invalid pushes a ModifierUndoAction and finishes. Any other value is applied and listeners
     * are notified.
     */
    @Override
    public void run()
    {
        super.run();

        FxThreads.setBusy(true);
        
        OverlayLinesSettings store = project.getStore();
        Simulation model = store.getSpinSystem();
        assert model != null;
        assert spinIndex != -1;

        // Captured before the checks, so createEdit can restore the previous value.
        oldProtons = model.getProtons(spinIndex, protonIndex);
        
        if (oldProtons == newProtons) 
        {
            // Cancel the edit because nothing is happening.
            setCancelled(true);
        } 
        else if (! canSetProtons(project, spinIndex, protonIndex, newProtons))
        {
            // Push a modifier action onto the undo stack instead of changing the model.
            ModifierUndoAction modifier = new ModifierUndoAction(project);
            // The push happens while this task is running, so the stack holds the modifier in
            // place of this edit.
            project.getUndoStack().push(modifier);
            setCancelled(true);
        }
        else 
        {
            model.setProtons(spinIndex, protonIndex, newProtons);
            store.notifyChanged(true);
        }
    }
    
    @Override
    public UndoableEdit createEdit()
    {
        return new EditProtonsCommand(project, spinIndex, protonIndex, oldProtons, !isUndoing());
    }
    
    /**
     * Predicate method to indicate whether or not the model is allowed to set protons
     * 
     * @param project the project in which the change is to be made
     * @param in_spinIndex the spin being changed
     * @param in_protonIndex the protons field being changed
     * @param in_newProtons the new value for the protons field
     * 
     * @return true if the change is allowed, else false
     */
    public final static boolean canSetProtons(SimulatorTool project, int in_spinIndex, 
            int in_protonIndex, int in_newProtons)
    {
        if ((project == null) || (in_newProtons <= 0) || (in_spinIndex < 0) || (in_protonIndex < 0))
        {
            throw new IllegalArgumentException();
        }

        boolean allowEdit = true;
        Simulation spinSystem = project.getStore().getSpinSystem();
        if (spinSystem != null)
        {
            // Clone the spin system and make the change.  If the changed system is
            // invalid, disallow the change.
            Simulation copy = new Simulation(spinSystem);
            copy.setProtons(in_spinIndex, in_protonIndex, in_newProtons);
            allowEdit = copy.isValid();
        }
        return allowEdit;
    }
}
