package bratenia.ccma.profiler.cache.edit.action;

import bratenia.ccma.core.data.compound.ref.Cluster;
import bratenia.ccma.core.data.compound.ref.CompoundId;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.profiler.cache.command.drag.SelectionDrag;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Moves every cluster of a compound by the same distance, by dragging the compound's marker on the
 * cluster axis.
 */
public final class PeakShift extends SelectionDrag {

    private PeakShift(ProfilerApplication model, Set<Cluster> clusters, double deltaPpm, boolean update) {
        super(model, shiftedBy(model, clusters, deltaPpm, update), update, false);
    }

    /**
     * @param deltaPpm how far the marker was dragged from where the drag started, in ppm
     * @param update true for the first edit of a drag
     */
    public static PeakShift create(ProfilerApplication model, CompoundId compound, double deltaPpm, boolean update) {
        ChannelMap map = model.getState2().getChannelMap();
        Set<Cluster> clusters = map == null ? ImmutableSet.of() : map.getClusters(compound).keySet();
        return new PeakShift(model, clusters, deltaPpm, update);
    }
}
