package bratenia.utils.files;

import bratenia.ccma.application.BuildInfo;
import bratenia.utils.Platform2;
import bratenia.utils.StringUtils2;
import bratenia.utils.events.FxThreads;
import bratenia.utils.gauge.CancelToken;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemLoopException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.text.Font;

/**
 * Collection of static utility methods for File I/O
 *
 */
public final class FileUtils {

    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * Splits on the platform separator and drops empty parts, so a leading or doubled separator
     * adds no elements.
     */
    private static final Splitter PATH_SPLITTER = Splitter.on(FileSystems.getDefault().getSeparator()).omitEmptyStrings();
    private static final DateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MMM-dd-HH.mm.ss");
    
    /**
     * Get a list of files from a DragEvent.
     * Note: This method creates a platform specific list of Path objects
     * @param de a DRAG_DROPPED event
     * @return the list of files dropped, or null if none
     */
    public static List<Path> getDroppedFiles(DragEvent de) {
    	
        Preconditions.checkArgument(de.getEventType() == DragEvent.DRAG_DROPPED);
        FxThreads.checkFxThread(true);

        // Stays null when the drag carries no files, never empty.
        List<Path> droppedFiles = null;

        Dragboard dragboard = de.getDragboard();
        if (dragboard.hasFiles()) {
        	// Converted into a new list at once, so the result does not depend on the dragboard
        	// after the event ends.
        	droppedFiles = Lists.newArrayList(Iterables.transform(dragboard.getFiles(), (file) -> {
        		if (Platform2.isMac()) {
        			try {
        				// On the Mac dropped file names can arrive URL-encoded, so they are
        				// decoded first; if decoding fails the plain path below is used.
        				return Paths.get(URLDecoder.decode(file.toString().replace("+", "%2B"), "UTF-8"));
        			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
        			}
        		}

        		return file.toPath();
        	}));
        }

        return droppedFiles;
    }

    /**
     * Delete a file if it exists.
     * @param path - the file to delete.
     * @return true iff the path as given was deleted.  False if it wasn't present,
     *         couldn't be deleted, or path is null.
     */
    public static boolean deleteFile(Path path) {

        FxThreads.checkFxThread(false);

        if (path != null) {
            try {
                return Files.deleteIfExists(path);
            } catch (IOException e) {
                Log.logWithCause("ERROR deleting file:", e);
            }
        }

        return false;
    }

    /**
     * Copy the entire tree at source to target.  Files already present at target are replaced.
     * The target must not lie within the source tree.
     * <pre>
     * Example:
     * 
     *      copyTree (Paths.get ("foo/bar"), Paths.get ("foo/baz"))
     * 
     * results in the contents of foo/bar being copied into:
     * 
     *      foo/baz
     * </pre>
     */
    public static boolean copyTree(final Path source, final Path target) {

        Preconditions.checkNotNull(source);
        Preconditions.checkState(Files.exists(source), source + " doesn't exist");
        Preconditions.checkNotNull(target);

        FxThreads.checkFxThread(false);

        final FileVisitor<Path> copier = new SimpleFileVisitor<Path>() {

            public FileVisitResult createTargetDirectory(Path dir, BasicFileAttributes attr)
                    throws IOException {
                // Each source directory gets its counterpart before its files are visited, so
                // copies always have a parent; createDirectories also succeeds if it already
                // exists.
                Files.createDirectories(target.resolve(source.relativize(dir)));
                return FileVisitResult.CONTINUE;
            }

            public FileVisitResult copyEntry(Path file, BasicFileAttributes attr) throws IOException {

                // NOFOLLOW_LINKS copies a link as a link, and REPLACE_EXISTING overwrites files
                // already at the target.
                Files.copy(file, target.resolve(source.relativize(file)),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.COPY_ATTRIBUTES,
                        LinkOption.NOFOLLOW_LINKS);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                return this.copyEntry(file, attrs);
            }

            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {

                return this.createTargetDirectory(dir, attrs);
            }
        };

        boolean wasOk = true;
        try {
            // if both target and source exist, and point to the same file system location, do nothing.
            // (this happens with a symbolic link as one of the paths.)
            if (!Files.exists(target) || !Files.isSameFile(source, target)) {

                /*
                 * if the target dir is contained within the source dir, then we have a
                 * problem.  Get the normalized absolute path to each, then see if the
                 * target path starts with the source path
                 */
                if (target.toAbsolutePath().normalize().startsWith(source.toAbsolutePath().normalize())) {

                    Log.log("ERROR: copyTree() can't copy a tree into itself!");
                    Log.log("   copy from: " + source.toString());
                    Log.log("     copy to: " + target.toString());
                    wasOk = false;

                } else {

                    // otherwise, do the copy
                    Files.walkFileTree(source, copier);
                }
            }
        } catch (IOException e) {
            Log.logWithCause("Error copying tree", e);
            wasOk = false;
        }

        return wasOk;
    }

