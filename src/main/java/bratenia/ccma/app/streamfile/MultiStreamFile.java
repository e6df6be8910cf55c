package bratenia.ccma.app.streamfile;

import bratenia.utils.events.FxThreads;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.EOFException;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Read-only container file holding several named character streams.
 */
public final class MultiStreamFile {

    /**
     * The reader.
     */
    private final PageBuffer reader;

    /**
     * The file path.
     */
    private final Path path;

    /**
     * Stream offsets by name.
     */
    private final Map streamIndex = Maps.newTreeMap();

    /**
     * Openness.
     */
    private boolean open = false;

    /**
     * The currently open stream.
     */
    private Object currentStream = null;

    /*
     * Open a multi-file and load its index.
     */
    private MultiStreamFile(final Path path) {

        // Turns off FxThreads for the calling code before any file access takes place.
        FxThreads.setEnabled(false);

        // Path must exist.
        Preconditions.checkNotNull(path);

        this.path = path;
        this.reader = new PageBuffer(path);
        open = true;

        // Load the stream index.
        boolean okay = true;
        // Loading the index is the only step; a failure discards the half-built object through the
        // exception below.
        if ( okay ) { okay = loadIndex(); }

        // If something is wrong, crap out.
        if ( okay == false) {
            // Thrown so open can log it and return null; the channel opened above is closed first.
            try {
                reader.closeChannel();
            }
            catch (IOException ignored) {
                // Nothing more can be done here.
            }
            throw new IllegalStateException("Initialization error occured.");
        }

        assert streamIndex.containsKey("--==index==--");
    }

    /**
     * Open the given MultiStreamFile.
     *
     * @param  path only if the given pathname exists.
     * @return MultiStreamFile or null on error.
     */
    public static MultiStreamFile open(final Path path) {

        FxThreads.setEnabled(false);

        // Must exist.
        MultiStreamFile result = null;
        // A missing file yields null rather than an exception, and so does any construction
        // failure.
        if ( path != null && Files.exists(path) ) {
            try {
                result = new MultiStreamFile(path);
            }
            catch ( Exception error ) {
                Log.logWithCause( "Couldn't create a MultiStreamFile out of " + path, error );
                result = null;
            }
        }

        return result;
    }

    /**
     * Close the open stream, if any, and the file.
     *
     * @throws IOException if the file can't be closed.
     */
    public void close() throws IOException {

        // Are we open?
        if ( ! open ) {
            return;
        }

        // Are we streaming?
        if ( currentStream != null ) {
            ((StreamReader)currentStream).close();
        }

        // Holds because StreamReader.close clears currentStream when it is the current stream.
        assert currentStream == null : "stream should be null now";
        reader.closeChannel();
        open = false;
    }

    /**
     * Reads the whole stream index and uses it to configure the open file.
     *
     * @return true if the index was loaded
     */
    private boolean loadIndex() {

        // The index can't be read while another stream is open.
        if ( currentStream != null ) {
            Log.log("Can't loadStreamIndex if a reader/writer is open");
            return false;
        }

        // Load the index stream in a try-with-resources block that
        // automatically closes the stream.
        boolean result = true;
        // The index stream always sits at offset 0 and must be readable before any other stream,
        // so loadIndex runs with no stream open.
        try (Reader indexReader = this.getReader("--==index==--")) {

            if ( indexReader != null ) {

                // Create a line reader around the raw character stream and clear the index.
                LineNumberReader index = new LineNumberReader(indexReader);
                streamIndex.clear();

                // Read lines and load stream details until we run out.
                while (true) {

                    // Get the next 'line' and the offset described on the one after that.
                    final String name = index.readLine();
                    // The index is a sequence of line pairs: a stream name, then its decimal
                    // offset in the file, e.g. "data" then "2048".
                    final String offsetLine = index.readLine();
                    Long offset = null;
                    try {
                        offset = Long.valueOf(offsetLine);
                    }
                    catch (NumberFormatException suck) {
                        // Missing or malformed offset, treated as corrupt below.
                    }

                    // No name?
                    if ( name == null ) {

                        // If I haven't already seen a bare '--==index==--' then I'm corrupt.
                        if ( streamIndex.containsKey("--==index==--") == false ) {
                            fail();
                        }

                        // Otherwise, we've read the whole index and I'm all happy.
                        break;
                    }

                    // Do we have all the necessary data?
                    boolean corrupt = false;
                    corrupt |= offsetLine == null;
                    corrupt |= offset == null;
                    corrupt |= name == null;
                    // A blank name is corrupt; name cannot be null at this point, so this check
                    // never throws.
                    corrupt |= "".equals(name.trim());

                    // How about the data look good?
                    corrupt |= offset != null && offset > reader.size();
                    // An offset equal to the file size is accepted here, although no start marker
                    // can be read there.
                    corrupt |= offset != null && offset < 0;

                    if ( corrupt ) {
                        fail();
                    }

                    // Just once.
                    if ( streamIndex.containsKey(name) ) {
                        // A duplicate name marks the file corrupt rather than overriding the
                        // earlier entry.
                        fail();
                    }

                    // Store the name, and the offset of the name...
                    streamIndex.put(name, offset);
                }
            }
            else {
                Log.log("Couldn't obtain index stream reader");
                return false;
            }
        }
        catch (IOException error) {
            // Corruption from fail arrives here as an IOException, so the constructor sees false.
            Log.logThrowable(error);
            result = false;
        }

        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "[MultiStreamFile: " + path + "]";
    }

