package bratenia.ccma.profiler.tasks.edit.metaprofile;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.profiler.cache.commands.edit.SetConcentrationCommand;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

/**
 * Multiplies the known concentrations of the selected compounds by a factor; undoable. Scaled values
 * count as set by hand.
 */
public final class ScaleConcTask extends SetConcentrationCommand {

    private ScaleConcTask(ProfilerApplication context, Map<Compound, Concentration> values, boolean quiet) {
        super(context, values, quiet);
    }

    /** The task that scales the concentrations of the selected compounds by the factor. */
    public static ScaleConcTask create(ProfilerApplication context, double factor) {
        ChannelMap map = context.getOverlayLines().getChannelMap();
        ScaleConcTask task = new ScaleConcTask(context,
                map == null ? Maps.newHashMap() : getChanges(map, context.getOverlayLines().getSelectedCompounds(), factor), false);
        task.setUndoName(Messages.scaleConcTaskUndoMenuName$);
        task.setRedoName(Messages.scaleConcTaskRedoMenuName$);
        return task;
    }

    /**
     * The scaled concentrations of the given compounds that have a known, non-zero concentration.
     */
    public static Map<Compound, Concentration> getChanges(ChannelMap map, Set<Compound> compounds, double factor) {
        Preconditions.checkArgument(factor >= 0.0 && !Double.isInfinite(factor), "invalid scale factor");
        Map<Compound, Concentration> changes = Maps.newLinkedHashMap();
        for (Compound compound : compounds) {
            Concentration old = map.getConcentration(compound);
            if (!old.isUnknown() && !old.isZero()) {
                changes.put(compound, Concentration.of(old.getMillimolar() * factor));
            }
        }
        return changes;
    }
}
