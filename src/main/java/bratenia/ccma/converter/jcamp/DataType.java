package bratenia.ccma.converter.jcamp;

import java.util.Locale;

/**
 * The JCAMP-DX DATA TYPE (or NTUPLES) of a block: an NMR FID, an NMR spectrum, a peak table (not
 * readable here), or anything else.
 */
enum DataType {
    FID, SPECTRUM, PEAK_TABLE, UNKNOWN;

    /** Reads values such as "NMR FID", "NMR SPECTRUM", "nD NMR SPECTRUM" or "NMR PEAK TABLE". */
    static DataType parse(String value) {
        if (value == null) {
            return UNKNOWN;
        }
        final String v = value.toUpperCase(Locale.ROOT);
        if (v.contains("PEAK")) {
            return PEAK_TABLE;
        } else if (v.contains("FID")) {
            return FID;
        } else if (v.contains("SPECTRUM")) {
            return SPECTRUM;
        }
        return UNKNOWN;
    }
}
