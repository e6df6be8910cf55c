/*
 * Lists the coupling partners and then the splits of the single selected spin definition in the
 * selected spin system, and keeps the list's multiple selection in step with the store's selected
 * couplings and splits in both directions. Store selection events and spin system edits rebuild or
 * reselect the list, and user selection changes are written back to the store. The updating flag
 * keeps programmatic reselection from being written back as a user choice. Cells draw each entry
 * with an icon and formatted value, a double-click runs an edit command, and DELETE fires the
 * remove action. dispose must be called to undo the listeners that the constructor attaches.
 */
package bratenia.ccma.j.spinui;

import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.jcoupling.uncouple.EditModifierCommand;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.model.Simulation;
import bratenia.ccma.model.SpinSystemAdapter;
import bratenia.ccma.model.SpinSystemListener;
import bratenia.ccma.simulator.Messages;
import bratenia.ccma.simulator.Settings;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.overlay.IndexPair;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings.ChangeType;
import bratenia.ccma.widgets.DualListView;
import bratenia.utils.events.FxThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.text.NumberFormat;
import java.util.Set;
import java.util.SortedSet;

import javafx.collections.ListChangeListener;
import javafx.scene.control.ListCell;
import javafx.scene.control.SelectionMode;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;

class SpinDefPane extends DualListView {

    private final SimulatorTool model;
    private SpinSystemListener itemsListener;
    private StateListener modelListener;
    private ListChangeListener selectionListener;
    /**
     * True while items or selection are being set from the store; the selection listener ignores
     * changes made then.
     */
    private boolean updating;

    public SpinDefPane(SimulatorTool simulator) {
        Preconditions.checkNotNull(simulator);

        model = simulator;

        getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        setCellFactory(view -> new SpinDefCell());
        setContextMenu(new JModifierContextMenu(simulator));

        // Items are filled before any listener is attached, so this first fill writes nothing back
        // to the store.
        reloadItems();
        attachListeners();
    }

    /**
     * Removes every listener and the key handler added in attachListeners, so the store no longer
     * calls into this pane.
     */
    public void dispose() {
        detachListeners();
    }

    /**
     * Items are mixed: an IndexPair for each coupling partner, followed by an Integer for each
     * split index. For example, partners {3, 5} and two splits for definition 2 give
     * [IndexPair(2,3), IndexPair(2,5), 0, 1].
     */
    private void reloadItems() {
        updating = true;
        OverlayLinesSettings settings = model.getStore();
        Simulation simulation = settings.getSpinSystem();
        int selectedSpinSystem = settings.getSelectedSpinSystem();
        Set<Integer> selectedSpinDefs = settings.getSelectedSpinDefs();
        Object[] items;

        // Without a simulation, a spin system index of at least 0 and exactly one selected spin
        // definition, the list is emptied.
        if (simulation != null && selectedSpinSystem >= 0 && selectedSpinDefs.size() == 1) {
            int selectedSpinDef = settings.getSelectedSpinDefs().first();

            assert simulation != null;
            int[] partners = simulation.getCouplingPartners(selectedSpinSystem, selectedSpinDef);
            int partnerCount = partners.length;
            int splitCount = simulation.getSplitCount(selectedSpinSystem, selectedSpinDef);
            items = new Object[partnerCount + splitCount];
            int itemIndex = 0;

            for (int partnerIndex : partners) {
                items[itemIndex++] = new IndexPair(selectedSpinDef, partnerIndex);
            }

            for (int splitIndex = 0; splitIndex < splitCount; ++splitIndex) {
                items[itemIndex++] = splitIndex;
            }

            assert itemIndex == partnerCount + splitCount;
        } else {
            items = new Object[0];
        }

        // Replacing the items discards the old selection, so reselectItems restores it from the
        // store.
        getItems().setAll(items);

        reselectItems();
        updating = false;
    }

