/*
 * Shows one row per peak of the clusters selected in the window's customizer, sorted by
 * comparator, and keeps the list's selection and the customizer's selected peaks in step in both
 * directions. The customizer's state events rebuild, re-sort or re-sync the rows. Peak events from
 * the overlay renderer re-sort or rebuild them. List selection changes are pushed back as a set of
 * ClusterIndex values. The updatingSelection flag marks stretches where the list changes its own
 * items or selection, so those changes are not echoed back to the customizer. The constructor
 * registers the listeners and detach removes them.
 */
package bratenia.ccma.b.peaklist;

import bratenia.ccma.compound.ClusteredCompound;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.event.CompoundListener;
import bratenia.ccma.core.data.compound.event.PeakDataAdapter;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.PeakContextMenu;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.customizer.overlay.OverlayRenderer;
import bratenia.ccma.b.commands.peaks.CalibrationTask;
import bratenia.utils.events.CoalescingTask;
import bratenia.utils.events.FxThreads;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import javafx.collections.ListChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.ListCell;
import javafx.scene.input.MouseButton;

/**
 * Peak list for cluster peaks.
 *
 */
final class ClusterPeakList extends AbstractPeakList {
   private final MainWindow window;
   /**
    * Orders the rows and is also passed to every binary search over them, so the items must stay
    * sorted by it; null while the customizer has no compound.
    */
   private LibraryListener comparator = null;

   /**
    * True while refresh, sortItems or syncSelection change the list themselves; the selection
    * listener ignores changes made during that time.
    */
   private boolean updatingSelection = false;

   /**
    * The three listener fields keep the registered instances so removeListeners can unregister
    * exactly those.
    */
   private StateListener viewListener;
   private CompoundListener peakListener;
   private ListChangeListener selectionListener;

   /**
    * Creates a new ClusterPeakList
    *
    * @param window the main window containing this panel
    */
   public ClusterPeakList(MainWindow window) {
      if (window == null) {
         throw new NullPointerException();
      }

      this.window = window;

      setCellFactory(view -> new PeakCell());

      setContextMenu(new PeakContextMenu(this.window, false));

      Compound compound = window.getCustomizer().getCompound();
      // Set here as well as in the COMPOUND listener so the first refresh already sorts with a
      // comparator for the current compound.
      comparator = (compound == null) ? null : new LibraryListener(compound);

      addListeners();

      refresh();
   }

   /**
    * Undoes the constructor's registrations; until it is called, the customizer and renderer keep
    * notifying this list.
    */
   public final void detach() {
      setContextMenu(null);

      removeListeners();
   }

   private void addListeners() {
      OverlayLinesCustomizer customizer = window.getCustomizer();

      selectionListener = change -> {
         while (change.next()) {
            // Reorderings and item updates do not change which peaks are selected, and changes
            // made while updatingSelection is set already reflect the customizer's state.
            if (change.wasPermutated() || change.wasUpdated() || updatingSelection) {
               continue;
            }

            // With no compound, the customizer's cluster and peak selections are both cleared.
            if (customizer.getCompound() == null) {
               customizer.setSelection((Set<Integer>) null, (Set<ClusterIndex>) null);
               continue;
            }

            if (getSelectionModel().getSelectedIndices().size() == 1) {
               getSelectionModel().getSelectedIndices().toString();
            }

            // Sends the whole current list selection rather than the delta, so the customizer's
            // set matches the list after every change.
            customizer.setSelectedPeaks(new HashSet<>(getSelectionModel().getSelectedItems()));
         }
      };
      getSelectionModel().getSelectedIndices().addListener(selectionListener);

      // Selected clusters change the rows, a new compound also needs a new comparator, a spectrum
      // change only re-sorts, and a peak selection change re-syncs on the FX thread.
      viewListener = changeType -> {
         if (OverlayLinesCustomizer.ChangeType.SELECTED_CLUSTERS_CS.equals(changeType)) {
            refresh();
         } else if (OverlayLinesCustomizer.ChangeType.COMPOUND.equals(changeType)) {
            Compound compound = customizer.getCompound();

            comparator = (compound == null) ? null : new LibraryListener(compound);

            refresh();
         } else if (GraphState.GraphProperty.SPECTRUM.equals(changeType)) {
            sortItems();
         } else if (OverlayLinesCustomizer.ChangeType.SELECTED_PEAKS_CS.equals(changeType)) {
            FxThreads.runOnFxThread(this::syncSelection);
         }
      };

      OverlayRenderer renderer = customizer.getOverlay();

      customizer.addStateListener(
         viewListener,
         OverlayLinesCustomizer.ChangeType.SELECTED_CLUSTERS_CS,
         OverlayLinesCustomizer.ChangeType.COMPOUND,
         GraphState.GraphProperty.SPECTRUM,
         OverlayLinesCustomizer.ChangeType.SELECTED_PEAKS_CS);

      // Peak moves only schedule this shared task instead of sorting on every event; peak and
      // cluster count changes rebuild the rows at once because the set of rows itself changes.
      CoalescingTask task = new CoalescingTask() {
         @Override
         public void run() {
            sortItems();
         }
      };

      peakListener = new PeakDataAdapter() {
         @Override
         public void peakMoved(int compound, int peak) {
            task.schedule();
         }

         @Override
         public void peakCountChanged(int compound, int peak, boolean before) {
            refresh();
         }

         @Override
         public void clusterCountChanged(int compound, boolean before) {
            refresh();
         }
      };

      renderer.addCompoundListener(false, peakListener);
   }

