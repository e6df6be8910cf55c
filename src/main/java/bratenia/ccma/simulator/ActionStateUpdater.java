package bratenia.ccma.simulator;

import bratenia.ccma.common.gui.overlay.StateUpdaterBase;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.graph.control.ChangeSource;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.ccma.simulator.overlay.SpinsysListener;

/**
 * Updates action state when spin system or spin defintions selection state change. Actions are enabled/disabled based
 * on current selection state, see {@link #updateState(boolean)} for details.
 */
final class ActionStateUpdater extends StateUpdaterBase
{
    /** The listener used to notify us of selection changes */
    private StateListener selectionListener;

    /** Listener used to notify us of spin system state changes */
    private SpinsysListener stateListener;

    /**
     * Creates a new action state updater linked to the spin system overlay line of the specified simulator.
     * @param simulator simulator tool
     */
    public ActionStateUpdater(SimulatorTool simulator)
    {
        // The source must be an OverlayLinesSettings, because installListeners casts it.
        super(simulator);
        installListeners();
    }

    /** Disposes all the property binding stuff we created on our actions. */
    @Override
    public void dispose()
    {
        removeListeners();
        super.dispose();
    }

    /**
     * Installs listeners used to updater actions states when selection state changes.
     */
    private void installListeners()
    {
        // Register for selection changes
        OverlayLinesSettings store = (OverlayLinesSettings)getSource();

        // Notify us of simulation changes
        selectionListener = state -> updateState(false);
        // Selection, spin-definition and whole-simulation changes all trigger the same non-forced
        // update.
        store.addListener(selectionListener,
                          OverlayLinesSettings.ChangeType.SELECTED_SPINSYS,        // selection
                          OverlayLinesSettings.ChangeType.SELECTED_SPINDEFS,
                          OverlayLinesSettings.ChangeType.SELECTED_COUPLINGS,      // J-modifiers
                          OverlayLinesSettings.ChangeType.SELECTED_SPLITS,
                          OverlayLinesSettings.ChangeType.ADDING_MODE_SS,          // adding mode
                          ChangeSource.UpdateCause.USER_INPUT,                     // end of an update (import)
                          OverlayLinesSettings.ChangeType.SIMULATION);             // loading/closing

        // Register for spin system changes
        stateListener = new SpinsysListener()
        {
            @Override
            public void spinSystemChanged(int index)
            {
                // The changed index is ignored, and any spin system change refreshes every action.
                updateState(false);
            }

            @Override
            public void spinDefsChanged()
            {
                updateState(false);
            }
        };
        // Structural changes come through the line cache, which is a separate listener list from
        // the store's change types.
        store.getLineCache().addListener(stateListener);
    }

    /**
     * Removes listeners installed by the {@link #installListeners()} method.
     */
    private void removeListeners()
    {
        // Stop listening for selection changes
        OverlayLinesSettings store = (OverlayLinesSettings)getSource();
        // Both listeners are removed from the same store they were added to, so getSource must not
        // change between install and removal.
        store.removeListener(selectionListener);

        // Stop listening for spin system changes
        store.getLineCache().removeListener(stateListener);
    }
}
