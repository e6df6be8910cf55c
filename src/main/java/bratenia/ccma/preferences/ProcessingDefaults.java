package bratenia.ccma.preferences;

import bratenia.utils.range.Range;

/**
 * Defaults of the automatic processing steps.
 */
public final class ProcessingDefaults {

    /**
     * Range of the shim correction reference height, in multiples of the spectral width: any
     * positive height, so the reference keeps the measured height.
     */
    public static final Range shimCorrectionFreqRange = new Range(Double.MIN_NORMAL, Double.POSITIVE_INFINITY);

    private ProcessingDefaults() {
    }
}