    /**
     * Delete a tree given by the {@code Path}
     * @param path Delete this path tree, if it exists.  Note that if this is a file,
     * only the file gets deleted.  If it is a directory, the directory
     * and everything that it contains gets deleted.
     *
     * @return true iff success
     */
    public static boolean deleteTree(Path path) {

        Preconditions.checkNotNull(path);

        FxThreads.checkFxThread(false);

        boolean wasOk = true;
        try {

            // A missing path counts as success.
            if (Files.exists(path)) {
                Files.walkFileTree(path, new SimpleFileVisitor<Path>() {

                    public FileVisitResult deleteEntry(Path file, BasicFileAttributes unused) throws IOException {
                        // deleteIfExists tolerates entries that vanish during the walk.
                        Files.deleteIfExists(file);
                        return FileVisitResult.CONTINUE;
                    }

                    public FileVisitResult deleteDirectory(Path file, IOException exc) throws IOException {
                        Files.deleteIfExists(file);
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                        // Runs after a directory's contents are gone, so the now-empty directory
                        // can be removed; a listing error passed in exc is ignored.
                        return this.deleteDirectory(dir, exc);
                    }

                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        return this.deleteEntry(file, attrs);
                    }
                });
            }

        } catch (IOException e) {
            Log.logWithCause("Error deleting tree", e);
            wasOk = false;
        }

