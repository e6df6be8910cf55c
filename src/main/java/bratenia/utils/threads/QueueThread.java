package bratenia.utils.threads;

import bratenia.utils.events.NamedThread;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A thread that runs queued jobs in order. A job's failure goes to the handler queued with it.
 * shutdown() lets the jobs already queued run, then ends the thread.
 */
public final class QueueThread
{
    private static final Runnable STOP = () -> { };

    private final LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();
    private final Thread thread;

    public QueueThread(final String name)
    {
        thread = new NamedThread(name, this::drain);
        thread.setDaemon(true);
        thread.start();
    }

    private void drain()
    {
        while (true)
        {
            final Object[] job;
            try
            {
                job = queue.take();
            }
            catch (final InterruptedException e)
            {
                return;
            }
            if (job[0] == STOP)
            {
                return;
            }
            try
            {
                ((Runnable) job[0]).run();
            }
            catch (final RuntimeException e)
            {
                final Thread.UncaughtExceptionHandler handler = (Thread.UncaughtExceptionHandler) job[1];
                if (handler == null)
                {
                    thread.getUncaughtExceptionHandler().uncaughtException(thread, e);
                }
                else
                {
                    handler.uncaughtException(thread, e);
                }
            }
        }
    }

    /** Queues the job; a failure of it is handed to onError (null: the thread's own handler). */
    public void enqueue(final Runnable job, final Thread.UncaughtExceptionHandler onError)
    {
        queue.add(new Object[] { job, onError });
    }

    public void setThreadPriority(final int priority)
    {
        thread.setPriority(priority);
    }

    /** Runs the jobs already queued, then ends the thread. */
    public void shutdown()
    {
        queue.add(new Object[] { STOP, null });
    }
}
