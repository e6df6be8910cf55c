package bratenia.ccma.overlay;

import bratenia.ccma.analysis.app.source.DataSource;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.effect.EffectHistory;
import bratenia.ccma.graph.view.GraphState;
import bratenia.utils.events.FxThreads;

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
 * The spectra of a graph. Itself the shown spectrum: built with an owner, it lives as long as the
 * document and takes on the content of each spectrum the owner is given ({@link GraphState#setSpectrum});
 * its listeners (the {@link DataSource} of the document) keep it across file switches. It also holds
 * the spectra overlaid on the graph, each with its name, axis and file, in the order they were added.
 * {@link #size()} and {@link #isEmpty()} are the spectrum's; {@link #count()} counts the overlays.
 */
public class OverlayModel extends SpectralAxis implements DataSource, Iterable<Overlay> {
    private final GraphState owner;
    private final StateListener spectrumListener = what -> load();
    private final TreeMap<Overlay, Entry> overlays = new TreeMap<>();
    private final List<OverlayListener> overlayListeners = new CopyOnWriteArrayList<>();

    /** A model of overlays alone, following no document. */
    public OverlayModel() {
        this.owner = null;
    }

    public OverlayModel(final GraphState owner) {
        this.owner = owner;
        owner.addListener(spectrumListener, GraphState.GraphProperty.SPECTRUM);
    }

    /** Takes on the content of the spectrum the owner was given; with none, drops the data. */
    private void load() {
        final SpectralAxis s = owner.getShownSpectrum();
        if (s == null || s == this) {
            setFreqData(null);
            setTimeData(null);
            return;
        }
        setMagnetFreq(s.getMagnetFreq());
        setSpectralWidth(s.getSpectralWidth());
        setFreqDomainSize(s.getFreqDomainSize());
        setCalibPeak(s.getCalibPeak());
        setAcquisitionDate(s.getAcquisitionDate());
        setConversionDate(s.getConversionDate());
        setPh(s.getPh());
        setPhUncertainty(s.getPhUncertainty());
        setComment(s.getComment());
        setPulseSequence(s.getPulseSequence());
        setNumTransients(s.getNumTransients());
        setTemperature(s.getTemperature());
        setFirstDelay(s.getFirstDelay());
        setSourceInfo(s.getSourceInfo());
        setEffectHistory(new EffectHistory(s.getEffectHistory()));
        setReadOnlyFid(s.getReadOnlyFid());
        setTimeData(s.getTimeData());
        setFreqData(s.getFreqData());
        setIntensityRange(s.getVerticalSweep());
    }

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

    /**
     * Removes the spectra overlaid on the graph: the owner's, when it is an {@link OverlayState}, under
     * an update (as {@link HideOverlayAction}), which ends after the legend's listeners heard of it.
     */
    public void clearOverlays() {
        if (owner instanceof OverlayState) {
            owner.beginUpdate(getClass().getName());
            try {
                ((OverlayState) owner).getOverlays().clear();
            } finally {
                FxThreads.runLater(() -> owner.endUpdate(getClass().getName()));
            }
        } else {
            clear();
        }
    }

    /** Stops following the owner and removes the overlays. */
    public void reset() {
        if (owner != null) {
            owner.removeListener(spectrumListener);
        }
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