        return wasOk;
    }

    /**
     * Return true if the item referred to by the path is hidden
     * Hidden means the hidden attribute (Windows) is true, or the item begins with
     * a '.'
     *
     * @param path the path to test
     * @return true iff hidden
     */
    public static boolean isHiddenPath(Path path) {

        /*
         * path is null if it can't be found, so should be considered hidden.
         * We need to test whether the item is the root of a drive.  If it is,
         * it needs to operate as if not hidden and as a root node.
         */
        try {
            // Drive roots with the DOS hidden flag are treated as visible; on Windows a missing
            // dos view or a read failure yields false rather than hidden.
            return (path == null)
                    || (Platform2.isWindows()
                    && ((boolean) Files.getAttribute(path, "dos:hidden")
                    && !isRoot(path)))
                    || (!isRoot(path) && Files.isHidden(path))
                    || (path.getFileName() != null) // null for a root
                    && path.getFileName().toString().startsWith(".");
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * see if path is readable
     *
     * @param path the path to check
     * @return true iff path != null and path is present and is readable.
     * otherwise false
     */
    public static boolean isReadablePath(Path path) {

        FxThreads.checkFxThread(false);

        boolean readable = false;
        if (path != null && Files.exists(path)) {

            readable = Files.isReadable(path);

            /*
             * the isReadable test can report false for readable paths.
             * Try to open a reader to test
             */
            if (!readable) {
                // A file that opens successfully counts as readable even when isReadable said no;
                // the reader is closed right away by try-with-resources.
                try (BufferedReader reader = openReader(path, StandardCharsets.UTF_8)) {
                    readable = true;
                    reader.ready();

                } catch (IOException e) {
                    readable = false;
                }
            }
        }

        return readable;
    }

    /**
     * Returns the file name component of the {@code Path}, or the given
     * {@code Path} if it doesn't have a file name component.
     *
     * @param path, Can't be null
     * @return the file name component or the {@code Path} itself
     */
    public static Path getFileName(Path path) {
        return getFileNameOrSelf(path);
    }

    public static Path getFileNameOrSelf(Path path) {
        Preconditions.checkNotNull(path);
        Path name = path.getFileName();
        return (name == null) ? path : name;
    }

    /**
     * Open a BufferedReader on a given Path for a given Charset.  Malformed
     * inputs are replaced.  The Path must exist
     *
     * @param path Path to create reader on
     * @param charSet read chars from the Path using this charset
     * @return a Buffered reader on Path's file
     * @throws IOException if problem occurs
     */
    public static BufferedReader openReader(Path path, Charset charSet) throws IOException {

        /*
         * Wrap an input stream in an InputStreamReader for the charset.  The decoder
         * is configured to replace malformed input characters instead of throwing.
         */
        CharsetDecoder decoder = charSet.newDecoder();
        decoder.onMalformedInput(CodingErrorAction.REPLACE);
        // Only malformed input is replaced; unmappable characters keep the decoder's default
        // action of reporting an error.
        InputStreamReader isr = new InputStreamReader(Files.newInputStream(path), decoder);
        return new BufferedReader(isr);

    }

    /**
     * Returns true if the {@code Path} is a root path (ie of a file system).
     *
     * @param path the path to test
     * @return true if path is a root path
     */
    public static boolean isRoot(Path path) {
        return path != null && path.equals(path.getRoot());
    }

    /**
     * Read an input file at {@code Path} in {@code Charset} up to {@code maxChars}.
     * If the file doesn't have so many chars, then the entire file is read.
     * Note:  the method reads raw chars.  It doesn't do any character translation such as
     * \r\n to \n conversion
     *
     * @param path       get chars out of this path
     * @param charset    interpret the file using this charset
     * @param maxChars   number of characters to accumulate
     * @return a possible empty {@code String} with up to the number of chars given
     * @throws IOException if problem reading the Path
     */
    public static String readChars(Path path, Charset charset, long maxChars) {

        Preconditions.checkNotNull(path);
        Preconditions.checkArgument(maxChars > 0);

        String value;
        try (Reader reader = FileUtils.openReader(path, charset == null ? StandardCharsets.UTF_8 : charset);
                Writer writer = new StringWriter()) {

            long numRead = 0;
            int next = reader.read();
            // Stops on end of stream (-1) and also on a NUL character, so text after a NUL is
            // never returned.
            while (numRead < maxChars && next > 0) {
                writer.write(next);
                next = reader.read();
                // numRead is counted only when another char follows, so up to maxChars + 1 chars
                // are written; with maxChars 1 on "abc" the result is "ab".
                if (next > 0) {
                    ++numRead;
                }
            }

            value = writer.toString();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

        return value;
    }

    /**
     * Write the String {@code str} to the File given by {@code Path} using the Charset
     *
     * @param path
     * @param charset
     * @param str
     * @throws IOException if problem writing the Path
     */
    public static void writeString(Path path, Charset charset, String str) {
        try {
            Preconditions.checkNotNull(str);
            Preconditions.checkNotNull(path);

            try (Writer writer = Files.newBufferedWriter(path, charset == null ? StandardCharsets.UTF_8 : charset)) {
                writer.write(str);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    
    /**
     * Return the given name with a timestamp inserted before its extension.
     * <p>
     * ie. MyThing.txt -> MyThing-2020-Mar-11-02.21.05.txt
     * <p>
     * @return the timestamped name
     */
    public static String timestampedName(String str) {
    	
    	Preconditions.checkNotNull(str);

    	String ext = getExtension(str);
    	// lastIndexOf with an empty extension gives the string length, so the timestamp goes on
    	// the end; the extension is lower-cased by getExtension, so the name is searched lower-cased
    	// and the extension is taken back from the name in its original case.
    	int stripIx = str.toLowerCase().lastIndexOf(ext);
    	
    	// SimpleDateFormat is not thread safe, and this shared instance is used without locking.
    	String timestamp = "-" + TIMESTAMP_FORMAT.format(new Date());
    	
    	return str.substring(0, stripIx) + timestamp + str.substring(stripIx, stripIx + ext.length());
    }

    /**
     * @param ext The extension {@code String}
     * @return A new, empty, temporary file with the given extension.  The file's
     * <i>deleteOnExit()</i> method is called so the file is deleted upon
     * JVM shutdown.
     * @throws IOException
     */
    public static Path createTempFile(String ext) {
        try {
            Path tempFile = Files.createTempFile(FileUtils.getTempDirectory(true), "temp-", "-" + ext);
            // deleteOnExit removes the file only on normal JVM shutdown.
            tempFile.toFile().deleteOnExit();
            return tempFile;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Return a Path to the user's temp directory.
     * @param create create the directory if needed.
     * @return a Path to the user's temp directory, creating it if it doesn't exist.
     * @throws IOException
     */
    public static Path getTempDirectory(boolean create) throws IOException {
        // The directory is per product under the system temp location, so products sharing one
        // machine do not mix temp files.
        Path tmpDir = Paths.get(System.getProperty("java.io.tmpdir"), "Bratenia", BuildInfo.getProductName());

        if (!Files.exists(tmpDir) && create) {
            Files.createDirectories(tmpDir);
        }

        return tmpDir;
    }

    /**
     * Copy the entire contents of {@code is} to {@code os} using the given buffer size.  Neither
     * stream is closed (the caller is responsible).  When finished, the {@code os} is flushed.
     *
     * @param is source of contents to copy
     * @param os target of copy
     * @param bufferSize number of bytes to use for copying
     */
    public static void copyStream(InputStream is, OutputStream os, int bufferSize) {

        try {
            Preconditions.checkArgument(bufferSize >= 1);
            Preconditions.checkNotNull(os);
            Preconditions.checkNotNull(is);

            byte[] buffer = new byte[bufferSize];
            int read = 0;
            // Ends on -1 at end of stream; the output is flushed but neither stream is closed.
            while ((read = is.read(buffer)) > 0) {
                os.write(buffer, 0, read);
            }

            os.flush();

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Copy the entire contents of {@code reader} to {@code writer} using the given buffer
     * size.  Neither reader nor Writer is closed (the caller is responsible).  When finished,
     * writer is flushed.
     *
     * @param reader source to copy
     * @param writer target of copy
     * @param bufferSize number of chars to use for copying
     */
    public static void copyReader(Reader reader, Writer writer, int bufferSize) {

        try {
            Preconditions.checkArgument(bufferSize >= 1);
            Preconditions.checkNotNull(writer);
            Preconditions.checkNotNull(reader);

            char[] buffer = new char[bufferSize];
            int read = 0;
            // Loops until read returns -1; a zero return would also stop, but a blocking read of a
            // non-empty buffer does not return 0.
            while ((read = reader.read(buffer)) > 0) {
                writer.write(buffer, 0, read);
            }

            writer.flush();

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Replace an extension on a {@code Path}.  The simplest way to call
     * is to just add an extension to a path with no extension.  For example,
     * if {@code input=foo/bar/baz.txt, extension=csv, removeList=[txt]} results
     * in the path: foo/bar/baz.csv.
     *
     * Note that only the first removeList to an extension match stops the search and
     * results in a removal.  For example, looking at Windows style paths:
     * <pre>
     * input=/foo/bar/baz.re.im  extension=.ex removeList=[ json, xml, im, re, stu ] yields:
     *      /foo/bar/baz.re.ex
     * </pre>
     *
     * @param input Must not be null;
     * @param extension if not null and supplies an extension that isn't already present on {@code input},
     *                  is added.  Can be null
     * @param removeList remove the first match (indexed from first through end of removeList)
     *                   to an extension from {@code input} will result at the end.
     *                   Entries in the list should leading '.' or not.
     * @return a new {@code Path} based on {@code input} but with the extension as specified
     *         If {@code input} is null, results in a {@code NullPointerException}.
     */
    public static Path replaceExtension(Path input, String extension, String... removeList) {

        Preconditions.checkNotNull(input);

        String strPath = input.toString();

        if (removeList == null) {
            removeList = new String[] { };
        }

        for (String rem : removeList) {
            if (rem != null) {
                rem = rem.trim().toLowerCase();

                if (!"".equals(rem)) {
                    if (!rem.startsWith(".")) {
                        rem = "." + rem;
                    }

                    // Entries are lower-cased and given a leading dot, and the path is compared
                    // lower-cased, so matching ignores case.
                    if (strPath.toLowerCase().endsWith(rem)) {
                        strPath = strPath.substring(0, strPath.length() - rem.length());
                        break;
                    }
                }
            }
        }

        if (extension != null) {
            extension = extension.trim();

            if (!"".equals(extension)) {
                if (!extension.startsWith(".")) {
                    extension = "." + extension;
                }

                // Compared without case so an existing ".CSV" is not doubled to ".CSV.csv".
                if (!strPath.toLowerCase().endsWith(extension.toLowerCase())) {
                    strPath += extension;
                }
            }
        }

        return Paths.get(strPath);
    }

    /**
     * Replace an extension on a String.  The simplest way to call
     * is to just add an extension to a path with no extension.  For example,
     * if {@code input=foo/bar/baz.txt, extension=csv, removeList=[txt]} results
     * in the path: foo/bar/baz.csv.
     *
     * Note that only the first removeList to an extension match stops the search and
     * results in a removal.  For example, looking at Windows style paths:
     * <pre>
     * input=/foo/bar/baz.re.im  extension=.ex removeList=[ json, xml, im, re, stu ] yields:
     *      /foo/bar/baz.re.ex
     * </pre>
     *
     * @param input Must not be null;
     * @param extension if not null and supplies an extension that is not already present on {@code input},
     *                  is added.
     * @param removeList remove before adding {@code extension}
     * @return a new {@code String} based on {@code input} but with the extension as specified
     * @throws IllegalArgumentException if {@code input} is null
     */
    public static String replaceExtension(String input, String extension, String... removeList) {

        if (input == null) {
            throw new IllegalArgumentException();
        }

        if (removeList == null) {
            removeList = new String [] {};
        }

        // Removal stops at the first entry in list order that matches the end, not the longest
        // match.
        for (String rem : removeList) {
            if (rem != null) {
                rem = rem.trim().toLowerCase();

                if (!"".equals(rem)) {
                    if (!rem.startsWith(".")) {
                        rem = "." + rem;
                    }

                    if (input.toLowerCase().endsWith(rem)) {
                        input = input.substring(0, input.length() - rem.length());
                        break;
                    }
                }
            }
        }

        if (extension != null) {
            extension = extension.trim();

            if (!"".equals(extension)) {
                if (!extension.startsWith(".")) {
                    extension = "." + extension;
                }

                // The new extension is added only when not already present, compared without case,
                // so "a.csv" with "CSV" stays "a.csv".
                if (!input.toLowerCase().endsWith(extension.toLowerCase())) {
                    input += extension;
                }
            }
        }

        return input;
    }

    /**
     * Get a lower case extension including the leading '.' or zero length if none.
     * @param path get extension from this Path.
     * @return the tail of the file name from its last '.', or "" if none.
     *         if path is null, null is returned.
     */
    public static String getExtension(Path path) {

        if (path == null) {
            return null;
        }

        /*
         * identify the offset where the '.' occurs.  If none, return ""
         */
        String sFilePathName = FileUtils.getFileNameOrSelf(path).toString();

        int offset = sFilePathName.lastIndexOf('.');
        String ext = "";

        // A dot at index 0 or at the end gives no extension, so ".profile" and "name." both yield
        // "".
        if (offset > 0 && offset < sFilePathName.length() - 1) {
            ext = sFilePathName.substring(offset).toLowerCase().trim();
        }

        return ext;
    }

    /**
     * This method is the same as calling {@code getExtension(Path path)} on the trimmed path.
     *
     * @param path
     * @return Get lower case extension including the leading '.' or zero length if none.
     *         If path is null, null is returned.
     *
     * @see FileUtils#getExtension (java.nio.file.Path)
     */
    public static String getExtension(String path) {

        // The string is converted through Paths.get, so characters invalid for the platform raise
        // InvalidPathException.
        return (path == null)
                ? null
                : getExtension(Paths.get(path.trim()));
    }

    /**
     * @param path strip the extension from a path, if present.  Only the last extension
     * is stripped, so "foo.bar.baz" becomes "foo.bar".
     * @return the path without its extension, or the given path if it has none
     */
    public static Path stripExtension(Path path) {

        Preconditions.checkNotNull(path);

        String s = path.toString();

        int pos = s.lastIndexOf('.');
        // Dots before the last separator belong to a directory name and do not mark an extension.
        int sep = s.lastIndexOf(FileSystems.getDefault().getSeparator());

        // note that something like C:\delme\foo bar only has an extension if it
        // occurs beyond the last separator.
        if (pos > 0 && pos > sep + 1) {
            s = s.substring(0, pos);
        }

        // as an optimization step, if nothing changed, don't even create a new path
        return (s.equals(path.toString())) ? path : Paths.get(s);
    }

    public static boolean hasExtension(Path path, String ext) {

        Preconditions.checkNotNull(path);
        Preconditions.checkNotNull(ext);

        String tmp = ext.trim().toLowerCase();

        if (!tmp.startsWith(".") && !tmp.isEmpty()) {
            tmp = "." + tmp;
        }

        // The expected extension must include the dot and be lower case to equal getExtension's
        // result; an empty ext matches only paths with no extension.
        return getExtension(path).equals(tmp);
    }

    public static boolean hasExtension(String path, String ext) {

        Preconditions.checkNotNull(path);
        Preconditions.checkNotNull(ext);

        String tmp = ext.trim().toLowerCase();

        if (!tmp.startsWith(".") && !tmp.isEmpty()) {
            tmp = "." + tmp;
        }

        return getExtension(path).equals(tmp);
    }

    /**
     * Receiver of a sequence of files (may be null)
     */
    public interface ProgressListener {

        /**
         * The ProgressListener to use when a null is given in place of a valid ProgressListener
         */
        public static final ProgressListener NONE = new ProgressListener() {

            @Override
            public void onBatch(Set<Path> batch) {
            }

            @Override
            public long getIntervalMillis() {
                return 0;
            }
        };

        /**
         * Called at millis intervals during a recurseAndFilter call
         *
         * @param batch a set of found files since the last time the call was made.  May be empty, but not null.
         */
        void onBatch(Set<Path> batch);

        /**
         * The intervalMillis to use between calls to {@code onBatch()}
         * @return the interval in milliseconds
         */
        long getIntervalMillis();
    };

    /**
     * Find a subset of paths in the given {@code filePaths} which match the given {@code pathFilter}.
     *
     * @param filePaths can be null.  It contains a set (unordered) of files or directories to search for
     *        matches to pathFilter.  Paths must be absolute paths of real files.  P can't point to abstract
     *        file sources such as Zip files.
     * @param pathFilter can be null.  It describes a pattern of files to return.  Each found file's path
     *        is given to the matcher.  pathFilter may support "glob" style
     *        wild card characters, such as FileSystems.getDefault().getPathMatcher("glob:*.txt").
     *        If matching relies on the case of filenames, it becomes platform specific (ie works differently).
     * @param depthLimit nearly always Integer.MAX_VALUE.  Permits ability to recurse down the tree
     *        by depthLimit levels
     * @param cancelToken used to cut the operaton short.  If null, a token that is never cancelled is used
     * @param progressListener if not null, will be called at intervals, supplying a (possibly empty),
     *        set of files which have been found (repeated calls will return a disjoint set).  If
     *        null, no calls to the listener are made.  The listener is called in the current thread
     *        so don't call with a ProgressListener that performs work on the JavaFX thread.  Instead,
     *        use ProgressListener.onBatch to queue work to the JavaFX thread once it gets here.  Don't
     *        do all the work at once, or the result of findFiles won't return for a while (few ms
     *        intervals are best).
     * @return a possibly empty SortedSet of Path objects found under the given {@code filePaths} which
     *         match the given pathFilter.
     * @throws RuntimeException if encounters I/O problems unexpectedly.
     */
    public static SortedSet<Path> findFiles(Collection<Path> filePaths,
            PathMatcher pathFilter,
            int depthLimit,
            CancelToken cancelToken,
            ProgressListener progressListener) {

        FxThreads.checkFxThread(false);

        // null objects for features not used by caller
        CancelToken ct = (cancelToken == null) ? CancelToken.NEVER : cancelToken;
        ProgressListener pl = (progressListener == null) ? ProgressListener.NONE : progressListener;
        // A copy is walked so the caller's collection is not iterated while it might change;
        // duplicates collapse in the set.
        Collection<Path> files = (filePaths == null) ? new HashSet<>() : new HashSet(filePaths);
        final boolean noProgressListener = (pl == ProgressListener.NONE);

        // A TreeSet keeps results in path order and drops files reached twice through links or
        // overlapping roots.
        final SortedSet<Path> results = new TreeSet<>();

        // Holds matches not yet reported; only filled when a real listener is present.
        final Set<Path> lastBatch = new HashSet<>();

        FileVisitor<Path> vis = new SimpleFileVisitor<Path>() {
            
            private long lastCallTimeMillis = System.currentTimeMillis();

            public FileVisitResult visitFileEntry(Path file, BasicFileAttributes attr) {
            	
                if (ct.isCancelled()) {
                	// user cancel.  stop the walk
                    return FileVisitResult.TERMINATE;
                }

                // Directories reach visitFile when depthLimit stops the descent; they are not
                // results.
                if (!isHiddenPath(file) && !attr.isDirectory()) {

                    // A null filter accepts every non-hidden regular entry.
                    if (pathFilter == null || pathFilter.matches(file)) {

                        results.add(file);

                        if (!noProgressListener) {
                            lastBatch.add(file);
                        }
                    }

                    long currentCallTimeMillis = System.currentTimeMillis();
                    // The clock is checked only when a non-hidden file is visited, so long
                    // stretches of hidden files or directories delay a batch.
                    long elapsed = currentCallTimeMillis - this.lastCallTimeMillis;

                    // report the files found so far once the listener's interval has passed
                    if (!noProgressListener && elapsed > pl.getIntervalMillis()) {
                        // NOTE: don't do anything to Nodes in here in case a progress listener
                        // passed in

                    	// send a copy out to the ProgressListener
                        pl.onBatch(new HashSet(lastBatch));

                        // the listener got a copy, so lastBatch can be reused
                        lastBatch.clear();
                        this.lastCallTimeMillis = currentCallTimeMillis;
                    }
                }

                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                return this.visitFileEntry(file, attrs);
            }

            /**
             * return {@code FileVisitResult.SKIP_SUBTREE} if the dir is hidden
             */
            public FileVisitResult enterDirectory(Path directory, BasicFileAttributes attr) throws IOException {
            	
                if (ct.isCancelled()) {
                	// user cancel.  stop the walk
                    return FileVisitResult.TERMINATE;
                }

                // Hidden directories are pruned along with all their content, so matching files
                // under them are never reported.
                if (isHiddenPath(directory)) {
                	// hidden directory.  skip it
                    return FileVisitResult.SKIP_SUBTREE;
                }

                // The default preVisitDirectory returns CONTINUE.
                return super.preVisitDirectory(directory, attr);
            }

            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                return this.enterDirectory(dir, attrs);
            }

            public FileVisitResult handleFailure(Path file, IOException failure) throws IOException {

                if (failure instanceof AccessDeniedException) {

                    Log.log("Warning: AccessDeniedException while in recurseAndFilter: " + file.toString());
                    return FileVisitResult.CONTINUE;

                } else if (failure instanceof FileNotFoundException || failure instanceof NoSuchFileException) {

                    Log.log("Warning: NoSuchFileException while in recurseAndFilter: " + file.toString());
                    return FileVisitResult.CONTINUE;

                } else if (failure instanceof FileSystemLoopException) {

                	Log.log("Warning: FileSystemLoopException while in recurseAndFilter: " + file.toString());
                	return FileVisitResult.SKIP_SUBTREE;
                    
                } else {

                    // Any other I/O failure is rethrown by the default visitor and ends the whole
                    // search.
                    return super.visitFileFailed(file, failure);
                }
            }

            // Only failures to read a file's attributes or open a directory arrive here; the
            // result decides whether the walk survives them.
            @Override
            public FileVisitResult visitFileFailed(Path file, IOException failure) throws IOException {
                return this.handleFailure(file, failure);
            }
        };

        for (Path dir : files) {

            // walk the absolute, normalized form of each path
            try {
                // Links are followed, so loops are possible and are handled in handleFailure by
                // skipping the subtree.
                Files.walkFileTree(
                        dir.toAbsolutePath().normalize(),
                        EnumSet.of(FileVisitOption.FOLLOW_LINKS),
                        depthLimit,
                        vis);

                // Flushes files found since the last interval so every match reaches the listener
                // once per root walked.
                if(!noProgressListener && !lastBatch.isEmpty()) {
                	// last batch
                	pl.onBatch(new HashSet(lastBatch));
                	lastBatch.clear();
                }
                
            } catch (IOException e) {
            	// we maybe should not be throwing an exception here.  we should log and continue
            	results.clear();
                // One unexpected I/O failure discards every result, including those from
                // directories already walked.
                throw new RuntimeException("Error encountered while in recurseAndFilter", e);
            }
        }

        // A cancelled search returns an empty set rather than a partial one, though batches
        // already sent to the listener stay delivered.
        if (ct.isCancelled()) {
            results.clear();
        }

        return results;
    }

    /**
     *
     * @param path The path to ellipsize if necessary.  No minimum length is needed to ellipisize
     * @param maxWidth the maximum number of pixels the ellipsized path should use.
     * @param font draw the path using this font
     * @return If font has dimension less than maxWidth, path is returned.  Otherwise, path is returned
     *         with elements ellipized starting with the second element until maxWidth is reached.  The
     *         method insures that the given path, and the returned path, are ellispized retaining the
     *         beginning of the path (C:/a) and the tail of the path (eg foo.txt)
     */
    public static String ellipsizePath(final String path, final double maxWidth, final Font font) {

        final String ellipsis = "...";

        List<String> pathList = Lists.newArrayList(PATH_SPLITTER.split(path));

        // A leading Windows drive tag like "C:" is dropped from the element list; it survives
        // through absoluteStart instead.
        if (pathList.size() > 1 && pathList.get(0).matches("[a-zA-Z]:")) {
            pathList.remove(0);
        }

        String sep = FileSystems.getDefault().getSeparator();

        // Paths with a single element are never shortened, even when wider than maxWidth.
        if (StringUtils2.textWidth(path, font) > maxWidth && pathList.size() > 1) {

            // note that if calling (x1,x2, x3, x4),
            // toRet = (x1,x2,...x4)
            String lastPart = pathList.remove(pathList.size() - 1);
            String firstPart = pathList.remove(0);
            // Keeps any leading text before the first element, such as a root separator or the
            // drive letter removed above, so the start of the path stays in the result.
            String absoluteStart = path.substring(0, path.indexOf(firstPart));
            String derivedStart = absoluteStart + firstPart;
            StringBuffer middle = new StringBuffer();
            String lastDelim = "";

            for (String nextPart : pathList) {

                // Reference comparison with the last list element; an equal string appearing
                // earlier also matches.
                String delim = (nextPart == pathList.get(pathList.size() - 1))
                        ? ""
                        : ellipsis + sep;

                // Trial string for fitting one more middle element; delim is empty for the final
                // middle element since nothing then lies between it and lastPart.
                String tmpMiddle = derivedStart + sep + middle.toString() + sep + nextPart + sep + delim + lastPart;

                // if OK, move along
                if (StringUtils2.textWidth(tmpMiddle, font) < maxWidth) {

                    middle.append(nextPart);
                    middle.append(sep);

                    // we were mostly able to fit
                } else {
                    lastDelim = ellipsis + sep;
                    break;
                }
            }

            String lastAttempt = derivedStart + sep + middle.toString() + lastDelim + lastPart;

            String finalToRet;
            if (StringUtils2.textWidth(lastAttempt, font) < maxWidth) {
                finalToRet = lastAttempt;
            } else {
                // Fallback when even the shortest form is too wide: the prefix before the first
                // element, one ellipsis and the last element.
                finalToRet = absoluteStart + ellipsis + sep + lastPart;
            }

            return finalToRet;

        } else {

            return path;
        }
    }

    /**
     * Get a filename like source, but with any non-conforming characters replaced using replaceChar.
     * @param source any file name
     * @param replaceChar may not be in source.  Any character in source matching replaceChar is replaced by replaceChar.
     * @return source with non-conforming characters replaced by replaceChar
     */
    public static String sanitize(String source, char replaceChar) {
        return sanitizeFileName(source, replaceChar);
    }

    public static String sanitizeFileName(String source, char replaceChar) {

        String filename = source;

        if (source != null) {
            // Keeps letters, digits, underscore, parentheses, space, and the octal escapes for
            // '-', '+' and '.'; every other character, including separators, becomes replaceChar.
            filename = filename.replaceAll("[^a-zA-Z0-9_)(\\055\\053\\056 ]", "" + replaceChar);

            // A name left blank after replacement becomes a single replaceChar, so the result is
            // never empty for non-null input.
            if ("".equals(filename.trim())) {
                filename = "" + replaceChar;
            }
        }

        return filename;
    }

    /**
     * Set check to see if all paths in the set are in the same directory.  null and empty sets
     * always have all {@code the same directory} property.
     * @param paths
     * @return true iff paths (possibly empty, but not null) all exist in the same directory.
     *         This is a simple, not deep, test.
     */
    public static boolean inSameDirectory(Collection<Path> paths) {

        FxThreads.checkFxThread(false);

        if (paths == null) {
            paths = Collections.emptySet();
        }

        boolean result = true;
        boolean dirSet = false;
        Path dir = null;
        for (Path p : paths) {

            /*
             * the true absolute path of a relative path is relative to cwd.
             * Get the absolute path of each path, and use its parent as the value
             * to check
             */
            Path nextDir = p.toAbsolutePath().normalize().getParent();

            if (!dirSet) {
                dirSet = true;
                dir = nextDir;
            }

            // Two null parents, as for roots, count as the same directory; any mismatch ends the
            // scan.
            if (!((nextDir == null && dir == null) || (nextDir != null && dir != null && nextDir.equals(dir)))) {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Return the common ancestor of the given collection of filepath.
     * @param filepath
     * @return the deepest Path that all of filepath has as an ancestor.
     *         <ol>
     *         <li>If filepath is null or empty, null is returned.</li>
     *         <li>If the paths aren't all absolute with the same root, null is returned.</li>
     *         <li>If filepath share a common path, that path is returned</li>
     *         </ol>
     *         <br>
     *         Note: a Set is unordered, so the path is built up from whichever element is
     *         iterated first.
     */
    public static Path commonAncestor(Collection<Path> filepath) {

        FxThreads.checkFxThread(false);

        if (filepath == null) {
            filepath = Collections.emptySet();
        }

        Path firstPath = null;
        Path rootPath = null;

        /*
         * firstPath is set to something, rootPath is set to some part of firstPath.  If
         * firstPath has no root, then rootPath remains null and null is returned.
         */
        if (!filepath.isEmpty()) {

            firstPath = filepath.iterator().next();
            // A relative first path has no root, so the loop is skipped and null is returned.
            rootPath = firstPath.getRoot();
            boolean rootPathOnly = (rootPath == null);

            while (!rootPathOnly) {

                // see if all remaining files in the set have rootPath as parent,
                // if so, we re done.  If not, rootPath has reached the "common ancestor"
                // of all filepath
                for (Path p : filepath) {
                    // A relative path, or one on another root such as a second Windows drive, has
                    // no common ancestor with the rest, so the result is null.
                    if (!p.isAbsolute() || !p.getRoot().equals(rootPath.getRoot())) {
                        
                        // can have scenarios like (D:\, C:/) which are unrelated
                        rootPathOnly = true;
                        rootPath = null;
                        break;

                    } else {

                        // rootPath might be an empty path for a path, but we shouldn't treat as different for that
                        boolean rootPathEmpty = (rootPath.getNameCount() == 0);
                        // A candidate equal to some member is not a strict ancestor of it, so it
                        // is backed off one level; the empty-name root is exempt so two paths
                        // directly under the root still share it.
                        if (!p.startsWith(rootPath) || (!rootPathEmpty && p.equals(rootPath))) {
                            rootPathOnly = true;

                            // round down from the last dir added.
                            if (!rootPathEmpty) {
                                rootPath = rootPath.getParent();
                            }

                            break;
                        }
                    }
                }

                // opt out - seen enough
                if (rootPathOnly) {
                    break;
                }

                // keep moving from the root the leg of the path of the first element
                // in the set.
                if (rootPath.getNameCount() < firstPath.getNameCount() - 1) {
                    // Extends rootPath by the next name element of the first path; the bound of
                    // name count minus one means the first path itself is never a candidate, only
                    // its directories.
                    rootPath = rootPath.resolve(firstPath.subpath(rootPath.getNameCount(), rootPath.getNameCount() + 1));

                } else {

                    // done
                    rootPathOnly = true;
                }
            }
        }

        return rootPath;
    }
    
    /**
     * Provides a unique path based on the given file.  A unique path is one that doesn't 
     * already exist in the filesystem.  A path that doesn't already exist is returned unchanged.
     * <p>
     * To generate a path with a suffix, the method finds a fragment in the filename that looks like
     * a uniqueness add-on.  A fragment looks like " (&lt d+&gt)" just before the extension.
     * <p>
     * Note: will choke on large numbers in a name.
     * <p>
     * @param path
     * @return a unique file path
     */
    public static Path uniquePath(Path path) {
    	
    	Preconditions.checkNotNull(path);

    	// we will check the filesystem; check the calling thread
        FxThreads.checkFxThread(false);

        return Paths.get(appendUniqueSuffix(path.toString(), new ExistingFileFilter()));
    }

    /**
     * Get {@code name} modified such that the name is not in the given collection.  This
     * is helpful is the {@code name} is given, say by a user interface, but copying the
     * item results in a duplicate name entry, as not all elements may be in the set.
     *
     * @param name the original name
     * @param set possibly non-empty Set that {@code name} should not be in.
     * @return a String which is based on {@code name} but modified such that it is
     *         not an element in {@code set}.  The " (&lt natural # &gt)" postfix
     *         is appended to {@code name} such that &lt natural # &gt is minimal yet
     *         creates a valid String.
     */
    public static String uniqueName(String name, Set<String> set) {

        if (name == null || set == null) {
            throw new IllegalArgumentException();
        }

        return appendUniqueSuffix(name, new SetFilter(set));
    }

    private interface PathFilter {

        public boolean accept(String name);

    }

    private static class ExistingFileFilter implements PathFilter {

        @Override
        public boolean accept(String name) {

            FxThreads.checkFxThread(false);

            return !StringUtils2.isBlank(name)
                    && Files.exists(Paths.get(name));
        }
    }

    private static class SetFilter implements PathFilter {

        private final Set<String> elements;

        private SetFilter(Set<String> elements) {
            Preconditions.checkNotNull(elements);
            this.elements = elements;
        }

        @Override
        public boolean accept(String name) {
            return this.elements.contains(name);
        }
    }

    private static String appendUniqueSuffix(String path, PathFilter filter) {

        String extension = FileUtils.getExtension(path);
        // The extension from getExtension is lower case, so it is taken back from the path to
        // keep its original case, e.g. "Report.TXT" becomes "Report (2).TXT".
        String workingName = path.substring(0, path.length() - extension.length());
        extension = path.substring(workingName.length());

        /*
         * If there's already a (<d+>) at the end of the path without the extension,
         * grab the # and continue.  If not, we will start counting from 1.
         */
        Pattern pattern = Pattern.compile("(.*) \\((\\d+)\\)$");
        int count = 1;

        Matcher matcher = pattern.matcher(workingName);
        if (matcher.matches()) {

            workingName = matcher.group(1);

            String groupStr = matcher.group(2);
            if (groupStr != null) {
                // A suffix wider than int range makes parseInt throw NumberFormatException.
                count = Integer.parseInt(groupStr);
            }
        }

        String candName = path;
        // The original path is tested first, so a name the filter rejects comes back unchanged;
        // otherwise the count is incremented before each retry, so "a.txt" taken gives "a (2).txt"
        // and "a (3).txt" taken gives "a (4).txt".
        while (filter.accept(candName)) {

            ++count;
            candName = workingName + " (" + count + ")" + extension;
        }

        return candName;

    }

    // rethrows checked exceptions without wrapping them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original checked exception propagates
        // unwrapped; the declared RuntimeException return lets callers write "throw
        // sneakyThrow(t)" so the compiler sees every path ends.
        throw (T) thrown;
    }
}
