package bratenia.utils.events;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javafx.application.Platform;

/**
 * A value computed on the FX thread for a caller on any thread: execute() (or one of its other
 * names) runs compute() there, waits, hands the value to onResult() and returns it. Subclasses
 * override compute() or one of the names it hands on to, in this order; they may declare any
 * return type, the value being taken as T.
 */
public abstract class BackgroundTask<T>
{
    /** Computes the value on the FX thread and waits for it. */
    @SuppressWarnings("unchecked")
    public T execute()
    {
        final AtomicReference<Object> result = new AtomicReference<>();
        FxThreads.runAndWait(() -> {
            result.set(compute());
            onResult((T) result.get());
        });
        return (T) result.get();
    }

    public T start() { return execute(); }
    public T get() { return execute(); }
    public T invokeAndWait() { return execute(); }
    public T runAndWait() { return execute(); }
    public T runAndGet() { return execute(); }

    protected Object compute() { return call(); }
    protected Object call() { return create(); }
    protected Object create() { return createParts(); }
    protected Object createParts() { return doInBackground(); }

    protected Object doInBackground()
    {
        throw new UnsupportedOperationException(getClass().getName() + " computes nothing"); //NON-NLS
    }

    /** Called on the FX thread with the computed value. */
    protected void onResult(final T value)
    {
    }

    /**
     * Computes a value on the FX thread and waits for it; starts the FX toolkit first when no
     * one has (as in a build tool that hosts the caller).
     */
    public static <V> V callOnFxThread(final Supplier<V> supplier)
    {
        try
        {
            Platform.startup(() -> { });
        }
        catch (final IllegalStateException alreadyStarted)
        {
            // the toolkit runs already
        }
        return new BackgroundTask<V>()
        {
            @Override
            protected Object compute()
            {
                return supplier.get();
            }
        }.execute();
    }
}
