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
 * Moves the selected peaks, taken from several clusters, into one new cluster; clusters left empty
 * are removed and the new cluster is selected. Undo restores the clusters as they were.
 */
public final class GroupPeaksCommand extends AbstractTask
{
    private final MainWindow window;
    private final NavigableSet<ClusterIndex> peaks;
    private final List<?> restore;
    private List<Object> before;

    @SuppressWarnings("unchecked")
    public GroupPeaksCommand(final MainWindow window)
    {
        this(window, new TreeSet<ClusterIndex>(window.getCustomizer().getSelectedPeaks()), null, false);
    }

    private GroupPeaksCommand(final MainWindow window, final NavigableSet<ClusterIndex> peaks, final List<?> restore,
        final boolean undoing)
    {
        super(true, true, undoing);
        this.window = Preconditions.checkNotNull(window);
        this.peaks = peaks;
        this.restore = restore;
        setUndoName(Messages.groupPeaksActionName$);
        setRedoName(Messages.groupPeaksActionName$);
    }

    @Override
    public void run()
    {
        super.run();
        final OverlayLinesCustomizer customizer = window.getCustomizer();
        final Compound compound = customizer.getCompound();
        if (compound == null || (restore == null && peaks.isEmpty()))
        {
            setCancelled(true);
            return;
        }
        before = new ArrayList<>(compound.getPeakData());
        customizer.setSelection(null, null);
        if (restore != null)
        {
            compound.setPeakData(restore);
            customizer.setModified(true);
            return;
        }
        final int group = compound.getClusterCount();
        compound.addCluster();
        int place = 0;
        for (ClusterIndex peak : peaks)
        {
            final int c = peak.getCluster();
            final int p = peak.getPeak();
            compound.insertExpression(group, place, compound.getValueExpression(c, p), compound.getWeightExpression(c, p),
                compound.getErrorExpression(c, p));
            compound.setPhaseExpression(group, place, compound.getPhaseExpression(c, p));
            compound.setRatioExpression(group, place, compound.getRatioExpression(c, p));
            place++;
        }
        final TreeSet<Integer> emptied = new TreeSet<>();
        for (ClusterIndex peak : peaks.descendingSet())
        {
            compound.removePeak(peak.getCluster(), peak.getPeak());
            if (compound.getPeakCount(peak.getCluster()) == 0)
            {
                emptied.add(peak.getCluster());
            }
        }
        for (int cluster : emptied.descendingSet())
        {
            compound.removeCluster(cluster);
        }
        final int grouped = compound.getClusterCount() - 1;
        final Set<ClusterIndex> groupedPeaks = ClusterApplier.peaksOf(compound, ImmutableSet.of(grouped));
        // after the compound's own events, which the selection sync applies to the selection of then
        FxThreads.runLater(() -> customizer.setSelection(ImmutableSet.of(grouped), groupedPeaks));
        customizer.setModified(true);
    }

    @Override
    public UndoableEdit copy()
    {
        return new GroupPeaksCommand(window, peaks, before, !isUndoing());
    }
}
