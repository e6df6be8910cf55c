package bratenia.ccma.conversion.view;

import bratenia.ccma.a.g.a.a.bruker1r.Bruker1rReader;
import bratenia.ccma.a.g.a.a.jeol.JeolData;
import bratenia.ccma.a.g.a.a.mnova.MnovaSpectrumFile;
import bratenia.ccma.a.g.a.a.phasefile.PhaseFileReader;
import bratenia.ccma.a.g.a.a.phasefile.VarianFidReader;
import bratenia.ccma.common.ReaderMessage;
import bratenia.ccma.conversion.ConversionError;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.converter.jcamp.JcampSpectrum;
import bratenia.ccma.core.io.conversion.converter.bruker1r.BrukerFidReader;
import bratenia.ccma.nmrpipe.NmrPipeFidFile;
import bratenia.ccma.nmrpipe.NmrPipeFt2File;
import bratenia.utils.math.DataPoint;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Adapter base of the vendor readers: what a reader gives the converter from one data file.
 * Numeric getters return -1 (or Double.MAX_VALUE for the zero-Hz ratio) when the value is missing.
 */
public abstract class Spectrum {
    /** Marker for a missing string value; callers compare it by reference. */
    public static final String STRING_NOT_FOUND = new String("NOT FOUND");
    /** The file type marker of readers that cannot name a pulse sequence. */
    public static final String FILE_TYPE = STRING_NOT_FOUND;

    /** Pulse sequence name of readers whose files name none. */
    protected static final String DEFAULT_SEQUENCE_NAME = STRING_NOT_FOUND;
    protected static final String DEFAULT_EXPERIMENT_NAME = STRING_NOT_FOUND;
    protected static final String defaultPulseProgram = STRING_NOT_FOUND;

    /** A message a reader left while loading the last file, e.g. why it could not read it. */
    protected static ReaderMessage readerMessage = null;

    /** Pulse sequence name, if the reader knows it. */
    protected String name = STRING_NOT_FOUND;

    /**
     * Creates the reader for the given file, or null if no reader accepts or can read it; then
     * {@link #getLastError()} tells why, when the reader said so.
     */
    public static synchronized Spectrum create(Path path, ConversionSettings settings) {
        readerMessage = null;
        final ConversionFormat format = ConversionFormat.fromPath(path);
        if (format == null) {
            return null;
        }
        switch (format) {
            case BRUKER_FID:
                return BrukerFidReader.create(path, settings);
            case BRUKER_1R:
                return Bruker1rReader.create(path);
            case AGILENT_FID:
                return VarianFidReader.create(path, settings);
            case AGILENT_PHASEFILE:
                return PhaseFileReader.create(path);
            case JEOL_FID:
            case JEOL_PROC:
                return JeolData.createFromPath(path);
            case MNOVA:
                return MnovaSpectrumFile.open(path);
            case JCAMP:
            case JCAMP_FID:
                return JcampSpectrum.createFromPath(path);
            case NMRPIPE_FID:
                return NmrPipeFidFile.loadHeader(path);
            case NMRPIPE_FT2:
                return NmrPipeFt2File.loadHeader(path);
            default:
                return null;
        }
    }

    /** @return the error the reader reported while the last file was loaded, or null */
    public static synchronized ConversionError getLastError() {
        final ReaderMessage message = readerMessage;
        return message != null && message.isError() ? new ConversionError(message.getMessage()) : null;
    }

    /**
     * Reads a whole parameter file as text (single-byte encoding, as vendor parameter files are
     * ASCII).
     * @throws UncheckedIOException if the file can't be read, failing the reader's construction
     */
    protected static String readFileText(Path file) {
        Preconditions.checkNotNull(file);
        try {
            return new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Same as {@link #readFileText(Path)}. */
    protected static String readText(Path file) {
        return readFileText(file);
    }

    /** @return spectral width in Hz */
    public abstract double getSpectralWidth();

    /** @return observe (magnet) frequency in MHz */
    public abstract double getFrequency();

    /** @return acquisition date in ms since the epoch */
    public abstract long getTimestamp();

    /** @return pulse sequence name, or {@link #STRING_NOT_FOUND} */
    public abstract String getName();

    /** @return number of transients (scans) */
    public abstract int getTransients();

    /** @return acquisition temperature in Kelvin */
    public abstract double getTemperature();

    /** @return first (relaxation) delay in seconds */
    public abstract double getFirstDelay();

    /** @return the title or comment of the data set */
    public abstract String getComment();

    /** @return position of 0 Hz as a fraction of the spectrum, or Double.MAX_VALUE if unknown */
    public abstract double getZeroHzRatio();

    /** @return the data points: the FID when {@link #isComplex()}, else the processed spectrum */
    public abstract DataPoint[] getTimeDomainPoints();

    /** @return true if the data is a complex time-domain FID */
    public abstract boolean isComplex();

    /** @return corrections stored in the source data, applied after conversion */
    public abstract List getEffects();

    /** Processed spectra keep their size; only FIDs may be zero filled. */
    public boolean isZeroFillAllowed() {
        return isComplex();
    }
}
