package bratenia.ccma.j.b.a.undo;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.model.Simulation;
import bratenia.ccma.simulator.Messages;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.ccma.spindef.dialog.ReassignSpinDefDialog;
import bratenia.ccma.ui.dialog.ButtonDialog;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;
import bratenia.utils.events.FxThreads;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class implementing the knowledge to reassign selected spin definitions.
 *
 */
public final class ReassignSpinDefinitionCommand extends AbstractTask
{
    private final SimulatorTool project;
    private final Simulation spinDefinition;
    private UndoableEdit undoCommand = null;


    /**
     * With no snapshot given, run shows the reassignment dialog. Undo edits carry a snapshot to
     * restore instead.
     */
    public ReassignSpinDefinitionCommand (SimulatorTool in_project)
    {
        this(in_project, null, false);
    }

    
    private ReassignSpinDefinitionCommand (SimulatorTool in_project, Simulation in_spinDefinition, boolean undoing)
    {
        // The first flag is false, unlike the other commands in this package.
        super(false, true, undoing);
        
        checkNotNull(in_project);
        
        setUndoName(Messages.reassignSpinDefUndoMenuName$);
        setRedoName(Messages.reassignSpinDefRedoMenuName$);
        
        project = in_project;
        spinDefinition = in_spinDefinition;
    }

    
    
