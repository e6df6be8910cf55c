package bratenia.utils.events;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.scene.Cursor;
import javafx.stage.Window;

/**
 * JavaFX thread helpers: thread checks, hand-off to and from the FX application thread, the busy
 * cursor. The callers use several names for the same operation; each alias delegates to one method.
 */
public final class FxThreads
{
    private static volatile boolean busy = false;
    private static final AtomicInteger BACKGROUND_COUNT = new AtomicInteger();
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
        final Thread thread = new NamedThread("FxThreads background " + BACKGROUND_COUNT.incrementAndGet(), r);
        thread.setDaemon(true);
        return thread;
    });

    private FxThreads()
    {
    }

    /** True on the JavaFX application thread. */
    public static boolean isFxThread()
    {
        return Platform.isFxApplicationThread();
    }

    /** Checks that the calling thread is (onFx true) or is not (onFx false) the FX thread; throws if not. */
    public static void checkFxThread(final boolean onFx)
    {
        checkFxThread(onFx, null);
    }

    public static void checkFxThread(final boolean onFx, final String message)
    {
        if (isFxThread() != onFx)
        {
            final String text = (message != null ? message + ": " : "") + (onFx ? "must be called on the FX thread, not on " //NON-NLS
                    : "must not be called on the FX thread, called on ") + Thread.currentThread().getName(); //NON-NLS
            throw new IllegalStateException(text);
        }
    }

    /**
     * Always queues the task on the FX thread, even when called there: callers rely on it running
     * after the current code (e.g. a constructor) has finished.
     */
    public static void runLater(final Runnable task)
    {
        Platform.runLater(task);
    }

    /**
     * Runs the task on the FX thread and waits for it; runs it directly when already there. An
     * unchecked exception of the task is thrown again to the caller.
     */
    public static void runAndWait(final Runnable task)
    {
        callAndWait(() -> {
            task.run();
            return null;
        });
    }

    /** Computes a value on the FX thread and waits for it. */
    private static <T> T callAndWait(final Callable<T> task)
    {
        final FutureTask<T> future = new FutureTask<>(task);
        if (isFxThread())
        {
            future.run();
        }
        else
        {
            Platform.runLater(future);
        }
        try
        {
            return future.get();
        }
        catch (final InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        catch (final java.util.concurrent.ExecutionException e)
        {
            final Throwable cause = e.getCause();
            if (cause instanceof RuntimeException)
            {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error)
            {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        }
    }

    /**
     * Runs the task now when called on the FX thread, so that the change is applied when this
     * returns; from another thread it is queued on the FX thread.
     */
    public static void runOnFxThread(final Runnable task)
    {
        if (isFxThread())
        {
            task.run();
        }
        else
        {
            Platform.runLater(task);
        }
    }

    /** Runs the task on a daemon background thread. */
    public static void runInBackground(final Runnable task)
    {
        BACKGROUND.execute(task);
    }


    /** Shows the wait cursor on every window while busy. */
    public static void setBusy(final boolean isBusy)
    {
        busy = isBusy;
        runLater(() -> {
            for (final Window window : Window.getWindows())
            {
                if (window.getScene() != null)
                {
                    window.getScene().setCursor(busy ? Cursor.WAIT : null);
                }
            }
        });
    }

    /** Whether the FX platform exits when its last window closes. */
    public static void setImplicitExit(final boolean implicitExit)
    {
        Platform.setImplicitExit(implicitExit);
    }

    // Other names the callers use for the same operations. The setters say whether the caller
    // needs the FX thread: true checks that it runs there; false (work or a dialog that may run
    // on either thread) asks nothing.
    public static void checkThread(final boolean onFx) { checkFxThread(onFx); }
    public static void check(final boolean onFx) { checkFxThread(onFx); }
    public static void checkOnFx(final boolean onFx) { checkFxThread(onFx); }
    public static void checkEventThread(final boolean onFx) { checkFxThread(onFx); }
    public static void assertFxThread(final boolean onFx) { checkFxThread(onFx); }
    public static void assertFxThread(final boolean onFx, final String message) { checkFxThread(onFx, message); }
    public static void assertFx(final boolean onFx) { checkFxThread(onFx); }
    public static void assertGraphicsThread(final boolean onFx) { checkFxThread(onFx); }
    public static void assertGraphicsThread(final boolean onFx, final String message) { checkFxThread(onFx, message); }
    public static void ensure(final boolean onFx) { checkFxThread(onFx); }
    public static void ensureFx(final boolean onFx) { checkFxThread(onFx); }
    public static void ensureFxThread(final boolean onFx) { checkFxThread(onFx); }
    public static void requireFxThread(final boolean onFx) { checkFxThread(onFx); }
    public static void setAllowFxThread(final boolean onFx) { requireFx(onFx); }
    public static void setBlockingAllowed(final boolean onFx) { requireFx(onFx); }
    public static boolean isGraphicsThread() { return isFxThread(); }
    public static void runOnEventThread(final Runnable task) { runOnFxThread(task); }
    public static void runLaterOnFx(final Runnable task) { runLater(task); }
    public static void invokeLater(final Runnable task) { runLater(task); }
    /** Runs now when on the FX thread, else on it and waits: callers use the result right after. */
    public static void runOnFx(final Runnable task) { runAndWait(task); }
    public static void invokeAndWait(final Runnable task) { runAndWait(task); }
    public static void setEnforced(final boolean onFx) { requireFx(onFx); }
    public static void setEnabled(final boolean onFx) { requireFx(onFx); }
    public static void setActive(final boolean onFx) { requireFx(onFx); }
    public static void setStrict(final boolean onFx) { requireFx(onFx); }
    public static void setFxEnabled(final boolean onFx) { requireFx(onFx); }
    public static void setRecording(final boolean onFx) { requireFx(onFx); }
    public static void setWaitForFx(final boolean onFx) { requireFx(onFx); }
    public static void setSuspended(final boolean onFx) { requireFx(onFx); }

    private static void requireFx(final boolean onFx)
    {
        if (onFx)
        {
            checkFxThread(true);
        }
    }
}
