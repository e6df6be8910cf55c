/*
 * Wraps a CNX zip archive opened for reading, and lazily builds, caches and disposes the five info
 * objects that parse its parts. Instances come only from open, which runs the private constructor
 * with shouldCreate false and turns any failure into a logged null. The constructor opens the
 * archive and then at once builds the version info, rejecting versions above 7 when an archive was
 * opened, so every instance that opens successfully already has its version info cached. Each
 * getter creates its info object on its first call, passing this file so the info can read through
 * getReader. After close, every getter and getReader throw IllegalStateException.
 */
package bratenia.ccma.analysis.io;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.SAXException;

import bratenia.utils.events.FxThreads;
import bratenia.utils.export.ZipArchive;
import bratenia.utils.log.Log;

final class CnxFile {

    //============================================================================
    // fields
    //============================================================================

    private ZipArchive reader;

    /**
     * Lazily built caches, filled by the matching getter and reset to null by close; a getter
     * whose constructor fails leaves its field null, so the next call tries again.
     */
    private CnxFileLoader versionInfo = null;
    private SpectrumInfo spectrumInfo = null;
    private AnalysisInfo analysisInfo = null;
    private ConcentrationsInfo concentrationInfo = null;
    private TransformInfo transformInfo = null;

    /**
     * Guards the disposal flag, the clearing of the fields in close, and reads of reader in
     * getReader; the lazy getters themselves don't take it.
     */
    private final Object lock = new Object();

    /**
     * Set once by close and never reset, so a closed instance can't be reused.
     */
    private boolean disposed = false;

    //============================================================================
    // constructor / disposal
    //============================================================================

    /**
     * Opens the CNX archive at the given path; no archive is read when a new
     * file is to be created.
     * @param archivePath the archive to read
     * @param shouldCreate whether a new file is being created
     */
    private CnxFile (Path archivePath, boolean shouldCreate) throws IOException {
        // Runs before any file access, with false, because every path below touches the disk.
        FxThreads.checkFxThread(false);

        try {
            // A null path with shouldCreate false still builds an instance, just with no archive
            // to read.
            if(archivePath == null) {
                if (shouldCreate) {
                    throw new IOException("Can't create new CNXFile with null file");
                } else {
                    reader = null;
                }
            }
            else
            {
                if (!shouldCreate)
                {
                    // Checked up front so a missing file fails with a clear message rather than
                    // whatever ZipArchive would raise.
                    if (!Files.exists(archivePath)) {
                        throw new IOException("File does not exist: "+archivePath);
                    }
                    
                    reader = new ZipArchive(archivePath);
                }
                else
                {
                    reader = null;
                }
            }

            // size is 1 only when an archive was opened, so the version limit applies only to a
            // real file, even though the version info is built in both cases.
            int size = reader != null ? 1 : 0;
            // Builds and caches the version info while the constructor is still running. If
            // getVersionInfo returns null, the chained call throws NullPointerException, which the
            // Throwable branch turns into an IOException.
            int version = getVersionInfo().getVersionInfo().getVersion();
            if(size > 0 && version > 7) {
                throw new IOException("Cannot open CNXFiles with version > 7");
            }

        } catch (IOException ioe) {
            // close disposes whatever info objects were built before the failure, then the
            // original exception is passed on unchanged.
            close();
            throw ioe;
        } catch (Throwable t) {
            close();
            Log.logWithCause("Unexpected CNXFile problem: ", t);
            // Any other failure, such as a runtime exception from an info constructor, is logged
            // with its cause and reported to callers only as a plain IOException.
            throw new IOException("Error constructing CNXFile");
        }
    }

    /**
     * Open a CNX File. Returns null if open fails.
     */
    public static final CnxFile open(Path anInputPathname) {
        // Always opens for reading; any exception, checked or not, is logged and turns into a null
        // return, so callers must test for null.
        CnxFile reader = null;
        try {
            reader = new CnxFile(anInputPathname, false);
        } catch(Exception e) {
            Log.logWithCause("ERROR opening CNXFile: " + anInputPathname, e);
        }

        return reader;
    }

    /**
     * dispose of data and close file
     */
    public void close() {
        // Returns early on a second call; the flag is read here without the lock, and is set
        // inside it below.
        if (disposed) {
            return;
        }
        
        synchronized (lock) {
            // Passing true reads the fields as they are, so close never builds an info object just
            // to dispose it. Each non-null cached info is disposed in a fixed order, and each one
            // must implement Disposable or the cast throws ClassCastException.
            Iterator it = listInfos(true);
            while (it.hasNext()) {
                Object info = it.next();
                ((CnxFile.Disposable)info).dispose();
            }

            versionInfo = null;
            spectrumInfo = null;
            analysisInfo = null;
            concentrationInfo = null;
            transformInfo = null;

            // Only drops the reference to the archive; later calls are stopped by the disposed
            // flag, not by this null.
            reader = null;
            disposed = true;
        }
    }

