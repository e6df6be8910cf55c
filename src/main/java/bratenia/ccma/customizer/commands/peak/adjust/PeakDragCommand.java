package bratenia.ccma.customizer.commands.peak.adjust;

import bratenia.ccma.b.commands.peaks.AdjustPeakCenters;
import bratenia.ccma.b.commands.peaks.AdjustPeakHeightsCommand;
import bratenia.ccma.common.PhaseUtils.PeakWeightMap;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.customizer.MainWindow;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;

import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Set;

import javafx.geometry.Point2D;

/**
 * One step of dragging the selected peaks in the graph: the horizontal move shifts their centers,
 * the vertical move their heights, shared by the weights of the peaks. The steps of one drag merge
 * into one undo step.
 */
public final class PeakDragCommand extends AbstractTask
{
    private final UndoableEdit centers;
    private final UndoableEdit heights;

    private PeakDragCommand(final UndoableEdit centers, final UndoableEdit heights, final boolean undoing)
    {
        super(true, true, undoing);
        this.centers = centers;
        this.heights = heights;
        setUndoName(centers.getUndoName());
        setRedoName(centers.getRedoName());
    }

    /**
     * @param weights the selected peaks with their share of the height change
     * @param down where the drag started, in graph points
     * @param current where the drag is now, in graph points
     * @param first whether this is the first step of a new drag
     */
    public static PeakDragCommand create(final MainWindow window, final PeakWeightMap weights, final Point2D down,
        final Point2D current, final boolean first)
    {
        Preconditions.checkNotNull(window);
        Preconditions.checkArgument(weights != null && !weights.isEmpty());
        final Set<ClusterIndex> peaks = new HashSet<>(weights.keySet());
        final AdjustPeakCenters centers = AdjustPeakCenters.fromDrag(window, peaks, new Point2D(down.getX(), 0.0),
            new Point2D(current.getX(), 0.0), first);
        final AdjustPeakHeightsCommand heights = AdjustPeakHeightsCommand.fromDrag(window, weights,
            current.getY() - down.getY(), first);
        return new PeakDragCommand(centers, heights, false);
    }

    @Override
    public void run()
    {
        super.run();
        if (isUndoing())
        {
            heights.run();
            centers.run();
        }
        else
        {
            centers.run();
            heights.run();
        }
        setCancelled(centers.isCancelled() && heights.isCancelled());
    }

    @Override
    public UndoableEdit copy()
    {
        return new PeakDragCommand(centers.copy(), heights.copy(), !isUndoing());
    }

    @Override
    public boolean mergeWith(final UndoableEdit later)
    {
        if (!(later instanceof PeakDragCommand))
        {
            return false;
        }
        final PeakDragCommand that = (PeakDragCommand) later;
        return centers.mergeWith(that.centers) && heights.mergeWith(that.heights);
    }
}
