package bratenia.ccma.profiler.cache.command.drag;

import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.data.compound.ref.Cluster;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javafx.geometry.Point2D;

/**
 * Moves clusters of the selected compound sideways while the user drags them in the graph. A drag
 * sends one edit per mouse move, from the mouse's last point to where it is now; the moves add up
 * from where the drag started, and those after the first merge into it, so one undo puts the
 * clusters back where they were.
 */
public class SelectionDrag extends AbstractTask {
    /** Cluster positions, in ppm, when the current drag of each Profiler started. */
    private static final Map<ProfilerApplication, Map<Cluster, Double>> DRAG_ORIGINS = new WeakHashMap<>();
    /** How far, in ppm, the moves of the current drag of each Profiler have taken the clusters. */
    private static final Map<ProfilerApplication, Double> DRAG_DELTAS = new WeakHashMap<>();

    private final ProfilerApplication model;
    private final Map<Cluster, bratenia.ccma.core.values.Cluster> positions;
    private final boolean latch;
    /** The positions the last run replaced, which the reverse edit sets again. */
    private Map<Cluster, bratenia.ccma.core.values.Cluster> before = ImmutableMap.of();

    protected SelectionDrag(ProfilerApplication model, Map<Cluster, bratenia.ccma.core.values.Cluster> positions,
            boolean latch, boolean quiet) {
        super(true, true, quiet);
        this.model = model;
        this.positions = positions;
        this.latch = latch;
        setUndoName(Messages.clusterShiftUndoMenuName$);
        setRedoName(Messages.clusterShiftRedoMenuName$);
    }

    /**
     * @param start where the mouse was at the drag's last step, in spectrum points
     * @param end where the mouse is now, in spectrum points
     * @param latch true for the first edit of a drag
     */
    public static SelectionDrag create(ProfilerApplication model, Set<Cluster> clusters, Point2D start, Point2D end,
            boolean latch) {
        SpectralAxis axis = model.getOverlayLines().getSpectralAxis();
        double deltaPpm = axis.convertUnit(Unit.PTS, Unit.PPM, end.getX()) - axis.convertUnit(Unit.PTS, Unit.PPM, start.getX());
        return new SelectionDrag(model, shiftedBy(model, clusters, deltaPpm, latch), latch, false);
    }

    /**
     * The transforms of the clusters moved by the given distance further from where the drag's last
     * step left them; the first edit of a drag records their starting positions.
     */
    protected static Map<Cluster, bratenia.ccma.core.values.Cluster> shiftedBy(ProfilerApplication model, Set<Cluster> clusters,
            double deltaPpm, boolean latch) {
        ChannelMap map = model.getOverlayLines().getChannelMap();
        Map<Cluster, Double> origins = DRAG_ORIGINS.get(model);
        if (latch || origins == null) {
            origins = Maps.newHashMap();
            DRAG_ORIGINS.put(model, origins);
            DRAG_DELTAS.put(model, 0.0);
        }
        double moved = DRAG_DELTAS.merge(model, deltaPpm, Double::sum);
        Map<Cluster, bratenia.ccma.core.values.Cluster> result = Maps.newLinkedHashMap();
        if (map != null) {
            for (Cluster cluster : clusters) {
                Double origin = origins.get(cluster);
                if (origin == null) {
                    origin = map.getClusterEntry(cluster).getValue(); // the transform; NaN: none
                    origins.put(cluster, origin);
                }
                result.put(cluster, bratenia.ccma.core.values.Cluster.of((origin.isNaN() ? 0.0 : origin) + moved));
            }
        }
        return result;
    }

    @Override
    public void run() {
        super.run();
        FxThreads.checkFxThread(true);
        ChannelMap map = model.getOverlayLines().getChannelMap();
        if (map == null || positions.isEmpty()) {
            setNoOp(true);
        } else {
            before = Maps.newLinkedHashMap();
            for (Map.Entry<Cluster, bratenia.ccma.core.values.Cluster> entry : positions.entrySet()) {
                before.put(entry.getKey(), map.getClusterEntry(entry.getKey()));
                map.setCluster(entry.getKey(), entry.getValue());
            }
            model.getOverlayLines().setModified(true);
        }
    }

    /** The later moves of the same drag are absorbed: undo returns to where the drag started. */
    @Override
    public boolean canMerge(UndoableEdit later) {
        return later instanceof SelectionDrag && !((SelectionDrag) later).latch && ((SelectionDrag) later).model == model;
    }

    @Override
    public UndoableEdit getNextTask() {
        return new SelectionDrag(model, before, true, !isReversed());
    }
}
