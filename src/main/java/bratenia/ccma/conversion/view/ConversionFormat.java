package bratenia.ccma.conversion.view;

import bratenia.ccma.a.g.a.a.bruker1r.Bruker1rReader;
import bratenia.ccma.a.g.a.a.jeol.JeolData;
import bratenia.ccma.a.g.a.a.mnova.MnovaSpectrumFile;
import bratenia.ccma.a.g.a.a.phasefile.PhaseFileReader;
import bratenia.ccma.a.g.a.a.phasefile.VarianFidReader;
import bratenia.ccma.converter.jcamp.JcampSpectrum;
import bratenia.ccma.core.io.conversion.converter.bruker1r.BrukerFidReader;
import bratenia.ccma.nmrpipe.NmrPipeFidFile;
import bratenia.ccma.nmrpipe.NmrPipeFt2File;

import java.nio.file.Path;

/**
 * The vendor data formats that can be converted to a CNX spectrum. The code is what CNX details
 * files store; preprocessed formats hold frequency-domain data rather than an FID.
 */
public enum ConversionFormat {
    UNKNOWN("0", "Unknown", false),
    BRUKER_FID("1", "Bruker FID", false),
    BRUKER_1R("2", "Bruker 1r", true),
    AGILENT_FID("3", "Agilent/Varian FID", false),
    AGILENT_PHASEFILE("4", "Agilent/Varian phase file", true),
    JEOL_FID("5", "JEOL FID", false),
    JEOL_PROC("6", "JEOL processed", true),
    MNOVA("7", "Mnova", true),
    JCAMP("8", "JCAMP-DX spectrum", true),
    JCAMP_FID("9", "JCAMP-DX FID", false),
    NMRPIPE_FID("10", "nmrPipe FID", false),
    NMRPIPE_FT2("11", "nmrPipe FT", true);

    private final String code;
    private final String name;
    private final boolean preprocessed;

    ConversionFormat(String code, String name, boolean preprocessed) {
        this.code = code;
        this.name = name;
        this.preprocessed = preprocessed;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    /** True when the source holds processed (frequency-domain) data instead of an FID. */
    public boolean isPreprocessed() {
        return preprocessed;
    }

    /** @return the format, which describes how the source data was made */
    public ConversionFormat getMetadata() {
        return this;
    }

    /** Same as {@link #isPreprocessed()}: the data was derived by processing, not read as an FID. */
    public boolean isDerived() {
        return preprocessed;
    }

    /**
     * Reads a format from its code, constant name or display name.
     * @return the format, or null if the text names none
     */
    public static ConversionFormat parse(String text) {
        if (text == null) {
            return null;
        }
        final String t = text.trim();
        for (ConversionFormat f : values()) {
            if (f.code.equals(t) || f.name().equalsIgnoreCase(t) || f.name.equalsIgnoreCase(t)) {
                return f;
            }
        }
        return null;
    }

    /** @return the format of the given file, or UNKNOWN if no reader accepts it */
    public static ConversionFormat forPath(Path path) {
        ConversionFormat format = null;
        if (path != null) {
            if (NmrPipeFidFile.isFidFile(path)) {
                format = NMRPIPE_FID;
            } else if (NmrPipeFt2File.isFt2File(path)) {
                format = NMRPIPE_FT2;
            } else if (JcampSpectrum.isSupportedFile(path)) {
                format = JcampSpectrum.detectFormat(path);
            } else if (JeolData.isJeolFile(path)) {
                format = JeolData.detectDataType(path);
            } else if (MnovaSpectrumFile.canOpen(path)) {
                format = MNOVA;
            } else if (BrukerFidReader.isSupported(path)) {
                format = BRUKER_FID;
            } else if (Bruker1rReader.isSupported(path)) {
                format = BRUKER_1R;
            } else if (VarianFidReader.canOpen(path)) {
                format = AGILENT_FID;
            } else if (PhaseFileReader.isSupported(path)) {
                format = AGILENT_PHASEFILE;
            }
        }
        return format == null ? UNKNOWN : format;
    }

    /** @return the format of the given file, or null if no reader accepts it */
    public static ConversionFormat fromPath(Path path) {
        final ConversionFormat format = forPath(path);
        return format == UNKNOWN ? null : format;
    }

    public static boolean isSupported(Path path) {
        return forPath(path) != UNKNOWN;
    }

    @Override
    public String toString() {
        return name;
    }
}
