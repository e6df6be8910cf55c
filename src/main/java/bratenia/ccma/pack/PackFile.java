package bratenia.ccma.pack;

import bratenia.ccma.io.packdetails.PackDetailsFormat;
import bratenia.ccma.core.io.xcpd.CompExporter;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.filechooser.FileType;
import bratenia.utils.events.FxThreads;
import bratenia.utils.export.XorOutputStream;
import bratenia.utils.export.XmlWriter;
import bratenia.utils.export.ZipArchive;
import bratenia.utils.files.FileUtils;
import bratenia.utils.gauge.BoundedCounter;
import bratenia.utils.gauge.CancelToken;
import bratenia.utils.gauge.Gauge;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A static helper class for operating on pack files.
 */
public final class PackFile
{
    /**
     * Hidden constructor for utility class.
     */
    private PackFile()
    {
    }


    /**
     * Reads only the PackHeader metadata from a PackFile.
     *
     * @param packFilePath PackFile from which to read.
     * @return PackHeader read from the file, or null if it couldn't be read.
     */
    public static PackHeader readPackFile (final Path packFilePath)
    {
        // Null is the result for any failure: a bad archive, a failed header parse, or a pack with
        // no xcpd entries.
        PackHeader header = null;
        try (ZipArchive zip = new ZipArchive (packFilePath))
        {
            // read header or create it.
            final PackDetailsFormat packDetailsParser = new PackDetailsFormat();
            // Older or hand-made packs may not have details.xml, so a header is then built from
            // the file name.
            final ZipEntry headerEntry = zip.findEntry ("details.xml");
            if (headerEntry != null)
            {
                final InputStream headerStream = zip.openEntry (headerEntry);
                header = packDetailsParser.parse (headerStream);
            }
            else
            {
                // The extension is removed from the file name to give the pack name. For example,
                // "foo.pack" gives "foo".
                final Path packFileNameOnly = FileUtils.getFileNameOrSelf (packFilePath);
                final String packExtension = FileUtils.getExtension (packFileNameOnly);
                final Path packNamePartOnly = FileUtils.replaceExtension (packFileNameOnly, null, new String[] { packExtension });
                header = new PackHeader (packNamePartOnly.toString());
            }

            // get the buffer names from the zip itself, if necessary.
            if ((header != null) && (header.getBufferCount() == 0))
            {
                //  get entries
                final String packedEntryExtension = FileType.XCPD.getExtension();
                // A TreeSet keeps the names sorted and removes duplicate entries.
                final Set<String> bufferNames = new TreeSet<>();
                // This fallback runs when the header lists no buffers, either because it was just
                // synthesised or because the details file listed none.
                for (final ZipEntry entry : zip)
                {
                    // use only xcpd files as buffer names.
                    final String entryName = entry.getName();
                    // Directories are skipped even if their name ends in the xcpd extension.
                    boolean hasXcpdExt = !entry.isDirectory() && FileUtils.hasExtension (entryName, packedEntryExtension);
                    if (hasXcpdExt)
                    {
                        bufferNames.add (entryName);
                    }
                }

                // are we done?
                if (bufferNames.isEmpty())
                {
                    // A pack with no buffers is treated as unreadable.
                    header = null;
                }
                else
                {
                    // make a new header with the gathered entries.
                    final String packName = header.getPackName();
                    header = new PackHeader (packName, bufferNames);
                }
            }
        }
        catch (Throwable th)
        {
            // bad pack file...
            Log.logWithCause ("ERROR while reading " + packFilePath.toString(), th);
            // Any Throwable, including an error from the header parser, is turned into null so
            // that callers only have to check for one failure signal.
            header = null;
        }

        return header;
    }

    /**
     * Returns a list of the Compounds in the PackFile, or null if it couldn't be read.
     */
    public static List<Compound> listPackEntries (final Path packFilePath)
    {
        // A LinkedList is used because entries are only appended and then returned.
        List<Compound> compList = new LinkedList<>();
        PackIterator pi = openPackIterator (packFilePath);
        // The loop stops on the first unreadable entry, because next() then marks the iterator
        // exhausted.
        while (pi != null && !pi.isExhausted() && pi.hasNext())
        {
            // next() returns null only for an unreadable entry, and that entry is left out of the
            // list.
            Compound comp = pi.next();
            if (comp != null)
            {
                compList.add (comp);
            }
        }

        // A missing or unopenable pack, or any entry that failed to parse, discards the whole
        // list. A normal end only closes the streams and leaves exhausted false.
        if (pi == null || pi.exhausted)
        {
            compList = null;
        }

        return compList;
    }

