/*
 * Loads and saves CNX archives, which are zip files holding a details record, a spectrum and a
 * metaprofile. Each read method opens the archive on its own and picks one of two layouts. If the
 * archive has a spectrum.stat entry, it hands the path to CnxReader; otherwise it parses the named
 * XML entry. The read methods catch every Throwable, log it and return null, so callers test for
 * null instead of catching exceptions. readCnx chains the three reads and builds a CnxFile only
 * when all of them succeed. writeCnx produces the XML layout, writing details.xml, spectrum.xml
 * and metaprofile.xml in that order through one shared XmlWriter.
 */
package bratenia.ccma.analysis.io.cnx;

import bratenia.ccma.cnxdetails.CnxDetailsConverter;
import bratenia.ccma.analysis.io.metaprofile.MetaprofileXmlIo;
import bratenia.ccma.analysis.io.spectrum.SpectrumXmlIo;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.convert.Spectrum;
import bratenia.ccma.analysis.io.CnxReader;
import bratenia.utils.export.XmlWriter;
import bratenia.utils.export.XorOutputStream;
import bratenia.utils.export.ZipArchive;
import bratenia.utils.events.FxThreads;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Reader and Writer for CNX Files.
 */
public class CnxFileIo {


    public static CnxDetails readDetails(Path file) {
        FxThreads.checkFxThread(false);

        CnxDetails details = null;

        if (file != null) {
            try (ZipArchive cnx = new ZipArchive(file)) {

                if (hasSpectrumEntry(cnx)) {
                    // The open archive is only used to look for spectrum.stat; CnxReader is given
                    // the path and opens the file itself.
                    details = CnxReader.readHeader(file);
                } else {
                    // Without spectrum.stat the details come from details.xml; a missing entry or
                    // a parse error falls into the catch below and yields null.
                    try (InputStream input = cnx.openNamedEntry("details.xml")) {
                        details = new CnxDetailsConverter().parse(input);
                    }
                    // The stream and the ZipArchive are closed even if parsing throws.
                }

            } catch (Throwable e) {
                Log.logThrowable(e);
                // Any failure, including opening a file that is not a zip archive, leaves the
                // result null, and the check below logs it.
                details = null;
            }
        }

        // Reached with null both for a null path and after a caught failure, so both cases are
        // logged the same way.
        if (details == null) {
            Log.log("ERROR: could not read file as a CNXFile");
        }
        return details;
    }


    public static ChannelMap readMetaprofile(Path file) {
        ChannelMap metaprofile = null;
        if (file != null) {
            try (ZipArchive cnx = new ZipArchive(file)) {
                if (hasSpectrumEntry(cnx)) {
                    metaprofile = CnxReader.readResults(file);
                } else {
                    // The XML branch reads metaprofile.xml and casts the parsed object to
                    // ChannelMap, so a different root type ends in a ClassCastException that is
                    // caught and logged below.
                    InputStream input = cnx.openNamedEntry("metaprofile.xml");
                    metaprofile = (ChannelMap) new MetaprofileXmlIo().read(input);
                    input.close();
                }
            } catch (Throwable e) {
                Log.logThrowable(e);
                metaprofile = null;
            }
        }

        if (metaprofile == null) {
            Log.log("ERROR: could not read  file as a CNXFile");
        }

        return metaprofile;
    }


    public static Spectrum readSpectrum(Path file) {
        Spectrum spectrum = null;
        if (file != null) {
            try (ZipArchive cnx = new ZipArchive(file)) {
                if (hasSpectrumEntry(cnx)) {
                    spectrum = CnxReader.readSpectrum(file);
                } else {
                    SpectrumXmlIo reader = new SpectrumXmlIo();

                    // spectrum.xml is parsed by SpectrumXmlIo and cast to Spectrum; failures go to
                    // the catch below, as in the other readers.
                    InputStream input = cnx.openNamedEntry("spectrum.xml");
                    spectrum = (Spectrum) reader.read(input);
                    input.close();
                }
            } catch (Throwable e) {
                Log.logThrowable(e);
                spectrum = null;
            }
        }

        if (spectrum == null) {
            Log.log("ERROR: could not read file as a CNXFile: \n  " + file);
        }
        return spectrum;
    }


    public static CnxFile readCnx(Path file) {
        // Unlike the single-part readers, a null path throws NullPointerException here instead of
        // returning null.
        Preconditions.checkNotNull(file);

        ChannelMap metaprofile = null;
        Spectrum spectrum = null;

        // Each step runs only if the one before produced a value, so the archive is opened once
        // per step, up to three times.
        CnxDetails details = readDetails(file);

        if (details != null) {
            metaprofile = readMetaprofile(file);
        }

        if (metaprofile != null) {
            spectrum = readSpectrum(file);
        }

        // Null unless all three parts were read.
        return details != null && metaprofile != null && spectrum != null
                ? new CnxFile(details, spectrum, metaprofile)
                : null;
    }


