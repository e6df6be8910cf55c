package bratenia.ccma.customizer;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.core.units.ExpressionValue;

/**
 * The limits and display precision of the values the Compound Builder edits.
 */
public final class CustomizerDefaults
{
    /** the calibration concentration of a compound, in mM */
    public static final ExpressionValue DEFAULT_FORMAT = AppDefaults.CONCENTRATION;

    private CustomizerDefaults()
    {
    }
}
