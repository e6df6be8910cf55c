package bratenia.ccma.jcoupling;

import bratenia.ccma.core.units.ExpressionValue;

/** Number formats of the J-modifier editors. */
public final class JFormats
{
    /** A J value in Hz. */
    public static final ExpressionValue VALUE_FORMAT = ExpressionValue.of(0.0, 1000.0, 1, 3);

    private JFormats()
    {
    }
}
