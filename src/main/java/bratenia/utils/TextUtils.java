package bratenia.utils;

/** Text helpers; each member hands on to {@link StringUtils2}. */
public final class TextUtils
{
    private TextUtils()
    {
    }

    public static boolean isBlank(final String text)
    {
        return StringUtils2.isBlank(text);
    }
}
