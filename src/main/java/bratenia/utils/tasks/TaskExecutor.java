package bratenia.utils.tasks;

import bratenia.utils.events.FxThreads;
import bratenia.utils.events.NamedThread;
import bratenia.utils.task.AbstractTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Runs tasks one after another on its own thread, in the order they were submitted; a task that
 * must run on the FX thread is handed there and waited for. A task's failure goes to the reporter.
 */
public final class TaskExecutor
{
    private final ExecutorService executor;
    private final Thread.UncaughtExceptionHandler reporter;
    private volatile Thread thread;

    public TaskExecutor(final String name, final Thread.UncaughtExceptionHandler reporter)
    {
        this.reporter = reporter;
        this.executor = Executors.newSingleThreadExecutor(r -> {
            final Thread t = new NamedThread(name + " tasks", r); //NON-NLS
            t.setDaemon(true);
            thread = t;
            return t;
        });
    }

    /** Queues the task; calls after shutdown() are ignored. */
    public void submit(final AbstractTask task)
    {
        if (!executor.isShutdown())
        {
            try
            {
                executor.execute(() -> runTask(task));
            }
            catch (final RejectedExecutionException ignored)
            {
                // shut down meanwhile; the task is ignored as documented
            }
        }
    }

    public void execute(final AbstractTask task) { submit(task); }
    public void run(final AbstractTask task) { submit(task); }

    private void runTask(final AbstractTask task)
    {
        try
        {
            if (task.isFxTask())
            {
                FxThreads.runAndWait(task);
            }
            else
            {
                task.run();
            }
        }
        catch (final RuntimeException | Error e)
        {
            if (reporter == null)
            {
                throw e;
            }
            reporter.uncaughtException(thread, e);
        }
    }

    /** Lets the queued tasks finish and then stops the thread. */
    public void shutdown()
    {
        executor.shutdown();
    }
}
