package bratenia.ccma.application.format;

import bratenia.ccma.application.AppDefaults;

import java.text.NumberFormat;

/**
 * Number formats for values shown in legends and labels, with the display precision of
 * {@link AppDefaults}.
 */
public final class DecimalFormats
{
    private DecimalFormats()
    {
    }

    /** @return a format for plain values */
    public static NumberFormat getValueFormat()
    {
        return AppDefaults.getNumberFormat();
    }

    /** @return a format for intensities (heights, scales) */
    public static NumberFormat intensity()
    {
        return AppDefaults.HEIGHT.getFormat();
    }
}
