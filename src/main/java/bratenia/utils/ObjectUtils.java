package bratenia.utils;

import bratenia.utils.events.Sleeper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Objects;

/** Null-safe equality, lenient boolean parsing, memory reports and a reachability probe. */
public final class ObjectUtils
{
    private static final int REACH_TIMEOUT_MS = 3000;

    private ObjectUtils()
    {
    }

    /** Null-safe equality: two nulls are equal. Primitives compare by their boxed values. */
    public static boolean equal(final Object a, final Object b)
    {
        return Objects.equals(a, b);
    }

    public static boolean areEqual(final Object a, final Object b)
    {
        return equal(a, b);
    }

    public static boolean isEqual(final Object a, final Object b)
    {
        return equal(a, b);
    }

    /** TRUE for true/yes/on/1, FALSE for false/no/off/0 (any case, trimmed), null for anything else. */
    public static Boolean parseBoolean(final String text)
    {
        if (text == null)
        {
            return null;
        }
        switch (text.trim().toLowerCase(Locale.ROOT))
        {
            case "true": case "yes": case "on": case "1": //NON-NLS
                return Boolean.TRUE;
            case "false": case "no": case "off": case "0": //NON-NLS
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    /** As parseBoolean, with false for text that is not a boolean. */
    public static boolean toBoolean(final String text)
    {
        return Boolean.TRUE.equals(parseBoolean(text));
    }

    /** Asks the JVM to collect garbage, then waits the given milliseconds. */
    public static void suggestGc(final long waitMillis)
    {
        System.gc();
        System.runFinalization();
        Sleeper.sleep(waitMillis);
    }

    /** One line with the heap in use, committed and maximum, in MB. */
    public static String describeMemory()
    {
        final Runtime runtime = Runtime.getRuntime();
        final long mb = 1024L * 1024L;
        final long total = runtime.totalMemory();
        return String.format("Memory: %d MB used, %d MB committed, %d MB max", //NON-NLS
                (total - runtime.freeMemory()) / mb, total / mb, runtime.maxMemory() / mb);
    }

    /** True when the URI can be opened; for http(s) the server must answer below 400. */
    public static boolean isReachable(final URI uri)
    {
        if (uri == null)
        {
            return false;
        }
        try
        {
            final URLConnection connection = uri.toURL().openConnection();
            connection.setConnectTimeout(REACH_TIMEOUT_MS);
            connection.setReadTimeout(REACH_TIMEOUT_MS);
            if (connection instanceof HttpURLConnection)
            {
                final HttpURLConnection http = (HttpURLConnection) connection;
                http.setRequestMethod("HEAD"); //NON-NLS
                try
                {
                    return http.getResponseCode() < 400;
                }
                finally
                {
                    http.disconnect();
                }
            }
            connection.connect();
            connection.getInputStream().close();
            return true;
        }
        catch (final IOException | IllegalArgumentException e)
        {
            return false;
        }
    }
}