    /**
     * Writes a pack file consisting of CCMA Compounds to a given target path.
     *
     * @param packFilePath    the pack file path.
     * @param packName        the name of the pack.
     * @param compounds       the compounds to place in the pack.
     * @param totalCompounds  the total number of compounds in the set.
     * @param xorPackedNames  true will cause packed buffer names to be scrambled.
     * @param cancelToken     used to signal pack-writing cancellation.
     * @param progressGauge   gauge for tracking progress of writing compounds.
     */
    public static boolean writePackFile (final Path packFilePath, final String packName,
                                         final Iterable<Compound> compounds, final int totalCompounds,
                                         final boolean xorPackedNames, final CancelToken cancelToken,
                                         final Gauge progressGauge)
    {
        // The iterator is taken before the null checks, so a null compounds argument throws
        // NullPointerException here rather than from checkNotNull.
        final Iterator<Compound> progIt = compounds.iterator();

        //  Fail on null data.
        Preconditions.checkNotNull (packFilePath);
        Preconditions.checkNotNull (packName);
        Preconditions.checkNotNull (compounds);

        // This consumes nothing. It only checks that there is at least one compound.
        Preconditions.checkArgument (progIt.hasNext());   // "no compounds"

        //  Fail on bad count.
        Preconditions.checkArgument (totalCompounds > 0);

        //  Fail if on UI thread.
        FxThreads.assertFxThread (false);

        //  Success flag for the write operation.
        boolean wroteFromExceptionFree = true;

        //  A null Gauge is okay, it means there won't be progress detail provided.
        final Gauge buffGauge = (progressGauge == null) ? Gauge.NULL_GAUGE : progressGauge;

        // If no token is given, the write cannot be cancelled.
        final CancelToken buffCancel = (cancelToken == null) ? CancelToken.NONE : cancelToken;

        //  Give the gauge one extra tick for the details.xml entry.
        BoundedCounter progCount = new BoundedCounter (buffGauge, totalCompounds + 1);

        //  Open the path for writing.
        try (final OutputStream out = Files.newOutputStream (packFilePath);
                final BufferedOutputStream bufOut = new BufferedOutputStream (out);
                final XorOutputStream xorOut = new XorOutputStream (bufOut, xorPackedNames);
                final ZipOutputStream zipOut = new ZipOutputStream (xorOut))
        {
            //  Store these compounds... with some compression
            zipOut.setLevel (1);

            //  Make a map to keep track of packed compound names.
            BiMap<String, String> packedCompoundNames = HashBiMap.create();
            // This is a live view of the map values. uniqueName checks new names against it, so it
            // always reflects every entry name packed so far.
            final Set<String> packedBufferNames = packedCompoundNames.values();

            //  Store each compound as an xcpd entry.
            CompExporter exporter = new CompExporter();
            // Writing stops on the first failed export or on cancellation. Either case deletes the
            // file below.
            while (wroteFromExceptionFree && !buffCancel.isCancelled() && progIt.hasNext())
            {
                //  If this buffer hasn't been packed already, pack it.
                final Compound compound = progIt.next();
                // A null compound aborts the whole pack rather than being skipped.
                if (compound == null)
                {
                    wroteFromExceptionFree = false;
                    break;
                }
                else if (packedCompoundNames.containsKey (compound.getUid()))
                {
                    //  We've already added this Compound to the pack, therefore
                    //  it's necessarily a duplicate.  Silently skip dupes.
                    continue;
                }

                //  Derive a unique, sanitized filename for this buffer.
                final String compoundName = compound.getName();
                // Compound names may contain characters that are not valid in paths. These are
                // replaced with '_' before the xcpd extension is added.
                final String cleanBufferName = FileUtils.sanitizeFileName (compoundName, '_');
                // The new String[0] means no existing extension is treated as replaceable.
                final String xcpdBufferName = FileUtils.replaceExtension (cleanBufferName, FileType.XCPD.getExtension(), new String[0]);
                // Two compounds with the same cleaned name still get different entry names,
                // because each is checked against the names already used.
                final String zipEntryName = FileUtils.uniqueName (xcpdBufferName, packedBufferNames);

                //  Pack the buffer into the zip file.
                zipOut.putNextEntry (new ZipEntry (zipEntryName));
                // The &= keeps a failure sticky. The loop condition then stops at the next pass.
                wroteFromExceptionFree &= exporter.write (compound, zipOut);

                //  Record that we packed the buffer by mapping its uid to its buffer name.
                progCount.increment();
                // The uid is recorded only after writing, so the duplicate check and the
                // uniqueness check both see every compound written so far.
                packedCompoundNames.put (compound.getUid(), zipEntryName);
            }

            //  If the buffers were written out without error...
            if (wroteFromExceptionFree && !buffCancel.isCancelled())
            {
                //  ...write the details XML last.
                try (ByteArrayOutputStream detailsBytes = new ByteArrayOutputStream();
                        XmlWriter packDetailsWriter = XmlWriter.create (detailsBytes))
                {
                    // The header is written last because it needs the final uid-to-entry-name map.
                    final PackHeader header = new PackHeader (packName, xorPackedNames, packedCompoundNames);
                    // The details are first built in memory, because the XmlWriter is created over
                    // its own stream and cannot write straight into the open zip entry.
                    zipOut.putNextEntry (new ZipEntry ("details.xml"));
                    final PackDetailsFormat formatter = new PackDetailsFormat();
                    formatter.write (packDetailsWriter, header);
                    // The writer is flushed before its bytes are read, otherwise buffered XML
                    // could be left out of the entry.
                    packDetailsWriter.flush();
                    // The details entry is copied in 2048-byte chunks.
                    FileUtils.copyStream (new ByteArrayInputStream (detailsBytes.toByteArray()), zipOut, 2048);
                    // This is the extra tick reserved for details.xml, which brings the counter to
                    // totalCompounds + 1.
                    progCount.increment();
                }
            }
        }
        catch (final Exception ex)
        {
            //  Abort the pack on exception.
            Log.logWithCause ("ERROR: unable to write pack file.", ex);
            // The partial file is deleted below whenever this flag is false or the token was
            // cancelled.
            wroteFromExceptionFree = false;
        }

        //  If the write went wrong, either through cancellation or
        //  exception, remove the partially created file.
        if (!wroteFromExceptionFree || buffCancel.isCancelled())
        {
            wroteFromExceptionFree = false;
            FileUtils.deleteFile (packFilePath);
        }

        //  Return true to indicate the pack was written without error.
        return wroteFromExceptionFree;
    }

