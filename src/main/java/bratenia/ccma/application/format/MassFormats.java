package bratenia.ccma.application.format;

import bratenia.ccma.application.AppDefaults;

import java.text.NumberFormat;

/**
 * Number formats for molecular weights.
 */
public final class MassFormats
{
    private MassFormats()
    {
    }

    /** @return a format for molecular weights in g/mol */
    public static NumberFormat mass()
    {
        return AppDefaults.WEIGHT_FORMAT.getFormat();
    }
}
