/*
 * Keeps the store's dirty flag in step with edits to the simulation. The constructor subscribes a
 * listener to the store's binding, and each kind of spin system change it receives calls modified.
 * dispose must be called to remove that listener, or it keeps reacting to changes.
 */
package bratenia.ccma.simulator.document;

import bratenia.ccma.model.SpinSystemAdapter;
import bratenia.ccma.model.SpinSystemListener;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;

import com.google.common.base.Preconditions;

/**
 * Binds the document to the simulation it holds: any change of the spin systems, definitions,
 * splits or couplings marks the document modified, so it is offered for saving and autosaved.
 */
public final class DocumentBinder
{
    private final SimulatorTool simulator;
    /**
     * The listener overrides only the structural change callbacks, and each one does the same
     * thing; any other adapter callback is left as the adapter defines it.
     */
    private final SpinSystemListener changeListener = new SpinSystemAdapter()
    {
        @Override
        public void onSpinSystemsChanged(final int start, final int end) { modified(); }

        @Override
        public void spinAdded(final int spinsysId, final int spinDefId) { modified(); }

        @Override
        public void spinRemoved(final int spinsysId, final int spinDefId) { modified(); }

        @Override
        public void childSystemChanged(final int spinsysId, final int spinDefId) { modified(); }

        @Override
        public void onSplitChanged(final int spinsysId, final int spinDefId, final int splitId) { modified(); }

        @Override
        public void onCouplingChanged(final int spinsysId, final int spinDefId, final int coupledSpinDefId) { modified(); }
    };

    public DocumentBinder(final SimulatorTool simulator)
    {
        this.simulator = Preconditions.checkNotNull(simulator);
        simulator.getStore().getBinding().addSpinSystemListener(changeListener);
    }

    public void dispose()
    {
        simulator.getStore().getBinding().removeSpinSystemListener(changeListener);
    }

    /**
     * Changes that arrive while no simulation is loaded are ignored. The flag is only set while it
     * is clear, so a burst of change events sets it once rather than once per event.
     */
    private void modified()
    {
        final OverlayLinesSettings store = simulator.getStore();
        if (store.getSpinSystem() != null && !store.isDirty())
            store.setDirty(true);
    }
}
