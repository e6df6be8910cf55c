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
 * Stars or unstars compounds of the open profile; undoable.
 */
public final class StarTask extends ProfileEditTask<CompoundAnnotations> {

    private StarTask(ProfilerApplication context, Map<Compound, CompoundAnnotations> values, boolean quiet) {
        super(context, values, quiet);
    }

    /** The task that stars (or unstars) the given compounds of the open profile. */
    public static StarTask create(ProfilerApplication context, Set<Compound> compounds, boolean star) {
        ChannelMap map = context.getState2().getChannelMap();
        StarTask task = new StarTask(context, map == null ? Maps.newHashMap() : getChanges(map, compounds, star), false);
        task.setUndoName(Messages.pluralize(Messages.starTaskUndoMenuName$, !star));
        task.setRedoName(Messages.pluralize(Messages.starTaskRedoMenuName$, !star));
        return task;
    }

    /**
     * The new annotations of the compounds whose star state differs from the one asked for.
     */
    public static Map<Compound, CompoundAnnotations> getChanges(ChannelMap map, Set<Compound> compounds, boolean star) {
        Map<Compound, CompoundAnnotations> changes = Maps.newLinkedHashMap();
        for (Compound compound : compounds) {
            CompoundAnnotations old = map.getAnnotations(compound);
            if (old.isStarred() != star) {
                changes.put(compound, new CompoundAnnotations(star, old.isPinned(), old.getColor(), old.isExcluded()));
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
        return new StarTask(context, values, true);
    }
}
