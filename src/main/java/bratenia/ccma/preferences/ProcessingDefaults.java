package bratenia.ccma.preferences;

import bratenia.ccma.processor.ProcessorLimits;
import bratenia.utils.range.Range;

/**
 * Defaults of the automatic processing steps.
 */
public final class ProcessingDefaults {

    /** Range of the shim correction reference frequency, as fractions of the spectral width. */
    public static final Range shimCorrectionFreqRange = ProcessorLimits.SHIM_RANGE;

    private ProcessingDefaults() {
    }
}
