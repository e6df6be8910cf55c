package bratenia.utils.events;

import bratenia.utils.log.Log;

/** A thread that carries a name for logs and thread dumps and logs what it fails with. */
public class NamedThread extends Thread
{
    public NamedThread(final String name)
    {
        this(name, null);
    }

    public NamedThread(final String name, final Runnable target)
    {
        super(target, name);
        setUncaughtExceptionHandler((thread, error) -> {
            Log.log("Uncaught exception in thread " + thread.getName()); //NON-NLS
            Log.logThrowable(error);
        });
    }
}
