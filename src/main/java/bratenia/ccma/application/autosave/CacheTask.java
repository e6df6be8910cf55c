package bratenia.ccma.application.autosave;

import bratenia.utils.log.Log;

/** An operation on the autosave cache, run in order by the cache's worker thread; callers may wait for its result. */
abstract class CacheTask implements Runnable {
    private Object result = null;
    private boolean done = false;

    protected abstract Object execute();

    @Override
    public final void run() {
        Object value = null;
        try {
            value = execute();
        } catch (Throwable t) {
            Log.logWithCause("Autosave cache operation failed:", t);
        } finally {
            synchronized (this) {
                result = value;
                done = true;
                notifyAll();
            }
        }
    }

    /** Waits until the task has run and gives its result (null if it failed). */
    public synchronized Object get() {
        while (!done) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return result;
    }
}
