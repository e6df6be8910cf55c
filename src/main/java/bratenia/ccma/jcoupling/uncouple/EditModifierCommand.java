package bratenia.ccma.jcoupling.uncouple;

import bratenia.ccma.model.Simulation;
import bratenia.ccma.simulator.Messages;
import bratenia.ccma.simulator.SimulatorTool;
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

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

/**
 * A command to edit a selected jcoupling modifier.
 */
public final class EditModifierCommand extends ModifierCommandBase
{

    private final String                                     className               = getClass().getName();
    private final SimulatorTool                              document;
    private List                                             states                  = null;
    private final ModifierDialog.Modifier2                   targetFilter;
    private       List                                       resultStates            = null; 
    private       Set<Integer>                               protonSet               = null; // Selected splits
    private       Set<IndexPair>                             splitSet                = null; // Selected couplings

    public EditModifierCommand(SimulatorTool document)
    {
        this(document, null, null, false);
    }

    private EditModifierCommand(SimulatorTool document, List states, ModifierDialog.Modifier2 filter, boolean isUndoing )
    {
        super(false, true);
        
        Preconditions.checkNotNull(document);
        
        setUndoing(isUndoing);
        setUndoName(Messages.editJModifierUndoMenuName$);
        setRedoName(Messages.editJModifierRedoMenuName$);
        if ( states != null )
        {
            this.states = new LinkedList(states);
        }
        this.document = document;
        targetFilter = filter;
    }

    private List buildStates(SimulatorTool document)
    {
        // Set up the basic context
        OverlayLinesSettings m = document.getStore();
        Simulation sim = m.getSpinSystem();
        Preconditions.checkNotNull(sim);
        int layer = m.getSelectedSpinSystem();
        SortedSet<Integer> defSet = m.getSelectedSpinDefs();
        int def = -999;

        if ( defSet.size() == 1 )
            def = defSet.first();
        Preconditions.checkArgument(sim.isValidSelection(layer, def));

        SortedSet<Integer> splits = m.getSelectedSplits();
        SortedSet<IndexPair> pairs = m.getSelectedCouplings();
        Object selected;
        // Exactly one split or one coupling must be selected; anything else is an error rather
        // than a cancelled command.
        if ( splits.size() == 1 )
        {
            selected = splits.first();
            assert pairs.size() == 0;
        }
        else if ( pairs.size() == 1 )
        {
            selected = pairs.first();
            assert splits.size() == 0;
        }
        else
        {
            throw new IllegalStateException("one jmodifer must be selected");
        }
        
        // Set up the source
        ModifierDialog.Modifier2 fm = null;
        if ( selected instanceof Integer )
        {
            int split = (Integer)selected;
            // The current merge or coupling becomes the dialog's starting value; a coupling starts
            // with proton count -2, meaning it is unchanged.
            fm = new MergeEdit( sim.getSplitValue(layer, def, split),
                                sim.getProtons(layer, def, split) );
        }
        else
        {
            int partner = ((IndexPair)selected).other(def);
            fm = new CoupledModifier(sim.getPairValue(layer, partner, def), partner, -2);
        }
        
        // Set up the target
        ModifierDialog.Modifier2 target = targetFilter;
        
        if ( target == null )
        {
            final ModifierDialog md = ModifierDialog.newEditDialog(document, def, fm);
            try
            {
                m.begin(className);
                md.show();
            }
            finally
            {
                m.end(className);
            }
            if ( !md.isCancelled() )
                target = (ModifierDialog.Modifier2) md.getResult();
        }

        // Build the states
        List states;
        // A cancelled dialog gives an empty list, which run treats as a cancelled command.
        if ( target == null )
            states = Collections.emptyList();
        else if ( fm instanceof MergeEdit )
        {
            if ( target instanceof MergeEdit )
                states = buildValueStates(sim, layer, def, (Integer)selected, (MergeEdit)target);
            else
                states = buildSplitStates(sim, layer, def, (Integer)selected, (CoupledModifier)target);
        }
        else
        {
            if ( target instanceof MergeEdit )
                states = buildValueFromSet(sim, layer, def, (IndexPair)selected, (MergeEdit)target);
            else
                states = buildSplitFromSet(sim, layer, def, (IndexPair)selected, (CoupledModifier)target);
        }
        return states;
    }

    // called when the source is a merge and the target is a merge
    private List buildValueStates(Simulation sim, int layer, int def, int split, MergeEdit target)
    {
        assert sim.hasSplit(layer, def, split);
        
        List states = Lists.newLinkedList();
        // remove the old merge
        states.add(packPairState(layer, def, split)); 
        // add the new merge
        states.add(packFullState(layer, def, split, target.getProtons(), target.getValue()));
        
        protonSet = Sets.newHashSet(); 
        protonSet.add(split); // Should be the only value in protonSet, because only one peak or coupled spin at a time may be edited.
        
        return states;
    }

