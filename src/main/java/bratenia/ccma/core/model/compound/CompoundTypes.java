package bratenia.ccma.core.model.compound;

import bratenia.ccma.compound.AnalysisMethod;

/**
 * The fit styles a compound can have, and the one a new compound starts with.
 */
public final class CompoundTypes
{
    /** the type of a new compound: fitted by its peaks */
    public static final AnalysisMethod DEFAULT_TYPE = AnalysisMethod.PEAK_BASED;

    private CompoundTypes()
    {
    }

    /** @return whether the type is the one a new compound starts with */
    public static boolean isDefault(final AnalysisMethod type)
    {
        return type == DEFAULT_TYPE;
    }
}