    /**
     * Clears the selection, then selects every row whose item equals a stored split or coupling;
     * stored entries with no matching row are skipped.
     */
    private void reselectItems() {
        updating = true;
        OverlayLinesSettings settings = model.getStore();
        Set<Integer> selectedSplits = settings.getSelectedSplits();
        Set<IndexPair> selectedCouplings = settings.getSelectedCouplings();

        getSelectionModel().clearSelection();

        for (Integer split : selectedSplits) {
            for (int i = 0; i < getItems().size(); i++) {
                if (getItems().get(i).equals(split)) {
                    getSelectionModel().select(i);
                }
            }
        }

        for (IndexPair coupling : selectedCouplings) {
            for (int i = 0; i < getItems().size(); i++) {
                if (getItems().get(i).equals(coupling)) {
                    getSelectionModel().select(i);
                }
            }
        }

        updating = false;
    }

    private void attachListeners() {
        OverlayLinesSettings store = model.getStore();

        // A change of the selected spin system or spin definitions rebuilds the items; a change of
        // the selected couplings or splits only reselects, and that step is posted to the FX
        // thread.
        modelListener = type -> {
            if (type.equals(ChangeType.SELECTED_SPINDEFS) ||
                    type.equals(ChangeType.SELECTED_SPINSYS)) {
                reloadItems();
            } else if (type.equals(ChangeType.SELECTED_COUPLINGS) ||
                    type.equals(ChangeType.SELECTED_SPLITS)) {
                FxThreads.runOnFxThread(() -> reselectItems());
            }
        };

        store.addListener(modelListener, ChangeType.SELECTED_SPINSYS, ChangeType.SELECTED_SPINDEFS,
                ChangeType.SELECTED_COUPLINGS, ChangeType.SELECTED_SPLITS);

        // Any structural change to the spin system, and any change of a value it shows, rebuilds the whole list.
        itemsListener = new SpinSystemAdapter() {
            @Override
            public void spinDefAdded(int line, int j, int k) {
                reloadItems();
            }

            @Override
            public void spinDefRemoved(int resId, int y, int z) {
                reloadItems();
            }

            @Override
            public void splitAdded(int resId, int resepId, int splitId) {
                reloadItems();
            }

            @Override
            public void splitRemoved(int resId, int resepId, int splitId) {
                reloadItems();
            }

            @Override
            public void couplingAdded(int resId, int resepId, int partnerId) {
                reloadItems();
            }

            @Override
            public void couplingRemoved(int resId, int resepId, int partnerId) {
                reloadItems();
            }

            // A J value dragged or edited changes a coupling or a split, which the list shows.
            @Override
            public void couplingChanged(int resId, int resepId, int partnerId) {
                reloadItems();
            }

            @Override
            public void splitChanged(int resId, int resepId, int splitId) {
                reloadItems();
            }

            @Override
            public void spinSystemChanged(int resId, int i) {
                reloadItems();
            }
        };

        store.getBinding().addListener(itemsListener);

        // Each relevant change rebuilds both sets from the whole current selection rather than
        // from the change itself, so the store always receives complete sets. Permutations and
        // updates do not alter which items are chosen, so they are skipped.
        selectionListener = change -> {
            while (change.next()) {
                if (change.wasPermutated() || change.wasUpdated() || updating) {
                    continue;
                }

                Set<Integer> selectedSplits = Sets.newHashSet();
                Set<IndexPair> selectedCouplings = Sets.newHashSet();

                for (int i = 0; i < getItems().size(); ++i) {
                    if (getSelectionModel().isSelected(i) == false) {
                        continue;
                    }

                    Object item = getItems().get(i);

                    if (item instanceof Integer) {
                        selectedSplits.add((Integer) item);
                    } else if (item instanceof IndexPair) {
                        selectedCouplings.add((IndexPair) item);
                    } else {
                        // Only IndexPair and Integer items are ever put in the list by
                        // reloadItems.
                        throw new IllegalStateException("Bad: " + item.getClass());
                    }
                }

                // These setters may notify modelListener, which then schedules reselectItems; that
                // runs with updating set, so the echo stops there.
                store.setSelectedCouplings(selectedCouplings);
                store.setSelectedSplits(selectedSplits);
            }
        };

        getSelectionModel().getSelectedIndices().addListener(selectionListener);

        // DELETE fires the remove action directly unless it is disabled
        setOnKeyPressed(event -> {
            // The event is consumed only when the action fired, so other keys keep their normal
            // handling.
            if (event.getCode() == KeyCode.DELETE &&
                    model.getSimulatorActions().removeJModifierAction.isDisabled() == false) {
                model.getSimulatorActions().removeJModifierAction.fire();
                event.consume();
            }
        });
    }

