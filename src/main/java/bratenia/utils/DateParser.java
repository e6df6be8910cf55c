package bratenia.utils;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Reads dates as written by spectrometers, data files and users; computes dates from now. */
public final class DateParser
{
    private static final String[] PATTERNS = {
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", //NON-NLS
        "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yy/MM/dd HH:mm:ss", "yy/MM/dd", //NON-NLS
        "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd", //NON-NLS
        "yyyyMMdd'T'HHmmss", "yyyyMMdd", "MMM d yyyy HH:mm:ss", "MMM d yyyy", "MMM d, yyyy", //NON-NLS
        "EEE MMM d HH:mm:ss zzz yyyy", "d-MMM-yyyy HH:mm:ss", "d-MMM-yyyy", "dd.MM.yyyy HH:mm:ss", //NON-NLS
        "dd.MM.yyyy" //NON-NLS
    };

    private DateParser()
    {
    }

    /**
     * The time in ms since the epoch of a date in one of the known forms (ISO, yyyy/MM/dd, Varian's
     * "MMM d yyyy", JCAMP's yy/MM/dd, or the locale's own), or null when none fits.
     */
    public static Long parse(final String text)
    {
        if (text == null || text.trim().isEmpty())
        {
            return null;
        }
        final String value = text.trim();
        for (final DateFormat format : formats())
        {
            format.setLenient(false);
            final ParsePosition position = new ParsePosition(0);
            final Date date = format.parse(value, position);
            if (date != null && position.getIndex() == value.length())
            {
                return date.getTime();
            }
        }
        return null;
    }

    private static List<DateFormat> formats()
    {
        final List<DateFormat> formats = new ArrayList<>();
        for (final String pattern : PATTERNS)
        {
            formats.add(new SimpleDateFormat(pattern, Locale.ENGLISH));
        }
        for (final int style : new int[] { DateFormat.SHORT, DateFormat.MEDIUM, DateFormat.LONG })
        {
            formats.add(DateFormat.getDateTimeInstance(style, style));
            formats.add(DateFormat.getDateInstance(style));
        }
        return formats;
    }

    /** Now moved by amount units of the Calendar field (such as Calendar.MONTH), in ms. */
    public static long fromNow(final int calendarField, final int amount)
    {
        final Calendar calendar = Calendar.getInstance();
        calendar.add(calendarField, amount);
        return calendar.getTimeInMillis();
    }

    public static long offsetFromNow(final int calendarField, final int amount)
    {
        return fromNow(calendarField, amount);
    }

    /** Midnight, local time, at the start of the day holding the time. */
    public static long startOfDay(final long timeMillis)
    {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** As startOfDay(long) for a Number or Date; the current day for anything else. */
    public static long startOfDay(final Object time)
    {
        if (time instanceof Number)
        {
            return startOfDay(((Number) time).longValue());
        }
        if (time instanceof Date)
        {
            return startOfDay(((Date) time).getTime());
        }
        return startOfDay(System.currentTimeMillis());
    }
}
