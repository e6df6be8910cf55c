package bratenia.ccma.customizer.ui.commands;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;

/**
 * Removes the selected peaks from the compound, and the clusters they leave empty. Undo puts the
 * clusters and peaks back as they were.
 */
public final class RemovePeaksCommand extends AbstractTask
{
    private final MainWindow window;
    private final NavigableSet<ClusterIndex> peaks;
    private final List<?> restore;
    private List<Object> before;

    private RemovePeaksCommand(final MainWindow window, final NavigableSet<ClusterIndex> peaks, final List<?> restore,
        final boolean undoing)
    {
        super(true, true, undoing);
        this.window = Preconditions.checkNotNull(window);
        this.peaks = peaks;
        this.restore = restore;
        setUndoName(Messages.removePeaksActionName$);
        setRedoName(Messages.removePeaksActionName$);
    }

    /** The command that removes the peaks selected now. */
    @SuppressWarnings("unchecked")
    public static RemovePeaksCommand create(final MainWindow window)
    {
        return new RemovePeaksCommand(window, new TreeSet<ClusterIndex>(window.getCustomizer().getSelectedPeaks()), null,
            false);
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
        }
        else
        {
            final TreeSet<Integer> emptied = new TreeSet<>();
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
            for (int cluster : emptied.descendingSet())
            {
                compound.removeCluster(cluster);
            }
        }
        customizer.setModified(true);
    }

    @Override
    public UndoableEdit copy()
    {
        return new RemovePeaksCommand(window, peaks, before, !isUndoing());
    }
}
