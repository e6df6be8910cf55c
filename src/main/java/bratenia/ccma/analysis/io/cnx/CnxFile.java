package bratenia.ccma.analysis.io.cnx;

import bratenia.ccma.convert.Spectrum;
import bratenia.ccma.core.model.fit.ChannelMap;

/**
 * The three parts of a CNX file: details, spectrum and metaprofile (the metaprofile may be null
 * for a freshly converted file).
 */
public final class CnxFile {
    private final CnxDetails details;
    private final Spectrum spectrum;
    private final ChannelMap metaprofile;

    public CnxFile(CnxDetails details, Spectrum spectrum, ChannelMap metaprofile) {
        this.details = details;
        this.spectrum = spectrum;
        this.metaprofile = metaprofile;
    }

    public CnxDetails getDetails() {
        return details;
    }

    public Spectrum getSpectrum() {
        return spectrum;
    }

    /** Same as {@link #getSpectrum()}. */
    public Spectrum getData() {
        return spectrum;
    }

    public ChannelMap getMetaprofile() {
        return metaprofile;
    }

    /** Same as {@link #getMetaprofile()}. */
    public ChannelMap getChannelMap() {
        return metaprofile;
    }
}
