/*
 * Adds a j-coupling modifier to the selected spin definition as an undoable task. run() builds a
 * list of packed state records, either from a modifier passed in or from the result of an add
 * dialog. It then applies them on the FX thread through the base class's applyStates, which
 * returns the inverse records in reverse order. createInverse wraps those records in a new
 * command, so undo and redo replay records instead of showing the dialog again. canApply tries the
 * same records on a copy of the simulation to test validity.
 */
package bratenia.ccma.jcoupling.uncouple;

import bratenia.ccma.model.Simulation;
import bratenia.ccma.simulator.Messages;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.actions.edit.ModifierUndoAction;
import bratenia.ccma.modifier.dialog.CoupledModifier;
import bratenia.ccma.modifier.dialog.MergeEdit;
import bratenia.ccma.modifier.dialog.ModifierDialog;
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

/**
 * A command to add a jcoupling modifier.
 */
public final class AddModifierCommand extends ModifierCommandBase
{
    
    private final String                                     className               = getClass().getName();
    private final SimulatorTool                              document;
    /**
     * Packed records to apply; null until the first run builds them, or given by the private
     * constructor when replaying.
     */
    private       List                                       states                  = null;
    /**
     * Modifier to add without showing the dialog; null means the user is asked.
     */
    private final ModifierDialog.Modifier2                   targetFilter;
    /**
     * Inverse records from the last apply, handed to createInverse.
     */
    private       List                                       resultStates            = null;
    /**
     * Split index to select after applying; set only when a MergeEdit is added.
     */
    private       Set<Integer>                               protonSet               = null;
    /**
     * Pair to select after applying; set only when a CoupledModifier is added.
     */
    private       Set<IndexPair>                             splitSet                = null;
    
    
    public AddModifierCommand(SimulatorTool document)
    {
        this(document, null, null, false);
    }

    /**
     * The given list is copied into a new LinkedList, so later changes to the caller's list do not
     * reach this command.
     */
    private AddModifierCommand(SimulatorTool document, List states, ModifierDialog.Modifier2 filter, boolean isUndoing)
    {
        // Not bound to the FX thread and undoable; the actual model change is pushed to the FX
        // thread inside run().
        super(false, true);
        Preconditions.checkNotNull(document);
        setUndoing(isUndoing);
        setUndoName(Messages.addJModifierUndoMenuName$);
        setRedoName(Messages.addJModifierRedoMenuName$);
        if ( states != null )
        {
            this.states = new LinkedList(states);
        }
        this.document = document;
        this.targetFilter = filter;
    }

    private List buildStates(final SimulatorTool document)
    {
        // Set up the basic context
        OverlayLinesSettings m = document.getStore();
        Simulation sim = m.getSpinSystem();
        if ( sim == null )
            throw new IllegalStateException();
        int layer = m.getSelectedSpinSystem();
        SortedSet<Integer> defSet = m.getSelectedSpinDefs();
        // Stays -999 unless exactly one spin definition is selected, and isValidSelection is left
        // to judge it.
        int def = -999;

        if ( defSet.size() == 1 )
            def = defSet.first();
        if ( !sim.isValidSelection(layer, def) )
            throw new IllegalStateException();

        // Set up the target
        ModifierDialog.Modifier2 target = targetFilter;
        
        if ( target == null )
        {
            final ModifierDialog md = ModifierDialog.newAddDialog(document, def);
            try
            {
                // The store is bracketed with begin and end around the modal dialog, and end runs
                // even if showing the dialog throws.
                m.begin(className);
                md.show();
            }
            finally
            {
                m.end(className);
            }
            // A cancelled dialog leaves target null, which yields an empty list and makes run()
            // mark the command cancelled.
            if ( !md.isCancelled() )
                target = (ModifierDialog.Modifier2) md.getResult();
        }

        List states = Lists.newLinkedList();
        
        if ( target != null )
        {
            // Build the states
            if ( target instanceof CoupledModifier )
            {
                CoupledModifier cm = (CoupledModifier)target;
                int clear = cm.getPartner();
                IndexPair pair = new IndexPair(def, clear);
                assert pair.isPresentIn(sim, layer);
                // getProtons() picks the case: -2 is rejected, -1 adds the coupling with the
                // modifier's own value, and any other number names a merge of the partner that is
                // removed and whose value the new coupling takes.
                if ( cm.getProtons() == -2 )
                {
                    throw new IllegalStateException();
                }
                else if ( cm.getProtons() == -1 )
                {
                    double value = cm.getValue();
                    states.add(packSplitState(layer, pair, value));
                }
                else
                {
                    int protons = cm.getProtons();
                    assert sim.getProtons(layer, clear, protons) == sim.getProtonCount(layer, def) : "can't merge when splitfactor and #protons differ";
                    // The removal record comes before the coupling record, so applyStates removes
                    // the partner's merge first; clearValue is read from sim now, before any
                    // record runs.
                    states.add(packPairState(layer, clear, protons));
                    double clearValue = sim.getSplitValue(layer, clear, protons);
                    states.add(packSplitState(layer, pair, clearValue));
                }
                
                splitSet = Sets.newHashSet();
                splitSet.add(pair); // Should be the only split pair that's selected.
                
            }
            else if ( target instanceof MergeEdit )
            {
                MergeEdit me = (MergeEdit)target;
               
                // The new merge is placed at the index getNextSplitIndex returns, and that same
                // index is selected once the records are applied.
                int split = sim.getNextSplitIndex(layer, def);
                states.add(packFullState(layer, def, split, me.getProtons(), me.getValue()));
                
                protonSet = Sets.newHashSet();
                protonSet.add(split); // Should be the only split value that's selected.
            }
        }
        return states;
    }

