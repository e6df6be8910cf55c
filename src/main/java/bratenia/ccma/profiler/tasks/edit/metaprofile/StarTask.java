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
public final class StarTask extends AnnotationEditTask {

    private StarTask(ProfilerApplication context, Map<Compound, CompoundAnnotations> values) {
        super(context, values, false);
    }

    /** The task that stars (or unstars) the given compounds of the open profile. */
    public static StarTask create(ProfilerApplication context, Set<Compound> compounds, boolean star) {
        ChannelMap map = context.getOverlayLines().getChannelMap();
        return named(new StarTask(context, map == null ? Maps.newHashMap() : getChanges(map, compounds, star)),
                Messages.starTaskUndoMenuName$, Messages.starTaskRedoMenuName$, !star);
    }

    /**
     * The new annotations of the compounds whose star state differs from the one asked for.
     */
    public static Map<Compound, CompoundAnnotations> getChanges(ChannelMap map, Set<Compound> compounds, boolean star) {
        return changes(map, compounds, old -> new CompoundAnnotations(star, old.isPinned(), old.getColor(), old.isExcluded()));
    }
}