    /**
     * Allows callers to create Iterators over a Pack,
     * with each next() operation returning a new Compound.
     */
    public static class PackIterator
    {
        /**
         * The open archive is kept so that close() can release it after the stream.
         */
        private ZipArchive packFile;
        private ZipInputStream zipStream;
        private ZipEntry currentEntry;
        /**
         * This is true after an open or parse error. It is false after a normal end, where only
         * currentEntry becomes null.
         */
        private boolean exhausted;

        /**
         * Constructs a new PackIterator, opening zip streams for iteration.
         *
         * @param packFilePath the pack file to iterate over.
         */
        private PackIterator (final Path packFilePath)
        {
            //  Fail if on UI thread.
            FxThreads.assertFxThread (false);

            //  Reject null args.
            Preconditions.checkNotNull (packFilePath);

            //  Try to open the pack file for iteration.
            try
            {
                // Any failure here leaves the iterator exhausted, and openPackIterator then
                // returns null.
                this.packFile = new ZipArchive (packFilePath);
                this.zipStream = packFile.openZipStream();

                //  Start working on the first entry.
                this.currentEntry = advanceEntry();
                // A pack with no xcpd entries is marked exhausted at once, so openPackIterator
                // returns null for it.
                this.exhausted = this.currentEntry == null;
                if (this.exhausted)
                    close();
            }
            catch (Throwable th)
            {
                Log.logWithCause ("ERROR in PackIterator: ", th);
                // This releases whatever was opened before the failure.
                close();
                this.exhausted = true;
            }
        }

