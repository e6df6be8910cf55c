package bratenia.utils.export;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.ImmutableList;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import bratenia.utils.log.Log;

/**
 * Wrapper class for a zipped file.
 */
public final class ZipArchive implements AutoCloseable, Iterable<ZipEntry> {

    private final Path archivePath;
    private final List entries;
    private final List openStreams = new LinkedList();

    /**
     * Constructor.
     *
     * Will not create a file if it does not exist.
     *
     * @param file Existing archive file to read.
     */
    public ZipArchive(Path file) {
        checkNotNull(file);
        checkArgument(Files.exists(file));
        this.archivePath = file;
        this.entries = ImmutableList.copyOf(readEntries());
    }

    @Override
    public Iterator<ZipEntry> iterator() {
        return entries.iterator();
    }

    /**
     * Finds a named entry in the archive.
     *
     * @param name Name of entry to find.
     * @return A zip entry if a file within the archive with the given name exists.
     */
    public ZipEntry findEntry(String name) {
        for (Object entryO : entries) {
            ZipEntry entry = (ZipEntry) entryO;
            if (entry.getName().equals(name)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Finds a named entry in the archive and returns it as an input stream.
     *
     * @param name Name of entry to find.
     */
    public InputStream openNamedEntry(String name) {
        try {
            checkNotNull(name);
            checkArgument(!"".equals(name.trim()));

            ZipEntry entry = findEntry(name);
            if (entry == null) {
                throw new ZipException("Entry: " + name + " does not exist!");
            } else {
                return openEntry(entry);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns input stream to named zip entry. Throws ZipException if no entry of
     * that name exists in the archive.
     *
     * @param entry Entry to get. Must be named after entry in archive but does not need
     * to be the exact same entry.
     * @return Input stream to named entry.
     */
    public InputStream openEntry(ZipEntry entry) {
        try {
            checkNotNull(entry);

            ZipInputStream zipInputStream = openZipStream();
            ZipEntry next = zipInputStream.getNextEntry();
            
            while (next != null) {
                if (next.getName().equals(entry.getName())) {
                    return new BufferedInputStream(zipInputStream);
                }
                next = zipInputStream.getNextEntry();
            }

            throw new ZipException("Entry: " + entry.getName() + " does not exist!");
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Global call to close all open streams.
     */
    @Override
    public void close() {
        for (Object streamO : openStreams) {
            InputStream stream = (InputStream) streamO;
            try {
                stream.close();
            } catch (Throwable t) {
                Log.logWithCause("ERROR: couldn't close " + stream, t);
            }
        }
    }

    /**
     * Returns list of zip entries.
     *
     * @return List of zip entries.
     */
    private List readEntries() {
        try {
            List entries = new LinkedList();

            try (ZipInputStream zis = openZipStream();) {
                ZipEntry zipEntry = null;
                while ((zipEntry = zis.getNextEntry()) != null) {
                    entries.add(zipEntry);
                    zis.closeEntry();
                }
            }

            return entries;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public ZipInputStream openZipStream() throws IOException {
        InputStream inStream = Files.newInputStream(archivePath);
        try {
            InputStream buffered = new BufferedInputStream(inStream);
            InputStream xor = new XorInputStream(buffered);
            ZipInputStream zipInputStream = new ZipInputStream(xor);
            openStreams.add(zipInputStream);
            return zipInputStream;
        } catch (Throwable t) {
            try {
                inStream.close();
            } catch (IOException e) {
                t.addSuppressed(e);
            }
            throw t;
        }
    }

    /**
     * Rethrows any throwable unchanged without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
