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
public final class PinTask extends AnnotationEditTask {

    private PinTask(ProfilerApplication context, Map<Compound, CompoundAnnotations> values) {
        super(context, values, false);
    }

    /** The task that pins (or unpins) the given compounds of the open profile. */
    public static PinTask create(ProfilerApplication context, Set<Compound> compounds, boolean pin) {
        ChannelMap map = context.getOverlayLines().getChannelMap();
        return named(new PinTask(context, map == null ? Maps.newHashMap() : getChanges(map, compounds, pin)),
                Messages.pinTaskUndoMenuName$, Messages.pinTaskRedoMenuName$, !pin);
    }

    /**
     * The new annotations of the compounds whose pin state differs from the one asked for.
     */
    public static Map<Compound, CompoundAnnotations> getChanges(ChannelMap map, Set<Compound> compounds, boolean pin) {
        return changes(map, compounds, old -> new CompoundAnnotations(old.isStarred(), pin, old.getColor(), old.isExcluded()));
    }
}
