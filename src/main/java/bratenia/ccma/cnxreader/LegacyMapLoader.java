package bratenia.ccma.cnxreader;

import bratenia.ccma.compound.Compound;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the compounds a legacy CNX analysis refers to from its compound library.
 */
public final class LegacyMapLoader {
    private LegacyMapLoader() {
    }

    /** @return analyte id to compound, named and identified as the library names them */
    public static Map<Long, Compound> buildCompoundMap(AnalysisData library) {
        final Map<Long, Compound> map = new LinkedHashMap<>();
        for (Map.Entry<Long, AnalysisData.Entry> e : library.getEntries().entrySet()) {
            final AnalysisData.Entry entry = e.getValue();
            final Compound compound = new Compound();
            compound.setId(entry.getUuid());
            compound.setName(entry.getName());
            compound.setTimestamp(entry.getLastSaveDateMs());
            map.put(e.getKey(), compound);
        }
        return map;
    }
}
