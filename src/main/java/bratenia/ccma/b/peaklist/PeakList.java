/*
 * Shows the compound's clusters as a list of Integer cluster indices ordered by a
 * ClusterComparator, and keeps the list's selection in step with the customizer's cluster and peak
 * selection in both directions. User selection changes flow through indicesListener into
 * customizer.setSelection. Customizer and peak data events rebuild, re-sort or reselect the items
 * here. Programmatic updates set updatingSelection around their work, so indicesListener ignores
 * the selection events they cause instead of writing them back. Cells show each visible cluster's
 * center, and clicks can start a calibration task or apply a cluster command.
 */
package bratenia.ccma.b.peaklist;

import bratenia.ccma.graph.view.GraphState.GraphProperty;
import bratenia.ccma.compound.ClusteredCompound;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.event.CompoundListener;
import bratenia.ccma.core.data.compound.event.PeakDataAdapter;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.PeakContextMenu;
import bratenia.ccma.b.commands.peaks.CalibrationTask;
import bratenia.ccma.customizer.commands.peak.select.ClusterApplier;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer.ChangeType;
import bratenia.ccma.customizer.overlay.OverlayRenderer;
import bratenia.utils.events.CoalescingTask;
import bratenia.utils.events.FxThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.collections.ListChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseButton;
import javafx.util.Callback;

final class PeakList extends ClusterListView {
    private final MainWindow viewModel;
    /**
     * Null whenever there is no compound; updateSortedItem does nothing while it is null.
     */
    private ClusterComparator itemComparator = null;
    /**
     * True while this class changes its own items or selection; indicesListener skips every change
     * seen while it is set.
     */
    private boolean      updatingSelection = false;

    private StateListener compoundListener;
    private CompoundListener peakListener;
    /**
     * Declared raw, so the change elements in the lambda below are untyped.
     */
    private ListChangeListener indicesListener;

    public PeakList(MainWindow viewModel) {
        Preconditions.checkNotNull(viewModel);

        this.viewModel = viewModel;

        Callback<ListView<Integer>, ListCell<Integer>> cellFactory = v -> {
            return new PeakCell();
        };
        setCellFactory(cellFactory);

        // Passing true makes the menu include the transform window submenu.
        setContextMenu(new PeakContextMenu(this.viewModel, true));

        Compound compound = this.viewModel.getCustomizer().getCompound();
        // Built from the current compound before refreshItems so the first fill is already sorted.
        this.itemComparator = (compound == null) ? null : new ClusterComparator(compound);
        attachListeners();
        refreshItems();
    }

    /**
     * Remove all references to the peak data, mostly for memory management
     */
    public final void detach() {
        setContextMenu(null);
        detachListeners();
    }

