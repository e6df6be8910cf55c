/*
 * Keeps the customizer's selected peaks and selected clusters pointing at the same entries when
 * peaks or clusters are inserted or removed, by shifting the stored indices. It listens for
 * compound events on the window's overlay renderer. Peak count events rewrite ClusterIndex values
 * within one cluster, while cluster count events rewrite whole clusters together with the selected
 * cluster numbers. After every rewrite, checkSelection throws if any selected index is invalid for
 * the current compound.
 */
package bratenia.ccma.b.selection;

import bratenia.ccma.compound.ClusteredCompound;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.event.CompoundListener;
import bratenia.ccma.core.data.compound.event.PeakDataAdapter;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.customizer.overlay.OverlayRenderer;

import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public final class SelectionSync {
   private final MainWindow window;
   private CompoundListener peakListener;

   /**
    * Registers its listener at once; dispose must be called to remove it from the renderer.
    */
   public SelectionSync(MainWindow window) {
      if (window == null) {
         throw new NullPointerException();
      }

      this.window = window;

      attachListener();
   }

   public void dispose() {
      detachListener();
   }

   private void attachListener() {
      final OverlayLinesCustomizer customizer = window.getCustomizer();

      peakListener = new PeakDataAdapter() {
         @Override
         public void peakCountChanged(int compound, int row, boolean before) {
            Compound comp = customizer.getCompound();

            // When before is true, selected peaks of the cluster given by compound at or after row
            // move up by one; otherwise the peak at row is dropped and later ones move down by
            // one.
            if (before) {
               int pcount = ((ClusteredCompound) comp).getPeakCount(compound);
               if (row < (pcount - 1)) {
                  SortedSet<ClusterIndex> sel = new TreeSet<>(customizer.getSelectedPeaks());
                  // Copied out of sel because subSet is a view of it, and sel is changed by the
                  // removeAll and adds that follow.
                  Set<ClusterIndex> start = new HashSet<>(sel.subSet(new ClusterIndex(compound, row),
                     new ClusterIndex(compound + 1, 0)));
                  sel.removeAll(start);

                  for (ClusterIndex ci : start) {
                     ClusterIndex nit = new ClusterIndex(ci.getCluster(), ci.getPeak() + 1);
                     sel.add(nit);
                  }

                  customizer.setSelectedPeaks(sel);
               }
            } else {
               SortedSet<ClusterIndex> sel = new TreeSet<>(customizer.getSelectedPeaks());
               SortedSet<ClusterIndex> start = new TreeSet<>(sel.subSet(new ClusterIndex(compound, row),
                  new ClusterIndex(compound + 1, 0)));
               sel.removeAll(start);
               // Example: selection {(1,0),(1,2),(1,3)} with compound 1 and row 2 gives start
               // {(1,2),(1,3)}; (1,2) is dropped and (1,3) becomes (1,2), leaving {(1,0),(1,2)}.
               start.remove(new ClusterIndex(compound, row));

               for (ClusterIndex ci : start) {
                  ClusterIndex nit = new ClusterIndex(ci.getCluster(), ci.getPeak() - 1);
                  sel.add(nit);
               }

               customizer.setSelectedPeaks(sel);
            }

            checkSelection();
         }

         @Override
         public void clusterCountChanged(int compound, boolean before) {
            Compound comp = customizer.getCompound();

            // When before is true, every selected peak and cluster number from compound onward
            // moves up one cluster; otherwise cluster compound is dropped and higher ones move
            // down.
            if (before) {
               if (compound < (comp.getClusterCount() - 1)) {
                  SortedSet<ClusterIndex> sel = new TreeSet<>(customizer.getSelectedPeaks());
                  Set<ClusterIndex> start = new HashSet<>(sel.tailSet(new ClusterIndex(compound, 0)));
                  sel.removeAll(start);

                  for (ClusterIndex ci : start) {
                     ClusterIndex nit = new ClusterIndex(ci.getCluster() + 1, ci.getPeak());
                     sel.add(nit);
                  }

                  Integer in = compound;
                  SortedSet<Integer> sets = new TreeSet<>(customizer.getSelectedClusters());
                  Set<Integer> setStart = new HashSet<>(sets.tailSet(in));
                  sets.removeAll(setStart);

                  for (Integer ci : setStart) {
                     Integer nit = ci + 1;
                     sets.add(nit);
                  }

                  customizer.setSelection(sets, sel);
               }
            } else {
               SortedSet<ClusterIndex> sel = new TreeSet<>(customizer.getSelectedPeaks());
               Set<ClusterIndex> start = new HashSet<>(sel.subSet(new ClusterIndex(compound, 0),
                  new ClusterIndex(compound + 1, 0)));
               // Example: selected peaks {(0,1),(2,0),(3,1)} with compound 2 give start {(2,0)}
               // and tail {(3,1)}, so the result is {(0,1),(2,1)}.
               Set<ClusterIndex> tail = new HashSet<>(sel.tailSet(new ClusterIndex(compound + 1, 0)));
               sel.removeAll(start);
               sel.removeAll(tail);

               for (ClusterIndex ci : tail) {
                  ClusterIndex nit = new ClusterIndex(ci.getCluster() - 1, ci.getPeak());
                  sel.add(nit);
               }

               Integer in = compound;
               SortedSet<Integer> sets = new TreeSet<>(customizer.getSelectedClusters());
               SortedSet<Integer> setStart = new TreeSet<>(sets.tailSet(in));
               sets.removeAll(setStart);
               // Example: selected clusters {1,2,4} with compound 2 give setStart {2,4}; 2 is
               // dropped and 4 becomes 3, so the result is {1,3}.
               setStart.remove(in);

               for (Integer ci : setStart) {
                  Integer nit = ci - 1;
                  sets.add(nit);
               }

               customizer.setSelection(sets, sel);
            }

            checkSelection();
         }
      };

      OverlayRenderer renderer = customizer.getOverlay();
      renderer.addCompoundListener(true, peakListener);
   }

   private void detachListener() {
      OverlayRenderer renderer = window.getCustomizer().getOverlay();
      renderer.removeCompoundListener(peakListener);
   }

   private void checkSelection() {
      // safety-first, ensure the selection in sync
      OverlayLinesCustomizer customizer = window.getCustomizer();

      // Accumulates with &= so every entry is checked; with no compound nothing is checked and the
      // check passes.
      boolean ok = true;

      Compound compound = customizer.getCompound();
      if (compound != null) {
         for (Integer i : customizer.getSelectedClusters()) {
            ok &= compound.isValidCluster(i);
         }

         for (ClusterIndex ci : customizer.getSelectedPeaks()) {
            ok &= compound.isValidPeak(ci.getCluster(), ci.getPeak());
         }
      }

      // Guava throws IllegalStateException here when any selected cluster or peak is invalid.
      Preconditions.checkState(ok, "selection sanity check");
   }
}
