package bratenia.ccma.profiler.tasks.edit.metaprofile;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.model.profile.CompoundAnnotations;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javafx.scene.paint.Color;

/**
 * Gives compounds of the open profile a custom line colour, or clears it (null); undoable.
 */
public final class ColorTask extends ProfileEditTask<CompoundAnnotations> {

    private ColorTask(ProfilerApplication context, Map<Compound, CompoundAnnotations> values, boolean quiet) {
        super(context, values, quiet);
    }

    public static ColorTask create(ProfilerApplication context, Set<Compound> compounds, Color color) {
        ChannelMap map = context.getState2().getChannelMap();
        ColorTask task = new ColorTask(context, map == null ? Maps.newHashMap() : getChanges(map, compounds, color), false);
        task.setUndoName(Messages.pluralize(Messages.colorTaskUndoMenuName$, color == null));
        task.setRedoName(Messages.pluralize(Messages.colorTaskRedoMenuName$, color == null));
        return task;
    }

    /**
     * The new annotations of the compounds whose colour differs from the given one (null clears it).
     */
    public static Map<Compound, CompoundAnnotations> getChanges(ChannelMap map, Set<Compound> compounds, Color color) {
        Map<Compound, CompoundAnnotations> changes = Maps.newLinkedHashMap();
        for (Compound compound : compounds) {
            CompoundAnnotations old = map.getAnnotations(compound);
            if (!Objects.equals(old.getColor(), color)) {
                changes.put(compound, new CompoundAnnotations(old.isStarred(), old.isPinned(), color, old.isExcluded()));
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
        return new ColorTask(context, values, true);
    }
}
