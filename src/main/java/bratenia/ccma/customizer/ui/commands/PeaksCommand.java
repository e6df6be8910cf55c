/*
 * Deletes a set of peaks from the window's compound as one undoable edit, optionally first copying
 * them into a new last cluster and selecting that cluster. run either performs the edit from the
 * peak indices or, when given restore data, swaps the compound's whole peak data for it. In both
 * cases it keeps the prior peak data in before. copy() builds the reverse edit from that snapshot,
 * so undo and redo both work by restoring whole peak data rather than replaying the indices.
 */
package bratenia.ccma.customizer.ui.commands;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.customizer.commands.peak.select.ClusterApplier;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Removes the selected peaks from the compound, and the clusters they leave empty; to group them,
 * it first copies them into one new cluster, which is then selected. Undo puts the clusters and
 * peaks back as they were.
 */
class PeaksCommand extends AbstractTask
{
    private final MainWindow window;
    /**
     * The peak indices, kept sorted; copy() passes the same set on to the reverse edit.
     */
    private final NavigableSet<ClusterIndex> peaks;
    /**
     * When not null, run just installs this peak data instead of editing.
     */
    private final List<?> restore;
    private final boolean group;
    /**
     * The compound's peak data as it was before the last run, which copy() hands to the reverse
     * edit as its restore.
     */
    private List<Object> before;

    /**
     * @param peaks the peaks, or null for those selected now
     * @param restore the peak data an undo puts back, or null for the edit itself
     */
    PeaksCommand(final MainWindow window, final NavigableSet<ClusterIndex> peaks, final List<?> restore,
        final boolean undoing, final boolean group)
    {
        super(true, true, undoing);
        this.window = Preconditions.checkNotNull(window);
        // Copying the selection at construction fixes which peaks the edit acts on, whatever is
        // selected when it later runs.
        this.peaks = peaks != null ? peaks : new TreeSet<>(window.getCustomizer().getSelectedPeaks());
        this.restore = restore;
        this.group = group;
        setUndoName(group ? Messages.groupPeaksActionName$ : Messages.removePeaksActionName$);
        setRedoName(getUndoName());
    }

    @Override
    public void run()
    {
        super.run();
        final OverlayLinesCustomizer customizer = window.getCustomizer();
        final Compound compound = customizer.getCompound();
        // A forward edit with nothing to remove is cancelled; an edit with restore data goes on
        // even with no peaks.
        if (compound == null || (restore == null && peaks.isEmpty()))
        {
            setCancelled(true);
            return;
        }
        before = new ArrayList<>(compound.getPeakData());
        // The selection is cleared before the indices change, so it never names peaks or clusters
        // that have moved or gone.
        customizer.setSelection(null, null);
        if (restore != null)
        {
            compound.setPeakData(restore);
            customizer.setModified(true);
            return;
        }
        if (group)
        {
            // The new cluster's index is the count before addCluster, e.g. 3 when clusters 0 to 2
            // exist, so it lies above every cluster named in peaks and none of its peaks is
            // removed below.
            final int cluster = compound.getClusterCount();
            compound.addCluster();
            int place = 0;
            for (ClusterIndex peak : peaks)
            {
                final int c = peak.getCluster();
                final int p = peak.getPeak();
                compound.insertExpression(cluster, place, compound.getValueExpression(c, p),
                    compound.getWeightExpression(c, p), compound.getErrorExpression(c, p));
                compound.setPhaseExpression(cluster, place, compound.getPhaseExpression(c, p));
                compound.setRatioExpression(cluster, place, compound.getRatioExpression(c, p));
                place++;
            }
        }
        final TreeSet<Integer> emptied = new TreeSet<>();
        // The set is walked from its end, so if it orders a cluster's peaks by index, the highest
        // are removed first and a removal doesn't shift a peak still waiting; the check skips
        // indices no longer in the compound.
        for (ClusterIndex peak : peaks.descendingSet())
        {
            if (compound.containsCluster(peak.getCluster()) && peak.getPeak() < compound.getPeakCount(peak.getCluster()))
            {
                compound.removePeak(peak.getCluster(), peak.getPeak());
                if (compound.getPeakCount(peak.getCluster()) == 0)
                {
                    emptied.add(peak.getCluster());
                }
            }
        }
        // Emptied clusters go highest first: with {1, 3}, removing 3 and then 1 keeps 1 pointing
        // at the same cluster even if a removal renumbers the clusters after it.
        for (int c : emptied.descendingSet())
        {
            compound.removeCluster(c);
        }
        if (group)
        {
            // The new cluster was last and lost none of its peaks, so after the emptied clusters
            // are dropped it is still the last one.
            final int grouped = compound.getClusterCount() - 1;
            final Set<ClusterIndex> groupedPeaks = ClusterApplier.peaksOf(compound, ImmutableSet.of(grouped));
            // after the compound's own events, which the selection sync applies to the selection of then
            FxThreads.runLater(() -> customizer.setSelection(ImmutableSet.of(grouped), groupedPeaks));
        }
        customizer.setModified(true);
    }

    @Override
    public UndoableEdit copy()
    {
        return new PeaksCommand(window, peaks, before, !isUndoing(), group);
    }
}
