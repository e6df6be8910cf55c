package bratenia.ccma.compound;

/**
 * How a compound is fitted: by its peaks (line shapes) or by the regions (areas) its clusters cover.
 */
public enum AnalysisMethod
{
    PEAK_BASED, REGION_BASED;

    /** @return the method with the name (any case), or null for null or an unknown name */
    public static AnalysisMethod fromString(final String name)
    {
        if (name != null)
            for (final AnalysisMethod m : values())
                if (m.name().equalsIgnoreCase(name.trim()))
                    return m;
        return null;
    }
}
