package bratenia.ccma.core.data.compound;

import java.util.HashMap;

/**
 * The unit variables an expression of a chemical shift may use, by name, each as its size in ppm:
 * "ppm" is 1 and "hz" is one hertz at the compound's magnet frequency (MHz), so "4.7 - 3*hz" is a
 * shift 3 Hz below 4.7 ppm.
 */
public final class ReferenceUnit extends HashMap<String, Double>
{
    public static final String PPM = "ppm";
    public static final String HZ = "hz";

    public ReferenceUnit(final double magnetFrequencyMHz)
    {
        put(PPM, 1.0);
        if (magnetFrequencyMHz > 0.0)
        {
            put(HZ, 1.0 / magnetFrequencyMHz);
        }
    }
}
