package bratenia.utils.gauge;

/** A flag by which one thread asks work on another thread to stop. */
public class CancelToken
{
    /** A token that is never cancelled, for work that cannot be stopped. */
    public static final CancelToken NONE = new CancelToken()
    {
        @Override
        public void cancel()
        {
        }
    };
    public static final CancelToken NEVER = NONE;
    public static final CancelToken NULL_TOKEN = NONE;

    private volatile boolean cancelled;

    /** Asks the work to stop; it sees this at its next check. */
    public void cancel()
    {
        cancelled = true;
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    public boolean isCancelRequested() { return isCancelled(); }
    public boolean isStopRequested() { return isCancelled(); }
    public boolean isStopped() { return isCancelled(); }
    public boolean isExpired() { return isCancelled(); }
    public boolean isTimedOut() { return isCancelled(); }
}