    // called when the source is a merge and the target is a coupling
    private List buildSplitStates(Simulation sim, int layer, int def, int split, CoupledModifier target)
    {
        List states = Lists.newLinkedList();
        // remove the old merge
        states.add(packPairState(layer, def, split));
        // add the new coupling
        int clear = target.getPartner(); 
        IndexPair pair = new IndexPair(def, clear);
        assert pair.isPresentIn(sim, layer);
        if ( target.getProtons() == -2 )
        {
            throw new IllegalStateException();
        }
        else if ( target.getProtons() == -1 )
        {
            double value = target.getValue();
            states.add(packSplitState(layer, pair, value));
        }
        else
        {
            int protons = target.getProtons();
            assert sim.getProtons(layer, clear, protons) == sim.getProtonCount(layer, def) : "can't merge when splitfactor and #protons differ";
            
            // Remove the partner's merge
            states.add(packPairState(layer, clear, protons));
            
            // Add the coupling with the value of the partner's merge
            double clearValue = sim.getSplitValue(layer, clear, protons);
            states.add(packSplitState(layer, pair, clearValue));
        }
        
        splitSet = Sets.newHashSet(); 
        splitSet.add(pair); // Should be the only value in splitSet, because only one peak or coupled spin at a time may be edited.
        
        return states;
    }

    // called when the source is a coupling and the target is a merge
    private List buildValueFromSet(Simulation sim, int layer, int def, IndexPair pair, MergeEdit target)
    {
        assert pair.isPresentIn(sim, layer);
        List states = Lists.newLinkedList();
        // remove the old coupling
        states.add(packEntryState(layer, pair));
        // add the new merge
        int split = sim.getNextSplitIndex(layer, def);
        states.add(packFullState(layer, def, split, target.getProtons(), target.getValue()));
        
        protonSet = Sets.newHashSet(); 
        protonSet.add(split); // Should be the only value in protonSet, because only one peak or coupled spin at a time may be edited.
        
        return states;
        
    }

    // called when the source is a coupling and the target is a coupling
    private List buildSplitFromSet(Simulation sim, int layer, int def, IndexPair pair, CoupledModifier target)
    {
        assert pair.isPresentIn(sim, layer); // Something went horribly wrong if this assertion fails!
        List states = Lists.newLinkedList();
        // remove the old coupling
        states.add(packEntryState(layer, pair));

        int clear = target.getPartner();
        int oldClear = pair.other(def);
        double value;
        // A proton count of -2 means the dialog kept the original partner, so the coupling is
        // rebuilt with the same partner and the edited value.
        if ( target.getProtons() == -2 )
        {
            // No changes were made to the start model
            value = target.getValue();
            assert clear == oldClear;
        }
        else if ( target.getProtons() == -1 )
        {
            // the new split value does not coalesce into any existing overlays
            value = target.getValue();
        }
        else
        {
            // The new split partner will be merged into the existing overlays
            int protons = target.getProtons();
            assert sim.getProtons(layer, clear, protons) == sim.getProtonCount(layer, def) : "can't merge when splitfactor and #protons differ";
            // When the new partner merges into one of its own splits, that split is removed and
            // its value becomes the coupling value.
            states.add(packPairState(layer, clear, protons));
            value = sim.getSplitValue(layer, clear, protons);
        }
        IndexPair newPair = new IndexPair(def, clear);
        assert pair.isPresentIn(sim, layer); // Something went horribly wrong if this assertion fails!
        states.add(packSplitState(layer, newPair, value));
        
        splitSet = Sets.newHashSet(); 
        splitSet.add(newPair); // Should be the only value in splitSet, because only one peak or coupled spin at a time may be edited.
        
        return states;
    }

    @Override
    public void run()
    {
        super.run();

        final OverlayLinesSettings m = document.getStore();
        try
        {
            m.begin(className);
        
            if ( states == null )
            {
                states = buildStates(document);
            }
    
            // Unlike the add command, a missing states list is never treated as null here, because
            // buildStates always returns a list.
            if ( states.isEmpty() )
            {
                setCancelled(true);
            }
            else
            {
                // Apply the states on the Fx thread and restore the selection afterwards
                FxThreads.runOnFx(new Runnable() {@Override public void run() {
                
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
        return new EditModifierCommand(document, resultStates, null, !isUndoing());
    }

    /**
     * Try to apply the new modifier and verify that doing so results in a valid simulation.
     * 
     * @param document with current simulation
     * @param modifier to apply
     * @return true if applying model modifications results in a valid simulation
     */
    public static final boolean tryApply(final SimulatorTool document, final ModifierDialog.Modifier2 modifier)
    {
        if ( document == null )
        {
            throw new IllegalArgumentException();
        }  
        
        final OverlayLinesSettings m = document.getStore();
        final Simulation sim = m.getSpinSystem();
        final int layer = m.getSelectedSpinSystem();
        boolean simIsValid = true;
       
        if ( sim != null && layer >= 0 )
        {
            final EditModifierCommand command = new EditModifierCommand(document, null, modifier, false);
            final Simulation copy = new Simulation(sim);
            final List states = command.buildStates(document);
            // tryApply expects a preset modifier, so buildStates shows no dialog and the list is
            // not empty.
            assert states.size() > 0;
            FxThreads.runOnFx(new Runnable(){
            @Override
            public void run()
            {
                 command.applyStates(copy, states);

            }});
            simIsValid = copy.isValid();
        }
        return simIsValid;
    }
    
}
