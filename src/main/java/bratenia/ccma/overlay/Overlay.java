package bratenia.ccma.overlay;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Identity of one spectrum overlaid on a graph. Its data lives in the {@link OverlayModel}; overlays
 * sort in the order they were added.
 */
public final class Overlay implements Comparable<Overlay> {
    private static final AtomicLong COUNTER = new AtomicLong();

    private final long serial = COUNTER.incrementAndGet();
    private final String name;

    Overlay(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public int compareTo(final Overlay o) {
        return Long.compare(serial, o.serial);
    }

    @Override
    public String toString() {
        return "Overlay[" + name + "]";
    }
}