    /**
     * Add the listeners that keep this list and the customizer selection in sync
     */
    private void attachListeners() {
        final OverlayLinesCustomizer customizer = this.viewModel
                .getCustomizer();
        final OverlayRenderer renderer = customizer.getOverlay();
        this.indicesListener = change -> {
            while (change.next()) {
                // Reordering and item updates leave the set of selected clusters unchanged, and
                // changes made while updatingSelection is set come from this class, so none of
                // these are written back.
                if (change.wasPermutated() || change.wasUpdated() || this.updatingSelection) {
                    continue;
                }

                Compound compound = customizer.getCompound();
                if (compound == null) {
                    // With no compound, the customizer selection is cleared by passing null sets.
                    customizer.setSelection((Set<Integer>)null, (Set<ClusterIndex>)null);
                    continue;
                }

                if (getSelectionModel().getSelectedIndices().size() == 1)
                {
                    getSelectionModel().getSelectedIndices().toString();
                }

                // Peaks are recomputed from the customizer's current peaks: those in deselected
                // clusters are dropped and every peak of a newly selected cluster is added. For
                // example, with cluster 1 selected and peaks (1,0),(1,2), selecting cluster 3,
                // which has two peaks, gives clusters {1,3} and peaks (1,0),(1,2),(3,0),(3,1).
                Set<Integer> newClusters = new HashSet<>(
                        getSelectionModel().getSelectedItems());
                Set<ClusterIndex> newPeaks = customizer.getSelectedPeaks();
                Set<ClusterIndex> currentPeaks = new HashSet<>(newPeaks);
                // Clusters that were newly added to the selection
                Set<Integer> addedClusters = Sets.difference(newClusters,
                        customizer.getSelectedClusters());
                // Remove all the peaks from removed clusters.
                for (ClusterIndex peak : newPeaks) {
                    Integer cluster = peak.getCluster();
                    if (!newClusters.contains(cluster)) {
                        boolean removed = currentPeaks.remove(peak);
                        assert removed;
                    }
                }

                // add all the peaks in the cluster
                for (Integer cluster : addedClusters) {
                    // The compound must be a ClusteredCompound here, otherwise the cast throws.
                    ClusteredCompound clustcompound = (ClusteredCompound) compound;

                    int peakCount = clustcompound.getPeakCount(cluster);

                    for (int i = 0; i < peakCount; i++) {
                        currentPeaks.add(new ClusterIndex(cluster, i));
                    }
                }

                // Called once for each sub-change that the change object reports.
                customizer.setSelection(newClusters, currentPeaks);
            }
        };
        getSelectionModel().getSelectedIndices().addListener(
                this.indicesListener);
        // A compound change rebuilds the comparator and the items, a spectrum change re-sorts all
        // items, and a cluster selection change made elsewhere is mirrored into this list.
        this.compoundListener = newValue -> {
            if (OverlayLinesCustomizer.ChangeType.COMPOUND.equals(newValue)) {
                Compound compound = customizer.getCompound();
                itemComparator = (compound == null) ? null : new ClusterComparator(compound);
                refreshItems();
            } else if (GraphProperty.SPECTRUM.equals(newValue)) {
                updateSortedItem(-1);
            }
            else if (ChangeType.SELECTED_CLUSTERS_CS.equals(newValue))
            {
                // The mirror runs later through FxThreads, with the guard flag set so the
                // selection changes it makes are not sent back to the customizer.
                FxThreads.runLater(() -> {
                    this.updatingSelection = true;
                    syncSelection();
                    this.updatingSelection = false;
               });
                
               
            } 
        };
        customizer.addListener(this.compoundListener, ChangeType.COMPOUND,
                GraphProperty.SPECTRUM, ChangeType.SELECTED_CLUSTERS_CS);

        // Full re-sort after peaks are added; it is scheduled rather than run inside the callback.
        final CoalescingTask refreshTask = new CoalescingTask() {
            @Override
            public void run() {
                updateSortedItem(-1);
            }
        };

        this.peakListener = new PeakDataAdapter() {
            @Override
            public void peaksAdded(int start, int end) {
                refreshTask.schedule();
            }

            @Override
            public void clustersChanged(int count, boolean automatic) {
                // The clusters changed, so rebuild the items and the selection
                updatingSelection = true;
                // Items and selection are rebuilt under the guard, so selection events caused by
                // replacing the items are not written back to the customizer.
                refreshItems();
                syncSelection();
                updatingSelection = false;
            }
            
            @Override
            public void peakChanged(int cluster, int offset, boolean auto) {
                // Only the changed cluster is re-placed if its sorted position is unchanged;
                // otherwise the whole list is re-sorted.
                updateSortedItem(cluster);
            }
        };
        renderer.addCompoundListener(false, this.peakListener);
    }

    /**
     * Un-wire all listeners that have been created
     */
    private void detachListeners() {
        OverlayLinesCustomizer customizer = this.viewModel
                .getCustomizer();
        final OverlayRenderer renderer = customizer.getOverlay();

        // Remove custom listeners
        getSelectionModel().getSelectedIndices().removeListener(
                this.indicesListener);
        customizer.removeListener(this.compoundListener);
        renderer.removeCompoundListener(this.peakListener);
    }

    /**
     * Clear and repopulate the cluster list
     */
    private void refreshItems() {
        // Items are the indices 0 to count minus 1, ordered by the comparator; for example, three
        // clusters give 0, 1, 2 before sorting.
        List<Integer> items = Lists.newLinkedList();
        Compound compound = this.viewModel
                .getCustomizer().getCompound();

        if (compound != null) {
            int clusters = compound.getClusterCount();
            for (int i = 0; i < clusters; i++) {
                items.add(i);
            }

            Collections.sort(items, this.itemComparator);
            getItems().setAll(items);
        } else {
            getItems().clear();
        }
    }

    /**
     * Repopulate the item at the position located for cluster
     * @param cluster the original cluster number or -1 to repopulate all items
     */
    private void updateSortedItem(int cluster) {
        // A cluster of -1, or any negative value, re-sorts the whole list.
        if (this.itemComparator == null) {

            return;
        }

        // The items are set one by one below, and each change would otherwise reach
        // indicesListener.
        this.updatingSelection = true;
        // find the original item position
        List<Integer> sorted = new ArrayList<>(getItems());
        sorted.sort(this.itemComparator);

        boolean repopulate = true;
        if (cluster >= 0) {
            // check to be sure the selected compound matches the one we have
            // created, then update the item
            int newIndex = Collections.binarySearch(sorted, cluster,
                    this.itemComparator);
            int oldIndex = Collections.binarySearch(getItems(), cluster,
                    this.itemComparator);
            if (newIndex >= 0  && newIndex == oldIndex) {
                getItems().set(newIndex, cluster);
                repopulate = false;
            }
        }

        // If everything is not kosher, just repopulate everything
        if (repopulate) {
            // The copy holds the same elements as the items, so overwriting slot by slot keeps the
            // list size.
            for (int i = 0; i < sorted.size(); i++) {
                getItems().set(i, sorted.get(i));
            }
        }

        // After a reorder, selected indices may point at different clusters, so the selection is
        // re-derived from the customizer.
        syncSelection();
        this.updatingSelection = false;
    }