    //=============================================================================
    //W R I T E R
    //=============================================================================

    /**
     * Write the entire CNX tree to disk in the given file, attempting to create
     * the file first.
     *
     * @param file      The file to write to.
     * @param container CnxFile contains details, spectrum, and metaprofile.
     * @return Write succeeded?
     */
    public static boolean writeCnx(Path file, CnxFile container) {
        Preconditions.checkNotNull(container);
        Preconditions.checkNotNull(file);

        boolean success = true;

        // Ensure the directory for the specified CNX file exists.
        try {
            // getParent is null for a bare file name, and then no directory is created.
            Path directory = file.getParent();
            if (directory != null && !Files.exists(directory)) {
                Files.createDirectories(directory);
            }
        } catch (Throwable e) {
            Log.logWithCause("Couldn't created needed parent directorie(s):", e);
            // A failed directory creation skips writing entirely and the method returns false.
            success = false;
        }

        // Write the CNX file if the directory exists.
        if (success) {
            // Create a CNX writer.
            try (
                    OutputStream fs = Files.newOutputStream(file, StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                    OutputStream bs = new BufferedOutputStream(fs);
                    OutputStream xos = new XorOutputStream(bs);
                    ZipOutputStream zos = new ZipOutputStream(xos);
                    XmlWriter writer = XmlWriter.create(zos);
            ) {
                // Bytes flow from XmlWriter through ZipOutputStream, XorOutputStream and
                // BufferedOutputStream to the file; resources close in reverse order of
                // declaration, so the zip stream finishes before the outer streams close. Level 1
                // is the fastest deflate setting.
                zos.setLevel(1);

                // Write the attributes.
                ZipEntry entry = new ZipEntry("details.xml");
                entry.setComment("General details about this cnx file.");
                zos.putNextEntry(entry);
                new CnxDetailsConverter().write(writer, container.getDetails());
                // Flushing before closeEntry pushes any XML the writer has buffered into this
                // entry instead of the next one.
                writer.flush();
                zos.closeEntry();

                // Write the spectrum.
                entry = new ZipEntry("spectrum.xml");
                entry.setComment("The spectrum stored in this cnx file.");
                zos.putNextEntry(entry);
                // A false return from the spectrum writer becomes an IOException, so it reaches
                // the shared catch and the method returns false.
                if (!new SpectrumXmlIo().write(container.getSpectrum(), writer)) {
                    throw new IOException("Can't write spectrum");
                }
                writer.flush();
                zos.closeEntry();

                // Write the metaprofile.
                entry = new ZipEntry("metaprofile.xml");
                entry.setComment("The metaprofile stored in this cnx file.");
                zos.putNextEntry(entry);
                if (!new MetaprofileXmlIo().write(container.getMetaprofile(), writer)) {
                    throw new IOException("Can't write metaprofile");
                }
                // Closing the ZipOutputStream at the end of the try block closes this last entry
                // and writes the archive directory.
                writer.flush();
            } catch (Throwable e) {
                Log.logWithCause("ERROR: can't write cnx file.", e);
                // The target file has already been created or truncated by the time a write
                // failure reaches this point.
                success = false;
            }
        }

        return success;
    }

    public static boolean isCnxFile(Path file) {
        FxThreads.checkFxThread(false);

        // A boxed Boolean lets null mark a null path or an archive that could not be opened, as
        // distinct from an archive that lacks the entry.
        Boolean bool = null;
        if(file != null){
            try (ZipArchive cnx = new ZipArchive(file)) {
                // Check whether the archive has a spectrum.stat entry.
                bool = hasSpectrumEntry(cnx);

            } catch (Throwable e) {
                Log.logThrowable(e);
                bool = null;
            }
        }
        if (bool == null) {
            Log.log("ERROR: could not read file as a CNXFile: " + file);
            // Those cases are logged and reported as false.
            bool = false;
        }
        return bool;
    }

    /**
     * Return true if the given cnx archive contains a spectrum.stat entry.
     *
     * @param cnx The opened cnx archive.
     * @return Whether the entry exists.
     */
    private static boolean hasSpectrumEntry(ZipArchive cnx) {
        Preconditions.checkNotNull(cnx);

        // Only the presence of the entry matters; its contents are not read.
        return cnx.findEntry("spectrum.stat") != null;
    }
}
