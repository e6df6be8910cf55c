/*
 * Tests the FX thread utilities. It covers the checks that throw on the wrong thread, which
 * setters require the FX thread, immediate versus queued runs, how runAndWait rethrows, the two
 * background task classes, a task that merges repeated schedules into one run, and a flag binding
 * that reports only changes of its overall state, even when another thread changes it during a
 * report. An extra empty runAndWait serves as a barrier, so work queued with runLater has run
 * before the assertions.
 */
package bratenia.utils.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FxThreadsTest
{
    @BeforeAll
    static void startFx()
    {
        try
        {
            Platform.startup(() -> { });
        }
        catch (final IllegalStateException alreadyStarted)
        {
            // started by another test
        }
    }

    @Test
    void threadChecksFailOnTheWrongThread()
    {
        // On the test thread, checkFxThread(false) passes and assertFxThread(true) throws; on the
        // FX thread, check(true) passes and checkThread(false) throws. So the boolean names the
        // thread the caller must be on.
        FxThreads.checkFxThread(false);
        assertThrows(IllegalStateException.class, () -> FxThreads.assertFxThread(true));
        FxThreads.runAndWait(() -> {
            FxThreads.check(true);
            assertThrows(IllegalStateException.class, () -> FxThreads.checkThread(false));
        });
    }

    @Test
    void settersCheckOnlyWhereTheCallerNeedsTheFxThread()
    {
        // setEnforced throws when called off the FX thread, while setEnabled(false) is accepted
        // from the test thread. The other setters are called only on the FX thread.
        assertThrows(IllegalStateException.class, () -> FxThreads.setEnforced(true));
        FxThreads.setEnabled(false);
        FxThreads.runAndWait(() -> {
            FxThreads.setWaitForFx(true);
            FxThreads.setEnabled(false);
            FxThreads.setStrict(false);
        });
    }

    @Test
    void runOnFxThreadRunsNowThereWhileRunLaterQueues()
    {
        final List<String> order = new ArrayList<>();
        // On the FX thread, runOnFxThread and runOnEventThread run their work at once, before the
        // caller continues, while runLater queues its task behind the current one. The second
        // runAndWait waits for that queued task, which is why "queued" comes last.
        FxThreads.runAndWait(() -> {
            FxThreads.runLater(() -> order.add("queued"));
            FxThreads.runOnFxThread(() -> order.add("now"));
            FxThreads.runOnEventThread(() -> order.add("now too"));
            order.add("caller");
        });
        FxThreads.runAndWait(() -> { });
        assertEquals(List.of("now", "now too", "caller", "queued"), order);
    }

    @Test
    void runAndWaitRunsOnTheFxThreadAndRethrows()
    {
        final List<Boolean> seen = new ArrayList<>();
        FxThreads.runAndWait(() -> seen.add(Platform.isFxApplicationThread()));
        assertEquals(List.of(true), seen);
        // invokeAndWait rethrows the body's unchecked exception as it is, not wrapped, keeping its
        // message.
        final IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> FxThreads.invokeAndWait(() -> { throw new IllegalArgumentException("boom"); }));
        assertEquals("boom", e.getMessage());
    }

    @Test
    void backgroundTaskComputesOnFxAndReturnsTheValue()
    {
        // get returns the value computed by create; the thread name it returns shows that create
        // ran on the JavaFX application thread.
        final String name = new BackgroundTask<String>()
        {
            @Override
            protected String create()
            {
                return Thread.currentThread().getName();
            }
        }.get();
        assertTrue(name.contains("JavaFX Application Thread"), name);
    }

    @Test
    void backgroundTask2ComputesOffFxAndDeliversOnFx() throws InterruptedException
    {
        final CountDownLatch done = new CountDownLatch(1);
        final List<Object> seen = new ArrayList<>();
        // compute runs off the FX thread and finished runs on it, so the expected list is false
        // and then true. compute is declared to return Object, while finished receives a Boolean.
        new BackgroundTask2<Boolean>()
        {
            @Override
            protected Object compute()
            {
                return Platform.isFxApplicationThread();
            }

            @Override
            protected void finished(final Boolean computedOnFx)
            {
                seen.add(computedOnFx);
                seen.add(Platform.isFxApplicationThread());
                done.countDown();
            }
        }.start();
        // Actions before countDown happen-before the return from await, so the test thread sees
        // both entries that the FX thread wrote.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(List.of(false, true), seen);
    }

    @Test
    void coalescingTaskRunsOnceForManySchedules()
    {
        final AtomicInteger runs = new AtomicInteger();
        final CoalescingTask task = new CoalescingTask()
        {
            @Override
            public void run()
            {
                runs.incrementAndGet();
            }
        };
        // Three schedules made within one FX task. The following empty runAndWait lets the pending
        // run happen, and only one run is counted.
        FxThreads.runAndWait(() -> {
            task.schedule();
            task.schedule();
            task.schedule();
        });
        FxThreads.runAndWait(() -> { });
        assertEquals(1, runs.get());
    }

    @Test
    void flagBindingReportsOnlyChangesOfTheWholeFlag()
    {
        final List<Boolean> changes = new ArrayList<>();
        final FlagBinding flag = new FlagBinding()
        {
            @Override
            public void onChanged(final boolean isSet)
            {
                changes.add(isSet);
            }
        };
        // Raising a and then b changes the overall flag once, to true. Lowering a leaves b raised,
        // so the flag stays set, and removing b clears it, which is the second and last reported
        // change.
        flag.raise("a");
        flag.raise("b");
        flag.lower("a");
        assertTrue(flag.isSet());
        flag.remove("b");
        assertFalse(flag.isRaised());
        assertEquals(List.of(true, false), changes);
    }

    @Test
    void flagBindingEndsOnTheStateOfTheFlagWhenAnotherThreadChangesItMeanwhile() throws Exception
    {
        final List<Boolean> changes = new ArrayList<>();
        final CountDownLatch reporting = new CountDownLatch(1);
        final CountDownLatch removed = new CountDownLatch(1);
        final FlagBinding flag = new FlagBinding()
        {
            @Override
            public void onChanged(final boolean isSet)
            {
                // The true report signals the remover and then waits up to 500 ms for its remove
                // to finish, so the remove happens while this report is still in progress.
                if (isSet)
                {
                    reporting.countDown();
                    try
                    {
                        removed.await(500, TimeUnit.MILLISECONDS); // the other thread's remove may run meanwhile
                    }
                    catch (final InterruptedException e)
                    {
                        // Restores the interrupt status so it is not lost; the report then goes on
                        // to record its value.
                        Thread.currentThread().interrupt();
                    }
                }
                changes.add(isSet); // the remover's change is done before its latch opens
            }
        };
        // The remover waits for the true report to begin, then removes a and opens its latch.
        final Thread remover = new Thread(() -> {
            try
            {
                reporting.await();
            }
            catch (final InterruptedException e)
            {
                return;
            }
            flag.remove("a");
            removed.countDown();
        });
        remover.start();
        flag.add("a");
        // The timed join stops waiting after five seconds, so a stuck remover makes the assertions
        // fail instead of hanging the test.
        remover.join(5000);
        assertFalse(flag.isSet());
        // Even though the remove finished during the true report, the false report is recorded
        // after it, so the last report matches the flag's final unset state.
        assertEquals(List.of(true, false), changes);
    }
}
