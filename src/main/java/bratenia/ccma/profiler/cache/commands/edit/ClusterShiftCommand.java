/*
 * An undoable task that writes new transforms for a set of clusters into the overlay lines'
 * channel map. run records each cluster's current value in replaced, sets the new one and marks
 * the lines as modified. getNextTask builds the reverse command from replaced, so undo restores
 * the old values and its own reverse applies them again. One factory takes an explicit map; the
 * other clears every cluster of the single selected compound.
 */
package bratenia.ccma.profiler.cache.commands.edit;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.data.compound.ref.Cluster;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Moves clusters of compounds of the open profile to new positions (transforms); undoable.
 */
public final class ClusterShiftCommand extends AbstractTask {
    private final ProfilerApplication context;
    private final Map<Cluster, bratenia.ccma.core.values.Cluster> shifts;
    /**
     * Filled by run; its insertion order follows shifts, so the reverse command sets clusters in
     * the same order.
     */
    private final Map<Cluster, bratenia.ccma.core.values.Cluster> replaced = Maps.newLinkedHashMap();

    private ClusterShiftCommand(ProfilerApplication context, Map<Cluster, bratenia.ccma.core.values.Cluster> shifts,
            boolean quiet) {
        super(true, true, quiet);
        Preconditions.checkNotNull(context);
        this.context = context;
        this.shifts = shifts;
    }

    /** The command that moves the given clusters to the given positions. */
    public static ClusterShiftCommand create(ProfilerApplication context, Map shifts) {
        // The caller's map is copied, so later changes to it do not alter the command; the raw map
        // is not checked for key or value types.
        return named(new ClusterShiftCommand(context, Maps.newLinkedHashMap(shifts), false));
    }

    /**
     * The command that puts every cluster of the selected compound back where the library puts it,
     * or, when {@code reset} is false, changes nothing.
     */
    public static ClusterShiftCommand create(ProfilerApplication context, boolean reset) {
        Map<Cluster, bratenia.ccma.core.values.Cluster> shifts = Maps.newLinkedHashMap();
        ChannelMap map = context.getOverlayLines().getChannelMap();
        Compound compound = context.getOverlayLines().getSingleCompound();
        // If reset is false, the map is null or no single compound is selected, shifts stays empty
        // and run does nothing.
        if (reset && map != null && compound != null) {
            for (Cluster cluster : map.getClusters(compound).keySet()) {
                shifts.put(cluster, bratenia.ccma.core.values.Cluster.CLEARED);
            }
        }
        return named(new ClusterShiftCommand(context, shifts, false));
    }

    private static ClusterShiftCommand named(ClusterShiftCommand command) {
        command.setUndoName(Messages.clusterShiftUndoMenuName$);
        command.setRedoName(Messages.clusterShiftRedoMenuName$);
        return command;
    }

    @Override
    public void run() {
        super.run();
        FxThreads.checkFxThread(true);
        ChannelMap map = context.getOverlayLines().getChannelMap();
        if (map == null || shifts.isEmpty()) {
            setNoOp(true);
        } else {
            for (Map.Entry<Cluster, bratenia.ccma.core.values.Cluster> entry : shifts.entrySet()) {
                // The old value must be read before it is overwritten, or undo would restore the
                // new one.
                replaced.put(entry.getKey(), map.getCluster(entry.getKey()));
                map.setCluster(entry.getKey(), entry.getValue());
            }
            context.getOverlayLines().setModified(true);
        }
    }

    @Override
    public UndoableEdit getNextTask() {
        // The copy keeps the reverse command apart from this command's map. The undo and redo
        // names are carried over so the menu shows the same text both ways.
        ClusterShiftCommand command = new ClusterShiftCommand(context, Maps.newLinkedHashMap(replaced), !isReversed());
        command.setUndoName(getUndoName());
        command.setRedoName(getRedoName());
        return command;
    }
}
