package bratenia.ccma.h.legend;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.model.profile.CompoundAnnotations;
import bratenia.ccma.legend.ColorCycler;
import bratenia.ccma.overlaylines.OverlayLines;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.profiler.tasks.edit.metaprofile.AnnotationEditTask;

import com.google.common.collect.Maps;

import java.util.Map;

import javafx.scene.paint.Color;

/**
 * The legend's "Autocolor All" edit of the compounds drawn on the graph (the pinned ones and the
 * selected one); undoable. With {@code auto} every drawn compound loses its own color and is colored
 * automatically; without it every automatically colored drawn compound gets a fixed color of its
 * own, taken from the legend's color cycle so that no two lines share one.
 */
final class LineShape extends AnnotationEditTask {

    LineShape(ProfilerApplication context, boolean auto) {
        super(context, changes(context, auto), false);
        setUndoName(Messages.pluralize(Messages.colorTaskUndoMenuName$, auto));
        setRedoName(Messages.pluralize(Messages.colorTaskRedoMenuName$, auto));
    }

    /** The new annotations of the drawn compounds whose coloring changes. */
    private static Map<Compound, CompoundAnnotations> changes(ProfilerApplication context, boolean auto) {
        final Map<Compound, CompoundAnnotations> changes = Maps.newLinkedHashMap();
        final OverlayLines overlay = context.getOverlayLines();
        final ChannelMap channelMap = overlay.getChannelMap();
        if (channelMap == null) {
            return changes;
        }
        final Compound selected = overlay.getSingleCompound();
        final ColorCycler cycler = auto ? null : overlay.getLegendModel().getColorCycler();
        if (cycler != null) {
            cycler.reset();
        }
        final Map<Compound, CompoundAnnotations> all = channelMap.asMap();
        for (Map.Entry<Compound, CompoundAnnotations> entry : all.entrySet()) {
            final Compound compound = entry.getKey();
            final CompoundAnnotations old = entry.getValue();
            // Only the compounds on the graph are recolored.
            if (!old.isPinned() && !compound.equals(selected)) {
                continue;
            }
            if (auto && !old.isAutoColored()) {
                changes.put(compound, withColor(old, null));
            } else if (!auto && old.isAutoColored()) {
                changes.put(compound, withColor(old, cycler.nextColor()));
            }
        }
        return changes;
    }

    private static CompoundAnnotations withColor(CompoundAnnotations old, Color color) {
        return new CompoundAnnotations(old.isStarred(), old.isPinned(), color, old.isExcluded());
    }
}
