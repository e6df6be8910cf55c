package bratenia.ccma.core.engine.files;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One spectrum file loaded into an editor document: where it came from and the name it is shown
 * under. Files are ordered by when they were loaded, so the first file of a
 * {@link SpectrumFileList} is the one loaded first.
 */
public final class SpectrumFile implements Comparable<SpectrumFile> {
    private static final AtomicLong NEXT_SERIAL = new AtomicLong();

    private final long serial;
    private final Path path;
    private final String name;

    /**
     * @param path the file the spectrum was read from
     * @param name the name the spectrum is shown under; the file name when {@code null}
     */
    public SpectrumFile(final Path path, final String name) {
        Preconditions.checkNotNull(path);
        this.serial = NEXT_SERIAL.getAndIncrement();
        this.path = path;
        this.name = name != null ? name : String.valueOf(path.getFileName());
    }

    public Path getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    @Override
    public int compareTo(final SpectrumFile other) {
        return Long.compare(serial, other.serial);
    }

    @Override
    public String toString() {
        return name + " (" + path + ")";
    }
}