    @Override
    public void run()
    {
        super.run();

        /*
         * Presume there is no work to do if there is no spin system or the
         * selected spin system is -1 or there are no spin definitions.
         */
        OverlayLinesSettings store = project.getStore();
        // Finishing here skips both reassignment and notification. No undoCommand is set, so
        // createEdit must not be reached for this task.
        if (store.getSpinSystem() == null || (spinDefinition == null && (store.getSelectedSpinSystem() < 0
                || store.getSelectedSpinDefs().size() == 0)))
        {
            setCancelled(true);
        }

        /*
         * Either reassign from a previously saved spin definition or restore
         * a previously saved spin definition.
         */
        if (! isCancelled())
        {
            if (spinDefinition == null)
            {
                reassignFromSearchResult();
            }
            else
            {
                reassignFromCopy();
            }
        }

        /*
         * Fire property change events, etc. 
         */
        if (! isCancelled())
        {
            store.notifyChanged(true);
        }
    }

    
    /*
     * Here we restore the spin system saved in the copy provided to the constructor.
     * A copy of the current spin system is used to create a new edit for undo purposes
     * before loading the saved one.
     */
    private void reassignFromCopy()
    {
        OverlayLinesSettings store = project.getStore();
        // The undo edit is built from the current system before that system is replaced, so undo
        // and redo alternate between the two snapshots.
        FxThreads.runOnFx((() -> {
            Simulation oldModel = new Simulation(store.getSpinSystem());
            undoCommand = new ReassignSpinDefinitionCommand(project, oldModel, !isUndoing());
            // A fresh copy of the snapshot is installed, so this command's own copy stays
            // unchanged for any later reuse.
            store.setSpinSystem(new Simulation(spinDefinition));
            store.setSelectedSpinDefs((Set<Integer>)null);
        }));
    }

    
    /*
     * Present the reassign spin definition dialog and process the results.
     */
    @SuppressWarnings("unchecked")
    private void reassignFromSearchResult()
    {
        OverlayLinesSettings store = project.getStore();
        
        // Events stay suppressed while the dialog runs and while the reassignment is posted. end
        // runs even if the dialog throws.
        try
        {
            // Begin suppressing spin system events.
            store.begin(getClass().getSimpleName());

            ButtonDialog dialog = new ReassignSpinDefDialog(project).show();
            setCancelled(dialog.isCancelled());

            // Apply the reassignment operation based on the dialog results.
            if (! isCancelled())
            {
                FxThreads.runOnFx((() -> {
                    // The first element of the result is the target handle, where -1 means a new
                    // spin system. The rest are the definition indexes to move.
                    int[] input = (int[])dialog.getResult();
                    Simulation spinSystem = store.getSpinSystem();
                    int spinSystemHandle = store.getSelectedSpinSystem();
                    int handle = input[0];
                    List<Integer> indexes = new LinkedList<>();
                    for (int ii = 1; ii < input.length; ii++)
                    {
                        indexes.add(input[ii]);
                    }
                    store.setSelectedSpinDefs((Set<Integer>)null);
                    try
                    {
                        applyReassignment(spinSystem, spinSystemHandle, handle, indexes);
                    }
                    finally
                    {
                        FxThreads.setBusy(false);
                    }

                    // Select the target spin system.
                    int spinIndex = (handle == -1) ? (spinSystem.getSystemCount() - 1) : handle;
                    store.setSelectedSpinSystem(spinIndex);
                }));
            }
        }
        finally
        {
            // Resume spin system events.
            store.end(getClass().getSimpleName());
        }
    }

    
    /**
     * Moves the listed definitions from the source system to a target system, or to a new system
     * when the target is -1. The new system copies the source system's scale.
     */
    private void applyReassignment(Simulation spinSystem, 
            int spinSystemHandle, int spinIndex, List<Integer> indexes)
    {
        int oldSize = spinSystem.getSystemCount();
        checkArgument(spinSystemHandle >= 0);
        checkArgument(spinSystemHandle < oldSize); 
        checkArgument(spinIndex >= -1);
        checkArgument(spinIndex < oldSize);
        checkArgument(spinIndex != oldSize);
        checkArgument(!indexes.isEmpty());
        
        FxThreads.setBusy(true);
        
        Simulation oldModel = new Simulation(spinSystem);
        // The undo edit is created with undoing true here, while reassignFromCopy passes !isUndoing().
        undoCommand = new ReassignSpinDefinitionCommand(project, oldModel, true);

        if (spinIndex == -1)
        {
            // Indicates that the spins move to a new spin system
            spinIndex = spinSystem.getSystemCount();
            spinSystem.addSpinSystem(spinIndex);
            spinSystem.setScale(spinIndex, spinSystem.getScale(spinSystemHandle));
        }
        assert spinIndex >= 0 && spinIndex < spinSystem.getSystemCount();

        /*
         * Reassign the selected spin definitions to the target spin index.  Also, reassign
         * the links to the definitions being reassigned, but in the case where the links are
         * between definitions that are being reassigned, make them internal links after the
         * move.
         */
        
        List<Object> savedSpins = new LinkedList<>();
        Set<double[]> internalLinks = new HashSet<>();
        Map<Integer, Integer> handleMap = new HashMap<>(); // map old handle to new
        // Processing in ascending order makes each handleMap target index match the order of the
        // later inserts.
        Collections.sort(indexes);
        for (Integer index : indexes)
        {
            // Links to un-selected spins are replaced by external links; internal links are saved.
            for (int linkedSpin : spinSystem.getNeighbors(spinSystemHandle, index))
            {
                double linkValue = spinSystem.getLinkValue(spinSystemHandle, index, linkedSpin);
                boolean internal = indexes.contains(linkedSpin);
                if (! internal)
                {
                    spinSystem.removeLink(spinSystemHandle, index, linkedSpin);
                    int linkedProtons = spinSystem.getProtons(spinSystemHandle, linkedSpin);
                    int definitionProtons = spinSystem.getProtons(spinSystemHandle, index);
                    spinSystem.addSplit(spinSystemHandle, index, -1, linkedProtons, linkValue);
                    spinSystem.addSplit(spinSystemHandle, linkedSpin, -1, definitionProtons, linkValue);
                }
                else
                {
                    spinSystem.removeLink(spinSystemHandle, index, linkedSpin);
                    // Save the link for reassignment later
                    internalLinks.add(new double[] { index, linkedSpin, linkValue });
                }
            }

            // Worked example: if the target already has 3 definitions, the first and second saved
            // definitions map to 3 and 4.
            int targetIndex = spinSystem.getDefinitionCount(spinIndex) + savedSpins.size();
            handleMap.put(index, Integer.valueOf(targetIndex));
            Object saved = spinSystem.getSavedDefinition(spinSystemHandle, index);
            savedSpins.add(saved);
        }

        // Remove the selected definitions from the source spin.
        Collections.reverse(indexes);
        for (Integer index : indexes)
        {
            spinSystem.removeDefinition(spinSystemHandle, index);
        }

        // Now add the saved definitions to the target spin system as stored definitions.
        for (Object saved : savedSpins)
        {
            int targetIndex = spinSystem.getDefinitionCount(spinIndex);
            spinSystem.insertDefinition(spinIndex, targetIndex, saved);
        }

        // Now restore any internal (modified) links for the newly-assigned definitions.
        for (double[] links : internalLinks)
        {
            int fromIndex = (int)links[0];
            int linkedIndex = (int)links[1];
            double linkValue = links[2];
            fromIndex = handleMap.get(fromIndex).intValue();
            linkedIndex = handleMap.get(linkedIndex).intValue();
            spinSystem.setLink(spinIndex, fromIndex, linkedIndex, linkValue);
        }
    }

    
    @Override
    public UndoableEdit createEdit()
    {
        assert undoCommand != null;
        return undoCommand;
    }
}
