package bratenia.ccma.profiler.cache.edit.action;

import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.data.compound.ref.Cluster;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.profiler.cache.command.drag.SelectionDrag;

import java.util.Set;

import javafx.geometry.Point2D;

/**
 * Moves clusters by dragging their markers on the cluster axis.
 */
public final class ClusterDrag extends SelectionDrag {

    private ClusterDrag(ProfilerApplication model, Set<Cluster> clusters, double deltaPpm, boolean update) {
        super(model, shiftedBy(model, clusters, deltaPpm, update), update, false);
    }

    /**
     * @param start where the drag started, in spectrum points
     * @param update true for the first edit of a drag
     */
    public static ClusterDrag create(ProfilerApplication model, Set<Cluster> clusters, Point2D start, Point2D end,
            boolean update) {
        SpectralAxis axis = model.getOverlayLines().getSpectralAxis();
        double deltaPpm = axis.convertUnit(Unit.PTS, Unit.PPM, end.getX()) - axis.convertUnit(Unit.PTS, Unit.PPM, start.getX());
        return new ClusterDrag(model, clusters, deltaPpm, update);
    }
}
