/*
 * Lists the spin definition indices of the store's selected spin system, with multiple selection,
 * and keeps the list's selection and the store's selected definitions in step both ways. Store
 * changes to the simulation, the selected system or the selected definitions, as well as spin
 * additions, removals and system range changes, rebuild the rows through update. A change inside a
 * spin system only refreshes the cells. Row selection changes are written back to the store
 * through selectionListener, and the shared updating flag stops each direction from answering the
 * other. dispose removes all three listeners.
 */
package bratenia.ccma.j.spinsystem;

import bratenia.ccma.markup.UiScale;
import bratenia.ccma.model.Simulation;
import bratenia.ccma.model.SpinSystemAdapter;
import bratenia.ccma.model.SpinSystemListener;
import bratenia.ccma.core.model.events.PropertyListener;
import bratenia.ccma.simulator.Messages;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings.ChangeType;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import javafx.collections.ListChangeListener;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;

/**
 * The spin definitions of the selected spin system; selecting rows here selects the definitions in
 * the store, and the store's selection is shown here.
 */
public final class SpinSystemList extends ListView<Integer>
{
    private final SimulatorTool controller;
    private final PropertyListener storeListener;
    private final SpinSystemListener spinSystemListener;
    private final ListChangeListener<Integer> selectionListener;
    /** Set while the rows are filled from the store or the store from the rows, so neither echoes back. */
    private boolean updating;

    public SpinSystemList(final SimulatorTool controller)
    {
        Preconditions.checkNotNull(controller);
        this.controller = controller;
        getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        setPrefWidth(UiScale.scale(14.0));
        setPrefHeight(UiScale.scale(8.0));
        setCellFactory(list -> new SpinDefCell());

        final OverlayLinesSettings settings = controller.getStore();
        // Every registered change type rebuilds the rows; the event argument is not used.
        storeListener = what -> update();
        settings.addListener(storeListener, ChangeType.SIMULATION, ChangeType.SELECTED_SPINSYS, ChangeType.SELECTED_SPINDEFS);
        spinSystemListener = new SpinSystemAdapter()
        {
            @Override
            public void onSpinSystemsChanged(final int start, final int end) { update(); }

            @Override
            public void spinAdded(final int spinsysId, final int spinDefId) { update(); }

            @Override
            public void spinRemoved(final int spinsysId, final int spinDefId) { update(); }

            // A changed definition keeps the same rows, so only the cell texts are redrawn.
            @Override
            public void spinSystemChanged(final int spinsysId, final int spinDefId) { refresh(); }
        };
        settings.getBinding().addListener(spinSystemListener);
        selectionListener = change -> {
            // Nothing is pushed to the store while no system is selected (index below 0).
            if (!updating && settings.getSelectedSpinSystem() >= 0)
            {
                // The store applies the selection at once and tells this list, which already shows
                // it (and may not change its selection inside this event), so that echo is skipped.
                updating = true;
                try
                {
                    // The selection is copied into a sorted set, so the store gets the indices in
                    // ascending order with no duplicates.
                    settings.setSelectedSpinDefs(Sets.newTreeSet(getSelectionModel().getSelectedItems()));
                }
                finally
                {
                    updating = false;
                }
            }
        };
        getSelectionModel().getSelectedItems().addListener(selectionListener);
        update();
    }

    public void dispose()
    {
        getSelectionModel().getSelectedItems().removeListener(selectionListener);
        controller.getStore().removeListener(storeListener);
        controller.getStore().getBinding().removeListener(spinSystemListener);
    }

    /** Fills the rows with the definitions of the selected system and selects those the store has selected. */
    private void update()
    {
        // A store event caused by selectionListener's own write lands here and is skipped, because
        // the list already shows that selection.
        if (updating)
            return;
        final OverlayLinesSettings settings = controller.getStore();
        final Simulation simulation = settings.getSpinSystem();
        final int system = settings.getSelectedSpinSystem();
        final List<Integer> rows = new ArrayList<>();
        // Rows are the indices 0 to count-1; for example, a system with three definitions gives
        // rows 0, 1 and 2. No simulation or an unknown system gives no rows.
        if (simulation != null && simulation.hasSpinSystem(system))
            for (int sd = 0; sd < simulation.getSpinDefCount(system); sd++)
                rows.add(sd);
        // The flag covers setAll, clearSelection and select, because each can fire
        // selectionListener, which would otherwise push a partial selection back to the store.
        updating = true;
        try
        {
            getItems().setAll(rows);
            getSelectionModel().clearSelection();
            // Selected definitions that are not among the rows are skipped, so a stale index from
            // the store is not selected.
            for (final Object sd : (SortedSet) settings.getSelectedSpinDefs())
                if (rows.contains(sd))
                    getSelectionModel().select((Integer) sd);
        }
        finally
        {
            updating = false;
        }
    }

    /** A definition: its index, protons and centre. */
    private final class SpinDefCell extends ListCell<Integer>
    {
        @Override
        protected void updateItem(final Integer item, final boolean empty)
        {
            super.updateItem(item, empty);
            final OverlayLinesSettings settings = controller.getStore();
            final Simulation simulation = settings.getSpinSystem();
            final int system = settings.getSelectedSpinSystem();
            // The cell reads the store's current system when it draws, so the item is checked
            // against that system before its text is built.
            if (empty || item == null || simulation == null || !simulation.hasSpinDef(system, item))
                setText(null);
            else
                setText(Messages.printf(Messages.spinSystemListItemText$, item, simulation.getNumProtons(system, item),
                        String.format("%.3f", simulation.getCenterPpm(system, item))));
        }
    }
}