    /**
     * Re-synchronize this list selection with the customizer
     */
    private void syncSelection() {
        Compound compound = this.viewModel
                .getCustomizer().getCompound();
        Set<Integer> newIndices = this.viewModel
                .getCustomizer().getSelectedClusters();
        Set<Integer> oldIndices = new HashSet<>(getSelectionModel()
                .getSelectedItems());

        // By contents, toDeselect holds clusters selected in the customizer but not in the list,
        // and these are selected below. toSelect holds clusters selected in the list but not in
        // the customizer, and these are cleared. For example, customizer {2,5} and list {2,7}
        // clear 7 and select 5.
        Set<Integer> toDeselect = Sets.difference(newIndices, oldIndices);
        Set<Integer> toSelect = Sets.difference(oldIndices, newIndices);

        for (Integer index : toSelect) {
            int position;

            // Visible clusters are located by binary search with the comparator; hidden ones by a
            // linear indexOf.
            if (compound != null && compound.isClusterVisible(index)) {
                position = Collections.binarySearch(getItems(), index,
                        this.itemComparator);
            } else {
                position = getItems().indexOf(index);
            }
            getSelectionModel().clearSelection(position);
        }

        List<Integer> adj = new ArrayList<>();
        for (Integer index : toDeselect) {
            if (compound != null && compound.isClusterVisible(index)) {
                adj.add(Collections.binarySearch(getItems(), index,
                        this.itemComparator));
            } else {
                adj.add(getItems().indexOf(index));
            }
        }

        // With nothing to select, the method returns without scrolling, even if some entries were
        // cleared.
        if (adj.isEmpty()) {
            return;
        }

        // selectIndices takes the first index apart from the rest, and the list then scrolls to
        // that first index.
        int first = adj.remove(0);
        int[] remaining = new int[adj.size()];
        for (int i = 0; i < remaining.length; i++) {
            remaining[i] = adj.get(i);
        }

        getSelectionModel().selectIndices(first, remaining);
        scrollTo(first);
    }

    /**
     * Cell showing the center of a cluster, or nothing if the cluster is hidden
     */
    private class PeakCell extends ListCell {
        /**
         * Extends the raw ListCell, so the item arrives as Object and is cast to Integer.
         */
        private PeakCell() {
            setAlignment(Pos.CENTER);
            setOnMouseClicked(event -> {

                OverlayLinesCustomizer customizer = PeakList.this.viewModel.getCustomizer();
                Set<Integer> clusterList = customizer.getSelectedClusters();

                // Clicks on empty cells are ignored. A primary double click starts a
                // CalibrationTask, and a plain primary click with no modifier on a cluster already
                // selected in the customizer runs a ClusterApplier for it.
                if (getItem() == null) {
                    // Clicking an empty cell will not do anything
                    return;
                } else if (event.getClickCount() == 2 && event.getButton() == MouseButton.PRIMARY) {
                    PeakList.this.viewModel.runTask(new CalibrationTask(PeakList.this.viewModel));
                } else if (event.getButton() == MouseButton.PRIMARY &&
                    !event.isAltDown() && !event.isControlDown() && !event.isShiftDown() &&
                        clusterList.contains(getItem())) 
                {
                    PeakList.this.viewModel.runCommand(new ClusterApplier(PeakList.this.viewModel, (Integer) getItem()));                   
                }
            });
        }

        protected void updateCell(Integer item, boolean empty) {
            super.updateItem(item, empty);

            Compound compound = PeakList.this.viewModel.getCustomizer().getCompound();

            // Hidden clusters, empty cells and a missing compound all show blank text.
            if (item == null || empty || compound == null || !compound.isClusterVisible(item)) {
                setText("");
            } else {
                double center = compound.getClusterCenter(item);
                setText(ClusterListView.CENTER_FORMAT.format(center));
            }
        }

        @Override
        protected void updateItem(Object item, boolean empty) {
            updateCell((Integer) item, empty);
        }
    }
}
