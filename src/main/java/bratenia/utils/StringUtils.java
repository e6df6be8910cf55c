package bratenia.utils;

/** The older name of the string helpers; each member hands on to {@link StringUtils2}. */
public final class StringUtils
{
    private StringUtils()
    {
    }

    public static String format(final String pattern, final Object... args)
    {
        return StringUtils2.format(pattern, args);
    }

    public static boolean isBlank(final String text)
    {
        return StringUtils2.isBlank(text);
    }

    public static boolean isEmpty(final String text)
    {
        return StringUtils2.isEmpty(text);
    }

    public static int naturalCompare(final String a, final String b)
    {
        return StringUtils2.compareNatural(a, b);
    }
}