        /**
         * Indicates if this PackIterator has a Compound left to return.
         *
         * @return true if next() would return a Compound, false otherwise.
         */
        public boolean hasNext()
        {
            //  Fail if on UI thread.
            FxThreads.assertFxThread (false);

            // Both checks are needed. A normal end clears currentEntry without setting exhausted.
            return !exhausted && currentEntry != null;
        }

        /**
         * Return the next Compound contained in the pack.
         *
         * @return the next Compound contained in the pack.
         */
        public Compound next()
        {
            //  Fail if on UI thread.
            FxThreads.assertFxThread (false);

            //  Throw if the end of the pack has been reached.
            if (!hasNext() || exhausted)
                throw new NoSuchElementException();

            //  Read the currently referenced compound.
            final CompExporter exporter = new CompExporter();
            // This reads the body of currentEntry, because getNextEntry left the stream positioned
            // at it.
            final Compound compound = (Compound) exporter.read (zipStream);

            //  If the compound couldn't be read then this iterator has had
            //  an unexpected error.
            if (compound == null)
            {
                // A parse failure ends the iteration for good. The null is still returned, so
                // callers must check for it.
                Log.log ("ERROR: couldn't parse packfile entry: " + this.currentEntry);
                close();
                // This is set after close() so that callers can tell an error from a normal end.
                exhausted = true;
            }
            else
            {
                //  Move to the next compound in the packfile.
                this.currentEntry = advanceEntry();
                // After the last xcpd entry the streams are closed at once rather than waiting for
                // the caller.
                if (currentEntry == null)
                    close();
            }

            //  Return the extracted compound.
            return compound;
        }

        /**
         * Indicates the current exhausted state of the iterator.
         *
         * @return true if the iterator encountered an error, false otherwise.
         */
        public boolean isExhausted()
        {
            // This is false at a normal end. Only errors, or a pack with no xcpd entries, set it
            // to true.
            return this.exhausted;
        }

        /**
         * Advances the currentEntry reference to point at the next Compound
         * in the PackFile.
         *
         * @return the newly referenced ZipEntry in the Pack.
         */
        private ZipEntry advanceEntry()
        {
            // This stays null when the zip has no more xcpd entries.
            ZipEntry nextCompound = null;

            // Non-xcpd entries such as details.xml are skipped without being read.
            try
            {
                //  Walk through the Pack looking for entry with a .xcpd extension.
                final String xcpdExt = FileType.XCPD.getExtension();
                // If the loop ends because getNextEntry returned null, that null is what gets
                // returned.
                while (!exhausted && (nextCompound = zipStream.getNextEntry()) != null)
                {
                    final String entryName = nextCompound.getName();
                    final String entryExt = FileUtils.getExtension (entryName);
                    // This compares only the extension, so an xcpd directory entry would also
                    // match.
                    if (entryExt.equals (xcpdExt))
                        break;
                }
            }
            catch (Throwable th)
            {
                // A read error ends the iteration and marks the iterator exhausted.
                Log.log ("ERROR in PackIterator");
                close();
                exhausted = true;
                // This is the result on a read error.
                nextCompound = null;
            }

            return nextCompound;
        }

        /**
         * Closes any open streams and files associated with this PackIterator.
         */
        private void close()
        {
            // Closing the stream before the archive releases the inner resource first.
            try
            {
                //  Release our pack file...
                if (zipStream != null)
                    zipStream.close();

                //  ...before releasing our zip file.
                if (packFile != null)
                    packFile.close();

                // Clearing currentEntry makes hasNext() false after any close.
                this.currentEntry = null;
            }
            catch (Throwable th)
            {
                // Close failures are only logged, so close() never throws.
                Log.logThrowable (th);
            }
        }
    }

    /**
     * Returns a PackIterator instance for a given pack file.
     *
     * @param packFilePath the pack file to iterate.
     * @return a PackIterator instance for the given pack file, or null
     *         if the pack file doesn't contain Compounds.
     */
    public static PackIterator openPackIterator (final Path packFilePath)
    {
        // The constructor never throws for I/O problems, because it catches them itself. Failure
        // shows up only as exhausted.
        final PackIterator iterator = new PackIterator (packFilePath);
        // Null covers both an unreadable pack and a pack with no xcpd entries.
        return iterator.exhausted ? null : iterator;
    }
}
