package bratenia.ccma.profiler.tasks.edit.metaprofile;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.model.profile.CompoundAnnotations;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

import javafx.scene.paint.Color;

/**
 * Gives compounds of the open profile a custom line colour, or clears it (null); undoable.
 */
public final class ColorTask extends AnnotationEditTask {

    private ColorTask(ProfilerApplication context, Map<Compound, CompoundAnnotations> values) {
        super(context, values, false);
    }

    public static ColorTask create(ProfilerApplication context, Set<Compound> compounds, Color color) {
        ChannelMap map = context.getOverlayLines().getChannelMap();
        return named(new ColorTask(context, map == null ? Maps.newHashMap() : getChanges(map, compounds, color)),
                Messages.colorTaskUndoMenuName$, Messages.colorTaskRedoMenuName$, color == null);
    }

    /**
     * The new annotations of the compounds whose colour differs from the given one (null clears it).
     */
    public static Map<Compound, CompoundAnnotations> getChanges(ChannelMap map, Set<Compound> compounds, Color color) {
        return changes(map, compounds, old -> new CompoundAnnotations(old.isStarred(), old.isPinned(), color, old.isExcluded()));
    }
}
