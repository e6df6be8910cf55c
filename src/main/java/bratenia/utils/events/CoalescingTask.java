package bratenia.utils.events;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A coalesced unit of work to be executed on the UI thread.
 */
public abstract class CoalescingTask
{
	private AtomicBoolean scheduled=new AtomicBoolean(false);
	
	private final Runnable runner=() -> {
		// The flag is cleared before run() starts, so a schedule() call made during run() queues
		// one more run.
		if (scheduled.getAndSet(false)) run();
	};
	
	/**
	 * Schedule/rescheduled the task to run async on the UI thread.
	 * <p>
	 * Subsequent calls to this method will be ignored until the
	 * scheduled run() method begins.
	 */
	public void schedule() {
		// Only the call that flips the flag from false to true posts a runner; every later call
		// joins that pending run.
		if(scheduled.compareAndSet(false,true)) {
			FxThreads.runLater(runner);
		}
	}
	
	/** The task to execute. */
	public abstract void run();
}