    @Override
    public void run()
    {
        super.run();
        
        final OverlayLinesSettings m = document.getStore();
        
        try
        {
            // The whole command runs between begin and end on the store, with end in finally so an
            // exception from canApply or buildStates still closes it.
            m.begin(className);
        
            // states is null only on a first run; a command made by createInverse already carries
            // its records.
            if ( states == null )
            {
                final ModifierDialog.Modifier2 featureModifier = new MergeEdit(10.0, 1);
                // A trial MergeEdit is tested first; when canApply reports false, a
                // ModifierUndoAction is pushed onto the undo stack, no states are built, and the
                // command ends cancelled.
                boolean canApply = canApply(document, featureModifier);
                if (!canApply)
                {
                    final ModifierUndoAction undoAction = new ModifierUndoAction(document);
                    document.getUndoStack().push(undoAction);
                }
                else
                {
                    states = buildStates(document);
                }
            }
    
            // Null or empty states means nothing to do, so applyStates, which rejects an empty
            // list, is never called.
            if ( states == null || states.isEmpty() )
            {
                setCancelled(true);
            }
            else
            {
                // Apply the states on the Fx thread and restore the selection afterwards
                FxThreads.runOnFx(new Runnable() {@Override public void run() {
                
                    // Both selections are cleared before the records run and then set to the sets
                    // recorded by buildStates; on a replay those sets were never built, so the
                    // selections stay null.
                    m.setSelectedCouplings(null);
                    m.setSelectedSplits((Set<Integer>)null);
    
                    Simulation sim = m.getSpinSystem();
                    assert sim != null;
                    resultStates = applyStates(sim, states);
                    m.setModified(true);
                    m.setSelectedCouplings( splitSet );
                    m.setSelectedSplits( protonSet );
                    
                }});
            }
        }
        finally
        {
            m.end(className);
        }
    }

    @Override
    public UndoableEdit createInverse()
    {
        // The inverse gets no filter and flips the undoing flag; because its states are non-null,
        // its run() replays them without a dialog.
        return new AddModifierCommand(document, resultStates, null, !isUndoing());
    }

    /**
     * Determines whether the given modifier can be applied to the current model.
     * <p>
     * This does an add command on a copy of the current model and checks whether the copy is valid.
     * 
     * @param document where the add command would be applied
     * @param featureModifier a modifier to add
     * @return true if the command can be applied
     */
    public static final boolean canApply(final SimulatorTool document, final ModifierDialog.Modifier2 featureModifier)
    {
        if ( document == null )
        {
            throw new IllegalArgumentException();
        }
        final OverlayLinesSettings m = document.getStore();
        final Simulation sim = m.getSpinSystem();
        final int layer = m.getSelectedSpinSystem();
        boolean simIsValid = true;
                
        // With no simulation or no selected layer nothing is tested and true is returned.
        if ( sim != null && layer >= 0 )
        {
            // A separate command with the given modifier as filter builds records without opening
            // a dialog; they are applied to a Simulation constructed from sim, and that object's
            // isValid() is the answer.
            final AddModifierCommand command = new AddModifierCommand(document, null, featureModifier, false);
            final Simulation copy = new Simulation(sim);
            final List states = command.buildStates(document);
            FxThreads.runOnFx(new Runnable() { @Override public void run() {
                command.applyStates(copy, states);
            }});
           
            simIsValid = copy.isValid();
        }
        return simIsValid;
    }
    
}