    private void detachListeners() {
        model.getStore().removeListener(modelListener);
        model.getStore().getBinding().removeListener(itemsListener);
        getSelectionModel().getSelectedIndices().removeListener(selectionListener);
        setOnKeyPressed(null);
    }

    private class SpinDefCell extends ListCell {

        private final Image couplingIcon = IconLoader.load("/graphics/icons/simulator/24x24/jcoupling.png");
        private final Image splitIcon = IconLoader.load("/graphics/icons/simulator/24x24/jsplit.png");
        /**
         * An empty image the size of the split icon, so that blank rows keep the same graphic
         * space as filled ones.
         */
        private final Image blankIcon = new WritableImage((int) splitIcon.getWidth(),
                (int) splitIcon.getHeight());
        private final ImageView imageView = new ImageView();
        private final NumberFormat numberFormat = Settings.format.newNumberFormat();

        private SpinDefCell() {
            setPrefWidth(1.0);
            // The first click of a double-click has already selected this row, which the edit
            // command relies on through the model's selection.
            setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && event.getButton() == MouseButton.PRIMARY &&
                        getItem() != null) {
                    assert isSelected();
                    SpinDefPane.this.model.execute(
                            new EditModifierCommand(SpinDefPane.this.model));
                }
            });
        }

        @Override
        protected void updateItem(Object item, boolean empty) {
            // The label is rebuilt from the current simulation on every call, so a rebuild of the
            // items shows fresh values.
            super.updateItem(item, empty);

            OverlayLinesSettings settings = SpinDefPane.this.model.getStore();
            Simulation simulation = settings.getSpinSystem();
            SortedSet<Integer> selectedSpinDefs = settings.getSelectedSpinDefs();

            // The row is labelled only when a simulation exists and exactly one spin definition is
            // selected. Other rows are shown blank.
            if (item != null && !empty && simulation != null && selectedSpinDefs.size() == 1) {
                // These defaults stay when the split index no longer exists or the coupling is
                // invalid for the spin system.
                String name = "*error*";
                Image icon = null;
                int selectedSpinSystem = settings.getSelectedSpinSystem();
                int selectedSpinDef = selectedSpinDefs.first();

                if (item instanceof Integer) {
                    int splitIndex = (Integer) item;

                    if (simulation.hasSplit(selectedSpinSystem, selectedSpinDef,
                            splitIndex)) {
                        int patternCount = simulation.getSplitFactor(selectedSpinSystem, selectedSpinDef,
                                splitIndex);
                        double splitValue = simulation.getSplitValue(selectedSpinSystem, selectedSpinDef,
                                splitIndex);
                        name = Messages.printf(Messages.spindDefPaneSplitText$,
                                patternCount, numberFormat.format(splitValue));
                        icon = splitIcon;
                    }
                } else if (item instanceof IndexPair) {
                    IndexPair coupling = (IndexPair) item;

                    if (coupling.isValid(simulation, selectedSpinSystem)) {
                        // The index from getPartner is used both for the spin count and for
                        // looking up the coupling value with the selected definition.
                        int selectedCorrelatedSpinDef = coupling.getPartner(selectedSpinDef);
                        int patternCount = simulation.getSpinCount(selectedSpinSystem,
                                selectedCorrelatedSpinDef);
                        double couplingValue = simulation.getCouplingValue(selectedSpinSystem, selectedSpinDef,
                                selectedCorrelatedSpinDef);

                        name = Messages.printf(Messages.spindDefPaneCouplingText$,
                                selectedCorrelatedSpinDef, patternCount, numberFormat.format(couplingValue));
                        icon = couplingIcon;
                    }
                }

                setText(name);
                // The gap between icon and text follows the UI scale.
                setGraphicTextGap(UiScale.scale(1.0));
                setGraphic(imageView);
                imageView.setImage(icon);
            } else {
                setText("");
                imageView.setImage(blankIcon);
                setGraphic(imageView);
            }
        }
    }
}
