/*
 * Subscribes one keyless sink and two keyed sinks, publishes a keyed event and a plain event, and
 * drains the FX queue before checking. A keyed event reaches its key's sink and the keyless sink,
 * while a plain event reaches only the keyless one. After every subscription is removed,
 * checkNoListeners passes on the FX thread; with one subscriber left it throws
 * IllegalStateException.
 */
package bratenia.utils.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EventBusTest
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

    /** A subscriber with identity equality, as the bus keeps subscribers in hash sets. */
    static final class Sink
    {
        /**
         * Records the events each sink receives, in arrival order.
         */
        final List<String> got = new ArrayList<>();
    }

    @Test
    void keyedEventsReachTheirKeyAndTheKeylessSubscribers()
    {
        final EventBus<Sink> bus = new EventBus<>();
        final Sink keyless = new Sink();
        final Sink onA = new Sink();
        final Sink onB = new Sink();
        bus.subscribe(keyless);
        bus.subscribeWithFlag(false, onA, "A");
        bus.subscribeWithFlag(false, onB, "B");
        bus.publish("A", sink -> sink.got.add("a-event"));
        bus.publish(sink -> sink.got.add("plain"));
        // An empty runAndWait returns only after the tasks queued before it have run, so any
        // deliveries queued on the FX thread are complete by then.
        FxThreads.runAndWait(() -> { });
        assertEquals(List.of("a-event", "plain"), keyless.got);
        assertEquals(List.of("a-event"), onA.got);
        assertEquals(List.of(), onB.got);
        bus.unsubscribe(onA, "A");
        bus.unsubscribe(onB, "B");
        bus.unsubscribe(keyless);
        FxThreads.runAndWait(bus::checkNoListeners);
        bus.subscribe(keyless);
        // runAndWait rethrows the exception from the FX thread, so assertThrows can catch it here.
        assertThrows(IllegalStateException.class, () -> FxThreads.runAndWait(bus::checkNoListeners));
    }
}