   private void removeListeners() {
      OverlayLinesCustomizer customizer = window.getCustomizer();
      OverlayRenderer renderer = customizer.getOverlay();

      getSelectionModel().getSelectedIndices().removeListener(selectionListener);
      customizer.removeStateListener(viewListener);
      renderer.removeCompoundListener(peakListener);
   }

   public void refresh() {
      OverlayLinesCustomizer customizer = window.getCustomizer();

      List<ClusterIndex> data = Lists.newLinkedList();

      Compound compound = customizer.getCompound();

      // refresh content
      if (compound != null) {
         // Example: selected clusters 0 and 2 with 2 and 1 peaks give rows (0,0), (0,1) and (2,0)
         // before sorting.
         for (Integer i : customizer.getSelectedClusters()) {
            int count = ((ClusteredCompound) compound).getPeakCount(i);
            for (int j = 0; j < count; ++j) {
               data.add(new ClusterIndex(i, j));
            }
         }

         Collections.sort(data, comparator);

         // Selection changes the selection model makes while the items are replaced are ignored
         // under the flag, and syncSelection then reselects from the customizer.
         updatingSelection = true;

         getItems().setAll(data);

         syncSelection();

         updatingSelection = false;
      } else {
         // No compound means no rows; comparator is null in that case too.
         getItems().clear();
      }
   }

   /**
    * Skipped when comparator is null, which happens only with no compound, when refresh has
    * already cleared the list.
    */
   private void sortItems() {
      if (comparator != null) {
         updatingSelection = true;
         List<ClusterIndex> items = new ArrayList<>(getItems());

         items.sort(comparator);

         // Items are written back slot by slot into the existing list; the resulting order must
         // match comparator for the binary searches in syncSelection.
         for (int i = 0; i < items.size(); i++) {
            getItems().set(i, items.get(i));
         }

         syncSelection();

         updatingSelection = false;
      }
   }

   /**
    * Brings the list selection into line with the customizer's selected peaks: selectList holds
    * peaks selected in the model but not in the list, selectModel peaks selected in the list but
    * not in the model.
    */
   private void syncSelection() {
      updatingSelection = true;

      Compound compound = window.getCustomizer().getCompound();

      SortedSet<ClusterIndex> modelSelection = window.getCustomizer().getSelectedPeaks();
      Set<ClusterIndex> listSelection = new HashSet<>(getSelectionModel().getSelectedItems());

      Set<ClusterIndex> selectList = Sets.difference(modelSelection, listSelection);
      Set<ClusterIndex> selectModel = Sets.difference(listSelection, modelSelection);

      // Example: three rows all selected in the list while the model selects none give an empty
      // selectList and a selectModel of size 3, so the whole selection is cleared in one step.
      if(selectList.isEmpty() && selectModel.size() == getItems().size()) {
         getSelectionModel().clearSelection();
      } else {
         for (ClusterIndex clusterIndex : selectModel) {
            final int idx;

            // A peak still in the compound is located by binary search over the sorted items;
            // otherwise a linear indexOf is used.
            if((compound != null) && compound.hasPeak(clusterIndex)) {
               idx = Collections.binarySearch(getItems(), clusterIndex, comparator);
            } else {
               idx = getItems().indexOf(clusterIndex);
            }

            getSelectionModel().clearSelection(idx);
         }
      }

      List<Integer> add = new ArrayList<>();

      for (ClusterIndex index : selectList) {
         // A negative result means the peak is not a row of this list, for example because its
         // cluster is not selected, and it is skipped.
         int idx = Collections.binarySearch(getItems(), index, comparator);
         if (idx >= 0) {
            add.add(idx);
         }
      }

      if (!add.isEmpty()) {
         for (int idx : add) {
            getSelectionModel().select(idx);
         }

         // Scrolls to the first index found, which follows the model's SortedSet order.
         scrollTo(add.get(0));
      }

      updatingSelection = false;
   }

   private class PeakCell extends ListCell<ClusterIndex> {
      private PeakCell() {
         setAlignment(Pos.CENTER);
         // A primary double click on a non-empty row runs a CalibrationTask for the window.
         setOnMouseClicked(event -> {
            if ((getItem() != null) &&
               (event.getClickCount() == 2) && (event.getButton() == MouseButton.PRIMARY)) {
               window.execute(new CalibrationTask(window));
            }
         });
      }

      protected void showItem(ClusterIndex item, boolean empty) {
         // The ListCell super call must come first so the cell's item and empty state are current
         // before the text is set.
         super.updateItem(item, empty);

         Compound compound = window.getCustomizer().getCompound();

         // Rows whose peak the compound no longer has show empty text instead of looking up a
         // position.
         if ((item != null) &&
            !empty &&
            (compound != null) &&
            compound.hasPeak(item)) {
               setText(FORMAT.format(compound.getPeakPosition(item.getCluster(), item.getPeak())));
         } else {
            setText("");
         }
      }

      @Override
      protected void updateItem(ClusterIndex item, boolean empty) {
         // delegates to the strongly-typed version
         showItem(item, empty);
      }
   }
}
