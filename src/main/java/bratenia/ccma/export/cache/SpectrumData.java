package bratenia.ccma.export.cache;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.app.data.compound.model.Compound;

import java.util.Set;
import java.util.UUID;

/**
 * The compounds of one exported spectrum, as {@link CompoundInfoCache} reads them.
 */
interface SpectrumData {
    /** Text written where a value is unknown. */
    String MISSING_VALUE = Preferences.getString("profiler.batchexport.unknownstring");

    Set<UUID> getCompoundIds();

    /** @return the compound with the given id, or null. */
    Compound getCompound(UUID compoundId);
}
