package bratenia.ccma.core.engine.files;

import bratenia.ccma.convert.Spectrum;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSortedSet;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The spectrum files loaded into an editor document, in the order they were loaded, each with the
 * spectrum read from it. Listeners hear of every file added or removed.
 */
public final class SpectrumFileList {
    private final Map<SpectrumFile, Spectrum> spectra = new TreeMap<>();
    private final List<SpectrumFileListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Adds a file that has been read.
     *
     * @return the new entry
     */
    public SpectrumFile add(final Path path, final String name, final Spectrum spectrum) {
        Preconditions.checkNotNull(path);
        Preconditions.checkNotNull(spectrum);
        final SpectrumFile file = new SpectrumFile(path, name);
        synchronized (spectra) {
            spectra.put(file, spectrum);
        }
        for (SpectrumFileListener listener : listeners) {
            listener.fileLoaded(file, file.getName(), spectrum, path);
        }
        return file;
    }

    /**
     * Removes a file; nothing happens if it is not in the list.
     *
     * @return whether the file was in the list
     */
    public boolean remove(final SpectrumFile file) {
        final boolean removed;
        synchronized (spectra) {
            removed = spectra.remove(file) != null;
        }
        if (removed) {
            for (SpectrumFileListener listener : listeners) {
                listener.fileRemoved(file);
            }
        }
        return removed;
    }

    /** Removes every file, telling the listeners of each. */
    public void clear() {
        for (SpectrumFile file : getFiles()) {
            remove(file);
        }
    }

    public int size() {
        synchronized (spectra) {
            return spectra.size();
        }
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    /** A snapshot of the files, first loaded first. */
    public SortedSet<SpectrumFile> getFiles() {
        synchronized (spectra) {
            return ImmutableSortedSet.copyOf(spectra.keySet());
        }
    }

    /**
     * @return the spectrum read from the file
     * @throws IllegalArgumentException if the file is not in the list
     */
    public Spectrum getSpectrum(final SpectrumFile file) {
        final Spectrum spectrum;
        synchronized (spectra) {
            spectrum = spectra.get(file);
        }
        Preconditions.checkArgument(spectrum != null, "not in the list: %s", file);
        return spectrum;
    }

    /** The entry of the given path, or {@code null}. */
    public SpectrumFile find(final Path path) {
        for (SpectrumFile file : getFiles()) {
            if (file.getPath().equals(path)) {
                return file;
            }
        }
        return null;
    }

    public void addListener(final SpectrumFileListener listener) {
        Preconditions.checkNotNull(listener);
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(final SpectrumFileListener listener) {
        listeners.remove(listener);
    }
}
