package bratenia.utils.export;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import bratenia.utils.files.FileUtils;
import bratenia.utils.log.Log;

/**
 * Utility class for reading/writing objects from/to files.
 */
public abstract class ObjectPersister {

    private final Class adapterClass;
    private boolean keyed = false;

    /**
     * Constructor.
     *
     * @param adapterClass ParsingAgentClass
     */
    protected ObjectPersister(Class adapterClass) {
        checkNotNull(adapterClass);
        this.adapterClass = adapterClass;

        if (newAdapter() == null) {
            throw new IllegalArgumentException("couldn't create persist adapter");
        }
    }

    /**
     * Sets whether xor encryption is used when reading and writing.
     */
    public final void setKeyed(boolean value) {
        this.keyed = value;
    }

    private ParsingAgent newAdapter() {
        try {
            return (ParsingAgent) adapterClass.getConstructor((Class[]) null).newInstance((Object[]) null);
        } catch (Throwable ex) {
            Log.logThrowable(ex);
            return null;
        }
    }

    /**
     * Reads file contents.
     *
     * @param filePath File path to read.
     * @return Object read from the file or null if file could not be read.
     */
    public final Object readFile(Path filePath) {
        checkNotNull(filePath);
        Object result = null;

        try (InputStream inStr = Files.newInputStream(filePath);
            BufferedInputStream bufferedInStr = new BufferedInputStream(inStr);) {
            result = readStream(bufferedInStr);
        } catch (IOException ex) {
            Log.logWithCause("Unexpected read error", ex);
        }

        return result;
    }

    /**
     * Read an object from an input stream. Never throws.
     *
     * @param inStream Input stream to read.
     * @return Read instance.
     */
    public final Object readStream(InputStream inStream) {
        checkNotNull(inStream);
        Object o = null;
        try {
            if (keyed) {
                inStream = new XorInputStream(inStream);
            }
            ParsingAgent parser = newAdapter();
            o = parser.convert(inStream);
        } catch (Throwable t) {
            Log.logWithCause("Unexpected read error", t);
        }
        return o;
    }

    /**
     * Read an object from a byte array.
     *
     * @return Read instance.
     */
    public final Object readBytes(byte[] bytes) {
        checkNotNull(bytes);
        checkArgument(bytes.length > 0);
        return readStream(new ByteArrayInputStream(bytes));
    }

    /**
     * Reads objects from the given input files. Requires that all objects be read
     * before any errors are reported.
     *
     * Use readStream instead if this is not required.
     *
     * @param streams Streams to read.
     * @return an output list of each object or null if any one object could not
     * read.
     */
    public final List readAll(List streams) {
        checkNotNull(streams);
        checkArgument(!streams.isEmpty());

        List list = null;

        try {
            List actualStreams = new ArrayList(streams.size());
            for (Iterator i = streams.iterator(); i.hasNext();) {
                InputStream inputStream = (InputStream) i.next();
                if (keyed) {
                    inputStream = new XorInputStream(inputStream);
                }
                actualStreams.add(inputStream);
            }

            ParsingAgent parser = newAdapter();
            list = parser.convertAll(actualStreams);

        } catch (IOException ex) {
            Log.logWithCause("Unexpected read error", ex);
        }

        return list;
    }

    /**
     * Writes an object to an output stream.
     *
     * @param o Object to write.
     * @param outStream OutputStream to write to.
     * @return success.
     */
    public boolean writeStream(Object o, OutputStream outStream) {
        checkNotNull(o);
        checkNotNull(outStream);
        boolean success = true;

        try {

            // Serialize into memory first, then copy to the stream
            byte[] inputBytes = toBytes(o);
            FileUtils.copyStream(new ByteArrayInputStream(inputBytes),
                new BufferedOutputStream(outStream),
                2048);

        } catch (Throwable t) {
            Log.logThrowable(t);
            success = false;
        }

        return success;
    }

    /**
     * Writes contents of o into XmlWriter w. Use caution since XmlWriter cannot be
     * opened or closed in this method.
     *
     * @param o Object to write.
     * @param w Writer to write to - this writer is left open.
     * @return success.
     */
    public boolean writeTo(Object o, XmlWriter w) {
        checkNotNull(o);
        checkNotNull(w);
        boolean success = true;

        try {
            ParsingAgent parser = newAdapter();
            parser.write(w, o);
        } catch (Throwable t) {
            Log.logThrowable(t);
            success = false;
        }

        return success;
    }

    /**
     * Writes out object to a file.
     *
     * @param o Object to persist.
     * @param out File path to write to.
     * @return success.
     */
    public boolean writeFile(Object o, Path out) {
        checkNotNull(out);
        checkNotNull(o);

        boolean success = true;

        try (OutputStream foutStream = Files.newOutputStream(out)) {
            success = writeStream(o, foutStream);
        } catch (IOException ex) {
            Log.logThrowable(ex);
            success = false;
        }

        return success;
    }

    /**
     * Writes an object to a byte array, if possible. Never throws.
     *
     * @param o Object to write.
     * @return Byte array with results, or null.
     */
    public byte[] toBytes(Object o) {
        checkNotNull(o);
        byte[] byteArray = null;

        try (ByteArrayOutputStream baout = new ByteArrayOutputStream();
            XorOutputStream xorOut = new XorOutputStream(baout, keyed);
            XmlWriter xmlWriter = XmlWriter.create(xorOut)) {
            ParsingAgent parser = newAdapter();
            parser.write(xmlWriter, o);
            xmlWriter.flush();
            byteArray = baout.toByteArray();
        } catch (Throwable t) {
            Log.logThrowable(t);
        }

        return byteArray;
    }

}
