package bratenia.ccma.overlay;

import bratenia.ccma.convert.SpectralAxis;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The spectra overlaid on a graph, each with its name, axis and file, in the order they were added.
 */
public class OverlayModel implements Iterable<Overlay> {
    private final TreeMap<Overlay, Entry> overlays = new TreeMap<>();
    private final List<OverlayListener> overlayListeners = new CopyOnWriteArrayList<>();

    /** Adds an overlay of the given spectrum, read from the given file, and tells the listeners. */
    public Overlay addOverlay(final String name, final SpectralAxis axis, final Path path) {
        Preconditions.checkNotNull(axis);
        final Overlay overlay = new Overlay(name);
        overlays.put(overlay, new Entry(name, axis, path));
        for (OverlayListener l : overlayListeners) {
            l.overlayAdded(overlay, name, axis, path);
        }
        return overlay;
    }

    public void removeOverlay(final Overlay overlay) {
        if (overlays.remove(overlay) != null) {
            for (OverlayListener l : overlayListeners) {
                l.overlayRemoved(overlay);
            }
        }
    }

    /** Removes every overlay, telling the listeners of each. */
    public void clear() {
        for (Overlay overlay : new ArrayList<>(overlays.keySet())) {
            removeOverlay(overlay);
        }
    }

    public void clearOverlays() {
        clear();
    }

    public void reset() {
        clear();
    }

    public synchronized void dispose() {
        overlays.clear();
        overlayListeners.clear();
    }

    public boolean containsOverlay(final Overlay overlay) {
        return overlay != null && overlays.containsKey(overlay);
    }

    public SortedSet<Overlay> getOverlays() {
        return Collections.unmodifiableSortedSet(new TreeSet<>(overlays.keySet()));
    }

    public SortedSet<Overlay> getSortedOverlays() {
        return getOverlays();
    }

    public Set<Overlay> getOverlaySet() {
        return getOverlays();
    }

    public int count() {
        return overlays.size();
    }

    public int getCount() {
        return count();
    }

    public int getOverlayCount() {
        return count();
    }

    public int size() {
        return count();
    }

    public boolean isEmpty() {
        return overlays.isEmpty();
    }

    public String getName(final Overlay overlay) {
        return entry(overlay).name;
    }

    public Path getPath(final Overlay overlay) {
        return entry(overlay).path;
    }

    public SpectralAxis getAxis(final Overlay overlay) {
        return entry(overlay).axis;
    }

    public SpectralAxis getSpectrum(final Overlay overlay) {
        return getAxis(overlay);
    }

    public SpectralAxis getSpectrumData(final Overlay overlay) {
        return getAxis(overlay);
    }

    /** The spectrometer frequency (MHz) the overlay was recorded at. */
    public double getFrequency(final Overlay overlay) {
        return getAxis(overlay).getMagnetFreq();
    }

    public void addListener(final OverlayListener listener) {
        Preconditions.checkNotNull(listener);
        overlayListeners.add(listener);
    }

    public void removeListener(final OverlayListener listener) {
        overlayListeners.remove(listener);
    }

    public void addOverlayListener(final OverlayListener listener) {
        addListener(listener);
    }

    public void removeOverlayListener(final OverlayListener listener) {
        removeListener(listener);
    }

    @Override
    public Iterator<Overlay> iterator() {
        return getOverlays().iterator();
    }

    private Entry entry(final Overlay overlay) {
        final Entry e = overlays.get(overlay);
        Preconditions.checkArgument(e != null, "not-in-overlaymodel");
        return e;
    }

    private static final class Entry {
        private final String name;
        private final SpectralAxis axis;
        private final Path path;

        private Entry(final String name, final SpectralAxis axis, final Path path) {
            this.name = name;
            this.axis = axis;
            this.path = path;
        }
    }
}