    /**
     * Used by the info objects while they load. It can return null when no archive was opened, and
     * throws IllegalStateException after close.
     */
    ZipArchive getReader() {
        synchronized (lock) {
            checkNotDisposed();
            return reader;
        }
    }
    
    //============================================================================
    // properties
    //============================================================================

    public CnxFileLoader getVersionInfo() {
        checkNotDisposed();

        // Unlike the other getters, this one catches IOException, because that is what the
        // CnxFileLoader constructor reports a bad file with.
        try {
            if (versionInfo == null) {
                versionInfo = new CnxFileLoader(this);
            }
            return versionInfo;
        } catch (IOException ex) {
            Log.logWithCause("Couldn't obtain version info from this file. It probably "
                    + "isn't a valid CNX file.", ex);
            return null;
        }
    }

    public SpectrumInfo getSpectrumInfo() {
        checkNotDisposed();

        try {
            if (spectrumInfo == null) {
                spectrumInfo = new SpectrumInfo(this);
            }
            return spectrumInfo;
        } catch (IOException ex) {
            Log.log("Couldn't obtain spectrum info from this file. It probably "
                    + "isn't a valid CNX file.");
            Log.logThrowable(ex);
            return null;
        }
    }

    public AnalysisInfo getAnalysisInfo() {
        checkNotDisposed();

        try {
            // The analysis, concentration and transform constructors report bad content as
            // SAXException; any other exception from them passes straight to the caller.
            if (analysisInfo == null) {
                analysisInfo = new AnalysisInfo(this);
            }
            return analysisInfo;
        } catch (SAXException ex) {
            Log.logWithCause("Couldn't obtain analysis info from this file. It probably "
                    + "isn't a valid CNX file.", ex);
            return null;
        }
    }

    public ConcentrationsInfo getConcentrationInfo() {
        checkNotDisposed();

        try {
            if (concentrationInfo == null) {
                concentrationInfo = new ConcentrationsInfo(this);
            }
            return concentrationInfo;
        } catch (SAXException ex) {
            Log.logWithCause("Couldn't obtain concentration info from this file. It probably "
                    + "isn't a valid CNX file.", ex);
            return null;
        }
    }

    public TransformInfo getTransformInfo() {
        checkNotDisposed();

        try {
            if (transformInfo == null) {
                transformInfo = new TransformInfo(this);
            }
            return transformInfo;
        } catch (SAXException ex) {
            Log.logThrowable(ex);
            // The flag is always false here, so the message is always logged, after the stack
            // trace.
            boolean isValidCNXFile = false;
            if (!isValidCNXFile) {
                Log.log("Couldn't obtain transform info from this file.\n"
                        + " It probably isn't a valid CNX file.");
            }
            return null;
        }
    }

    private void checkNotDisposed() {
        synchronized (lock) {
            if (disposed) {
                throw new IllegalStateException("CNXFILE has already been disposed");
            }
        }
    }

    /**
     * true returns only the infos already cached, as close needs. false goes through the getters,
     * which build every missing info and can log and skip ones that fail. Null entries are left
     * out either way, and the order is always version, spectrum, analysis, concentration,
     * transform.
     */
    private Iterator listInfos(boolean access_private_fields_directly) {
        List infos = Lists.newLinkedList();
        final CnxFileLoader newVersionInfo;
        final SpectrumInfo newSpectrumInfo;
        final AnalysisInfo newAnalysisInfo;
        final ConcentrationsInfo newConcentrationInfo;
        final TransformInfo newTransformInfo;
        if (access_private_fields_directly) {
            newVersionInfo = versionInfo;
            newSpectrumInfo = spectrumInfo;
            newAnalysisInfo = analysisInfo;
            newConcentrationInfo = concentrationInfo;
            newTransformInfo = transformInfo;
        } else {
            newVersionInfo = getVersionInfo();
            newSpectrumInfo = getSpectrumInfo();
            newAnalysisInfo = getAnalysisInfo();
            newConcentrationInfo = getConcentrationInfo();
            newTransformInfo = getTransformInfo();
        }
        if (newVersionInfo != null) {
            infos.add(newVersionInfo);
        }
        if (newSpectrumInfo != null) {
            infos.add(newSpectrumInfo);
        }
        if (newAnalysisInfo != null) {
            infos.add(newAnalysisInfo);
        }
        if (newConcentrationInfo != null) {
            infos.add(newConcentrationInfo);
        }
        if (newTransformInfo != null) {
            infos.add(newTransformInfo);
        }
        final Iterator it = infos.iterator();
        return it;
    }

    //============================================================================
    // utility
    //============================================================================

    @Override
    public String toString() {

        return "[Legacy CNXFile]";
    }

    /**
     * close casts every cached info object to this type and calls dispose on each one exactly
     * once, in the order listInfos gives.
     */
    interface Disposable {

        /**
         * This works like finalize, except we know when it will be called.
         * Dispose of underlying resources here.
         */
        void dispose();
    }
}