    /*
     * Reports a corrupt file.
     */
    private void fail() throws IOException {
        throw new IOException("Found Corrupt MultiStreamFile");
    }

    /**
     * Simply obtain a stream reading stream onto the MultiStreamFile
     *
     * @param identifier to open
     * @return a new reader on the stream
     */
    public Reader getReader(final String identifier) {

        // Must use a name if you want a stream.
        if ( identifier == null || "".equals(identifier.trim()) ) {
            throw new IllegalArgumentException("Can't use empty identifier");
        }

        // Warn when the file is already closed.
        if ( this.open == false ) {
            Log.log("Warning: can't create reader from closed MSF.");
        }

        // Attempt to build the reader.
        StreamReader result = null;
        // Only one stream may be open at a time, because all readers share a single page buffer
        // position.
        if ( this.currentStream != null ) {
            Log.log("Tried to create reader when this MultiStreamFile" + "already has a CharacterStream open: " + this.currentStream );
            Log.log("Close " + this.currentStream + " first.");
            result = null;
        }
        else {

            // Get the offset of the stream identified in the index.
            Long offset = null;

            // If this is the index stream, it's easy.
            if ( "--==index==--".equals(identifier) ) {
                // The index stream is resolved without the index map, which lets loadIndex read it
                // before the map is filled.
                offset = 0L;
            }
            else {
                offset = (Long) streamIndex.get(identifier);
            }

            if ( offset != null ) {
                try {
                    result = new StreamReader(offset, identifier);
                    // The stream becomes current only after its start marker was verified.
                    this.currentStream = result;
                }
                catch (IOException error) {
                    Log.logWithCause( "Couldn't get MSFReader \"" + identifier + "\"", error );
                    result = null;
                }
            }
            else {
                Log .log("Warning: \"" + identifier + "\" is not a valid character stream in " + this.toString() );
                result = null;
            }
        }

        return result;
    }

    /**
     * Return all stream identifiers.
     *
     * @return a set of stream identifiers
     */
    public Set getStreamNames() {
        final TreeSet result = Sets.newTreeSet();
        result.addAll(streamIndex.keySet());
        // The index stream is listed in the map but is never reported as a stream name.
        result.remove("--==index==--");
        return result;
    }

    /**
     * The singular question.
     *
     * @param identifier to check
     * @return true if the index contains the identifier
     */
    public boolean hasStream(final String identifier) {
        return streamIndex.containsKey(identifier);
    }

    /**
     * Reader on a single stream of the file; see getReader.
     */
    private final class StreamReader extends Reader {

        /**
         * The identifier.
         */
        private final String name;

        /**
         * True if empty.
         */
        private boolean eof = false;

        public StreamReader(final long offset, final String name) throws IOException {
            super();

            if ( offset < 0 ) {
                throw new IllegalArgumentException("MSFReader can't have negative starting location");
            }

            // Enter name please.
            if ( name == null || "".equals(name.trim()) ) {
                throw new IllegalArgumentException("Can't have empty name");
            }

            // Jump to there.
            this.name = name;
            reader.seek(offset);

            // Every stream begins with a start marker.
            final char start = reader.readChar();
            if ( start != '\u001c' ) {
                Log.log("BAD START?: " + Integer.toHexString(start));
                fail();
            }
        }

        @Override
        public void close() {
            // Close only frees the slot; the shared channel stays open until close.
            if (currentStream == this) {
                currentStream = null;
            }
        }

        @Override
        public boolean ready() {
            return true;
        }

        @Override
        public int read(final char[] cbuf, int off, final int len) throws IOException {

            if ( off < 0 ) {
                throw new IllegalArgumentException("Can't write this array!");
            }

            // Fill the requested range or stop at the end of the stream.
            int actual = 0;
            // Stops at len chars or at end of stream; chars spent on jump markers are not counted.
            for (int i = off; i < off + len && ! eof; i++) {

                // Get something.
                char next = 0;
                try {
                    next = reader.readChar();
                }
                catch (EOFException eof) {
                    this.eof = true;
                    break;
                }

                // End of the line?
                if ( next == '\u001e' ) {
                    eof = true;
                    break;
                }
                else if ( next == '\u001d' ) {
                    // Jump to the offset that continues the stream.
                    long skip = reader.readLong();
                    if ( skip < 0 || skip > reader.size() ) {
                        fail();
                    }
                    reader.seek(skip);
                    i--;
                }
                else if ( next == '\u001c' ) {
                    // A start marker inside a stream means the file is corrupt.
                    fail();
                }
                else {
                    cbuf[i] = next;
                    actual++;
                }
            }

            if ( eof ) {
                eof = true;
                // Returns -1 only when end of stream comes before any char was read, following the
                // Reader contract.
                if ( actual == 0 ) {
                    actual = -1;
                }
            }

            return actual;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return "[MSFReader: " + name + "]";
        }

    }

