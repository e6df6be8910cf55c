package bratenia.ccma.profiler.tasks.edit.metaprofile;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.model.profile.CompoundAnnotations;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

/**
 * Pins or unpins compounds of the open profile; undoable.
 */
public final class PinTask extends ProfileEditTask<CompoundAnnotations> {

    private PinTask(ProfilerApplication context, Map<Compound, CompoundAnnotations> values, boolean quiet) {
        super(context, values, quiet);
    }

    /** The task that pins (or unpins) the given compounds of the open profile. */
    public static PinTask create(ProfilerApplication context, Set<Compound> compounds, boolean pin) {
        ChannelMap map = context.getState2().getChannelMap();
        PinTask task = new PinTask(context, map == null ? Maps.newHashMap() : getChanges(map, compounds, pin), false);
        task.setUndoName(Messages.pluralize(Messages.pinTaskUndoMenuName$, !pin));
        task.setRedoName(Messages.pluralize(Messages.pinTaskRedoMenuName$, !pin));
        return task;
    }

    /**
     * The new annotations of the compounds whose pin state differs from the one asked for.
     */
    public static Map<Compound, CompoundAnnotations> getChanges(ChannelMap map, Set<Compound> compounds, boolean pin) {
        Map<Compound, CompoundAnnotations> changes = Maps.newLinkedHashMap();
        for (Compound compound : compounds) {
            CompoundAnnotations old = map.getAnnotations(compound);
            if (old.isPinned() != pin) {
                changes.put(compound, new CompoundAnnotations(old.isStarred(), pin, old.getColor(), old.isExcluded()));
            }
        }
        return changes;
    }

    @Override
    protected CompoundAnnotations read(ChannelMap map, Compound compound) {
        return map.getAnnotations(compound);
    }

    @Override
    protected void write(ChannelMap map, Compound compound, CompoundAnnotations value) {
        map.setAnnotations(compound, value);
    }

    @Override
    protected ProfileEditTask<CompoundAnnotations> reverse(Map<Compound, CompoundAnnotations> values) {
        return new PinTask(context, values, true);
    }
}
