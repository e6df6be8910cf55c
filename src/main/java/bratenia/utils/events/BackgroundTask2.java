package bratenia.utils.events;

import bratenia.utils.log.Log;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Work done off the FX thread whose result is then handed to done() on the FX thread. start()
 * (or execute()) returns at once. Subclasses override compute() and done(), or one of the names
 * they hand on to, in the order written here. A failure of compute() is logged and done() is not
 * called.
 */
public abstract class BackgroundTask2<T>
{
    private static final AtomicInteger COUNT = new AtomicInteger();

    /** Starts the work on a new background thread. */
    @SuppressWarnings("unchecked")
    public void start()
    {
        new NamedThread("BackgroundTask2-" + COUNT.incrementAndGet(), () -> { //NON-NLS
            final Object result;
            try
            {
                result = compute();
            }
            catch (final RuntimeException e)
            {
                Log.logThrowable(e);
                return;
            }
            FxThreads.runLater(() -> done((T) result));
        }).start();
    }

    public void execute() { start(); }

    protected Object compute() { return call(); }
    protected Object call() { return doInBackground(); }

    protected Object doInBackground()
    {
        throw new UnsupportedOperationException(getClass().getName() + " computes nothing"); //NON-NLS
    }

    /** Called on the FX thread with the result of compute(). */
    protected void done(final T result) { onSuccess(result); }
    protected void onSuccess(final T result) { finished(result); }
    protected void finished(final T result) { onResult(result); }
    protected void onResult(final T result) { onFinished(result); }
    protected void onFinished(final T result) { finish(result); }

    protected void finish(final T result)
    {
    }

    /** Computes with the supplier off the FX thread, then hands the value to the consumer on it. */
    public static <V> void run(final Supplier<V> supplier, final Consumer<V> consumer)
    {
        new BackgroundTask2<V>()
        {
            @Override
            protected Object compute()
            {
                return supplier.get();
            }

            @Override
            protected void done(final V result)
            {
                consumer.accept(result);
            }
        }.start();
    }
}
