/*
 * Reads and writes a compound's annotations through the channel map for the generic profile edit,
 * and gives its subclasses helpers that build their edit map and menu names. Each subclass passes
 * a lambda that rebuilds the annotations with one part changed, and changes keeps only the
 * compounds for which that lambda yields unequal annotations.
 */
package bratenia.ccma.profiler.tasks.edit.metaprofile;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.model.profile.CompoundAnnotations;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * Writes new annotations (star, pin, colour) to compounds of the open profile; undoable.
 */
public class AnnotationEditTask extends ProfileEditTask<CompoundAnnotations> {

    protected AnnotationEditTask(ProfilerApplication context, Map<Compound, CompoundAnnotations> values, boolean quiet) {
        super(context, values, quiet);
    }

    /** The changed annotations of the compounds whose annotations the change alters. */
    static Map<Compound, CompoundAnnotations> changes(ChannelMap map, Set<Compound> compounds, UnaryOperator<CompoundAnnotations> change) {
        // A linked map keeps the order in which the set yields the compounds, which is also the
        // order in which the edit writes them.
        Map<Compound, CompoundAnnotations> changes = Maps.newLinkedHashMap();
        for (Compound compound : compounds) {
            CompoundAnnotations old = map.getAnnotations(compound);
            // Compounds whose annotations would not change get no entry. Starring three compounds
            // of which one is already starred gives a map of two, and an empty map makes the task
            // a no-op when run.
            if (!change.apply(old).equals(old)) {
                changes.put(compound, change.apply(old));
            }
        }
        return changes;
    }

    /** The task with its undo and redo names, the plural (clearing) forms if asked. */
    static <T extends AnnotationEditTask> T named(T task, String undoName, String redoName, boolean plural) {
        task.setUndoName(Messages.pluralize(undoName, plural));
        task.setRedoName(Messages.pluralize(redoName, plural));
        return task;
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
        return new AnnotationEditTask(context, values, true);
    }
}
