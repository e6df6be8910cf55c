package bratenia.utils.events;

/** Sleeps without throwing: an interrupt ends the sleep early and stays set on the thread. */
public final class Sleeper
{
    private Sleeper()
    {
    }

    /** Sleeps the given milliseconds; returns false if interrupted. */
    public static boolean sleep(final long millis)
    {
        if (millis <= 0)
        {
            return !Thread.currentThread().isInterrupted();
        }
        try
        {
            Thread.sleep(millis);
            return true;
        }
        catch (final InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Sleeps until the given System.currentTimeMillis() time; returns false if interrupted. */
    public static boolean sleepUntil(final long timeMillis)
    {
        long remaining;
        while ((remaining = timeMillis - System.currentTimeMillis()) > 0)
        {
            if (!sleep(remaining))
            {
                return false;
            }
        }
        return true;
    }
}
