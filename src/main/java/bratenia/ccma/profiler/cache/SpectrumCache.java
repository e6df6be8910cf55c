package bratenia.ccma.profiler.cache;

import bratenia.ccma.analysis.io.cnx.CnxFile;
import bratenia.ccma.analysis.io.cnx.CnxFileIo;
import bratenia.ccma.profiler.ProfilerApplication;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the last few CNX files the Profiler read, so that stepping back and forth between files of
 * a folder does not read them again. A file changed on disk since it was read is read again.
 */
public final class SpectrumCache {
    /** How many files are kept. */
    static final int CAPACITY = 4;

    private final Map<Path, Entry> entries = new LinkedHashMap<Path, Entry>(CAPACITY, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Path, Entry> eldest) {
            return size() > CAPACITY;
        }
    };

    private static final class Entry {
        final FileTime modified;
        final CnxFile file;

        Entry(FileTime modified, CnxFile file) {
            this.modified = modified;
            this.file = file;
        }
    }

    public SpectrumCache(ProfilerApplication context) {
        Preconditions.checkNotNull(context);
    }

    /**
     * Reads the CNX file, or returns the copy read before when the file has not changed since.
     *
     * @return the file, or null when it cannot be read as a CNX file
     */
    public synchronized CnxFile read(Path path) {
        Preconditions.checkNotNull(path);
        Path key = path.toAbsolutePath().normalize();
        FileTime modified;
        try {
            modified = Files.getLastModifiedTime(key);
        } catch (IOException e) {
            entries.remove(key);
            return null;
        }
        Entry entry = entries.get(key);
        if (entry == null || !entry.modified.equals(modified)) {
            CnxFile file = CnxFileIo.readCnx(key);
            entry = file == null ? null : new Entry(modified, file);
            if (entry == null) {
                entries.remove(key);
            } else {
                entries.put(key, entry);
            }
        }
        return entry == null ? null : entry.file;
    }

    /** Forgets a file, as when it was saved from this Profiler. */
    public synchronized void invalidate(Path path) {
        entries.remove(path.toAbsolutePath().normalize());
    }

    public synchronized void dispose() {
        entries.clear();
    }
}
