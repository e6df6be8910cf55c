package bratenia.ccma.conversion;

import bratenia.ccma.analysis.io.cnx.CnxFile;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Outcome of converting one file: the settings used, the failures recorded (empty on success) and
 * the CNX file built (null on failure).
 */
public final class ConversionResult {
    private final ConversionSettings settings;
    private final Set entries;
    private final CnxFile cnxFile;

    public ConversionResult(ConversionSettings settings, Set entries, CnxFile cnxFile) {
        this.settings = settings;
        this.entries = Collections.unmodifiableSet(new HashSet(entries));
        this.cnxFile = cnxFile;
    }

    public ConversionSettings getSettings() {
        return settings;
    }

    /** @return the failures recorded during conversion */
    public Set getEntries() {
        return entries;
    }

    public CnxFile getCnxFile() {
        return cnxFile;
    }
}