    /**
     * Paged, read-only view of the file.
     */
    private static final class PageBuffer {

        /**
         * Reads from.
         */
        private final FileChannel channel;

        /**
         * The loaded page.
         */
        private final ByteBuffer buffer;

        /**
         * File offset of the loaded page, or -1 if none is loaded.
         */
        private long pageStart;

        /**
         * Length of the file.
         */
        private long length;

        /**
         * From the File.
         *
         * @param file to buffer
         */
        PageBuffer(final Path file) {

            Preconditions.checkNotNull(file);

            try {

                // Get a channel for reading.
                channel = FileChannel.open(file, StandardOpenOption.READ);

                pageStart = -1;
                length = channel.size();

                // One page of bytes.
                buffer = ByteBuffer.wrap(new byte[1024]);
                // The buffer holds 1024 bytes, i.e. 512 chars, and every read must fit inside one
                // such page.
                buffer.rewind();
            }
            catch ( IOException ioe ) {
                throw sneakyThrow(ioe);
            }
        }

        /**
         * Characters read from the file are rotated and offset by the location
         * of the character.
         *
         * @param c to decode
         * @param offset from beginning of stream that thine char started
         * @return the decoded char.
         */
        public static final char decodeChar(final char c, final long offset) {
            // Each char is shifted by 1337 plus its byte offset and wrapped into 0..65535. E.g.
            // raw 1400 at offset 10 decodes to 53.
            long result = (c - 1337 - offset);
            if (result < 0) {
                result = 65536 + (result % 65536);
            }
            return (char) result;
        }

        private void ensureBuffered(final long readSize) throws IOException {

            // A read must fit in one page; larger reads would overrun the buffer.
            assert readSize < buffer.capacity() : "must read on a single page!";

            final long pos = position();
            boolean needLoad = pageStart == -1;
            // Reloads when the read would reach the page end, starting the new page at the current
            // position.
            needLoad |= pos + readSize >= pageStart + buffer.capacity();
            needLoad |= buffer.remaining() < readSize;
            if ( needLoad ) {
                loadPage(pos);
            }
            if ( buffer.remaining() < readSize ) {
                throw new EOFException();
            }

            assert pageStart >= 0 && pageStart <= pos && pos <= pageStart + buffer.capacity() : "illegal boundaries for page";
        }

        private void loadPage(final long position) throws IOException {

            assert position >= 0 : "illegal page position";

            buffer.clear();
            channel.read(buffer, position);
            buffer.flip();

            pageStart = position;
        }

        /**
         * Before any page is loaded the position reads as 0.
         */
        public long position() {
            long result = 0L;
            if ( pageStart >= 0 ) {
                result = buffer.position() + pageStart;
            }
            return result;
        }

        public void seek(long position) throws IOException {

            // Negative positions are clamped to 0.
            if (position < 0) {
                position = 0;
            }

            int size = size();
            // Positions past the end are moved to the last byte, so a following read runs into end
            // of file.
            if (position > size) {
                // skip past stream to end
                position = size - 1;
            }

            // Is the position already within the loaded page?
            boolean load = pageStart >= 0;
            load &= position >= pageStart;
            load &= position < pageStart + buffer.limit();

            // A seek within the loaded page only moves the buffer position and avoids a reread.
            if ( load ) {
                this.buffer.position((int) (position - pageStart));
            }
            else {
                loadPage(position);
            }

            assert ( position == position() );
        }

        public void closeChannel() throws IOException {
            channel.close();
        }

        /**
         * The cast to int depends on the file being no larger than Integer.MAX_VALUE bytes; only
         * the assertion enforces it.
         */
        public int size() {
            assert length >= 0;
            assert length <= Integer.MAX_VALUE;
            return (int) length;
        }

        public char readChar() throws IOException {

            // The position is taken before reading, since decoding depends on where the char
            // starts.
            final long charpos = position();
            ensureBuffered(2);
            final char next = buffer.getChar();
            final char result = decodeChar(next, charpos);

            return result;
        }

        /**
         * Jump offsets are stored raw and are not decoded like chars.
         */
        public long readLong() throws IOException {
            ensureBuffered(Long.SIZE / Byte.SIZE);
            return buffer.getLong();
        }

        /*
         * Rethrows a checked exception without declaring it.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
            // The unchecked cast lets a checked IOException leave the constructor without a throws
            // clause.
            throw (T) thrown;
        }
    }
}
