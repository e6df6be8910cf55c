package bratenia.ccma.application;

import bratenia.ccma.core.units.ExpressionValue;

/** Number formats shared by the application's fields. */
public final class AppFormats
{
    /** A magnet frequency in MHz, within the frequencies the application accepts. */
    public static final ExpressionValue FREQUENCY_FORMAT = ExpressionValue.of(
            AppDefaults.MAGNET_FREQUENCY.getMin().doubleValue(), AppDefaults.MAGNET_FREQUENCY.getMax().doubleValue(), 1, 3);

    private AppFormats()
    {
    }
}
