package bratenia.utils;

/** Dates entered in date fields: they name days, so they are kept as the day's start. */
public final class DateUtils
{
    private DateUtils()
    {
    }

    /** @see DateParser#parse(String) */
    public static Long parse(final String text)
    {
        return DateParser.parse(text);
    }

    /** The start of the day holding the time; null stays null. */
    public static Long normalize(final Long timeMillis)
    {
        return timeMillis == null ? null : DateParser.startOfDay(timeMillis.longValue());
    }
}
