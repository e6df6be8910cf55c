/*
 * Tests AbstractTask as an undoable command and TaskExecutor as a sequential runner. Add changes a
 * shared counter and builds its reverse through createEdit, and copy is expected to return that
 * reverse. The executor test submits a failing background task and then an FX task, and uses a
 * latch to wait for the second. JavaFX is started once per class, so that tasks meant for the FX
 * thread can run.
 */
package bratenia.utils.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.utils.tasks.TaskExecutor;
import bratenia.utils.undo.UndoableEdit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AbstractTaskTest
{
    /** A counter command: forward adds, undoing subtracts; its reverse is made under createEdit. */
    static final class Add extends AbstractTask
    {
        /**
         * A one-element array shared by a command and its reverse, so both change the same total.
         */
        final int[] total;
        final int amount;

        Add(final int[] total, final int amount, final boolean undoing)
        {
            // The first flag is false here, so Add does not ask for the FX thread; in the executor
            // test, true makes a task run on FX.
            super(false, true, undoing);
            this.total = total;
            this.amount = amount;
        }

        @Override
        protected String getUndoMenuName()
        {
            return "Undo Add";
        }

        @Override
        public void run()
        {
            super.run();
            total[0] += isUndoing() ? -amount : amount;
        }

        @Override
        public UndoableEdit createEdit()
        {
            // The reverse keeps the same total and amount but flips undoing. Traced: running
            // Add(5) takes the total from 0 to 5, and running its reverse takes it back to 0.
            return new Add(total, amount, !isUndoing());
        }

        @Override
        public boolean canMerge(final UndoableEdit later)
        {
            // Any later Add is accepted for merging, whatever its amount.
            return later instanceof Add;
        }
    }

    @BeforeAll
    static void startFx()
    {
        try
        {
            // Platform.startup throws IllegalStateException when the JavaFX toolkit is already
            // running, and catching it lets this class run either way.
            Platform.startup(() -> { });
        }
        catch (final IllegalStateException alreadyStarted)
        {
            // started by another test
        }
    }

    @Test
    void copyReachesTheReverseUnderAnyOfItsNames()
    {
        final int[] total = { 0 };
        final Add add = new Add(total, 5, false);
        add.run();
        // copy yields the reverse built by createEdit, and its undo name comes from
        // getUndoMenuName.
        final UndoableEdit undo = add.copy();
        undo.run();
        assertEquals(0, total[0]);
        assertEquals("Undo Add", undo.getUndoName());
        assertTrue(add.mergeWith(new Add(total, 1, false)));
        // This plain task with both flags false has no reverse: copy gives null and it refuses to
        // merge.
        final AbstractTask plain = new AbstractTask(false, false)
        {
        };
        assertNull(plain.copy());
        assertFalse(plain.mergeWith(add));
    }

    @Test
    void executorRunsInOrderOnItsThreadAndFxTasksOnFx() throws InterruptedException
    {
        final List<String> log = new ArrayList<>();
        final List<Throwable> failures = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        // The handler collects each throwable that escapes a submitted task.
        final TaskExecutor executor = new TaskExecutor("test", (thread, error) -> failures.add(error));
        executor.submit(new AbstractTask(false, false)
        {
            @Override
            public void run()
            {
                super.run();
                log.add("bg:" + Platform.isFxApplicationThread());
                // This throw reaches the handler but does not stop the executor, so the next task
                // still runs.
                throw new IllegalStateException("step failed");
            }
        });
        executor.submit(new AbstractTask(true, false)
        {
            @Override
            public void run()
            {
                super.run();
                log.add("fx:" + Platform.isFxApplicationThread());
                done.countDown();
            }
        });
        // The latch is released only by the FX task, which runs second. The log then shows
        // submission order and the thread each task ran on.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        executor.shutdown();
        assertEquals(List.of("bg:false", "fx:true"), log);
        assertEquals(1, failures.size());
        assertSame(IllegalStateException.class, failures.get(0).getClass());
    }
}
