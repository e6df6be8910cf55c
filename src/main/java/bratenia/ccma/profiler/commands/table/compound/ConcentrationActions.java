package bratenia.ccma.profiler.commands.table.compound;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.compound.AnalysisMethod;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.profiler.cache.commands.edit.SetConcentrationCommand;

import java.util.Set;

/**
 * The compound table's concentration edits.
 */
public final class ConcentrationActions {

    private ConcentrationActions() {
    }

    /**
     * @param manual true when the user typed the value
     */
    public static SetConcentrationCommand setConcentration(ProfilerApplication app, Compound compound,
            Concentration concentration, boolean manual) {
        return SetConcentrationCommand.create(app, compound, concentration, manual);
    }

    /**
     * Whether the concentrations of the compounds cannot be typed in: without an open profile, or
     * when a compound is region based, whose concentration follows from the area of its regions.
     */
    public static boolean isReadOnly(ProfilerApplication app, Set compounds) {
        ChannelMap map = app.getOverlayLines().getChannelMap();
        boolean readOnly = map == null;
        for (Object compound : compounds) {
            readOnly |= !readOnly && map.getAnalysisMethod((Compound) compound) == AnalysisMethod.REGION_BASED;
        }
        return readOnly;
    }
}
