package bratenia.ccma.cnxreader;

import bratenia.ccma.compound.Compound;

import bratenia.ccma.analysis.io.CnxReader;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the compounds a legacy CNX analysis refers to from its compound library.
 */
public final class LegacyMapLoader {
    /** The name of the library last read by {@link #compoundsFromLibrary}. */
    private static volatile String libraryName = null;

    private LegacyMapLoader() {
    }

    /**
     * Reads the compound library of a legacy library file (.cnxlib, the CNX container of an
     * analysis library).
     * @return analyte id to compound, or null when the file holds no library
     */
    public static Map<Long, Compound> compoundsFromLibrary(Path file) {
        final String fileName = file.getFileName().toString();
        final int dot = fileName.lastIndexOf('.');
        libraryName = dot > 0 ? fileName.substring(0, dot) : fileName;
        final AnalysisData library = CnxReader.readAnalysis(file);
        return library == null ? null : buildCompoundMap(library);
    }

    public static String getLibraryName() {
        return libraryName;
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
