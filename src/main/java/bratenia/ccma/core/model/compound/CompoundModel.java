package bratenia.ccma.core.model.compound;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.compound.AnalysisMethod;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.fit.ChannelMap;

/**
 * A library compound loaded for fitting against one spectrum: its peaks once attached to the
 * spectrum's axis and shifted by a profile's cluster transforms.
 */
public interface CompoundModel {

    Compound getKey();

    AnalysisMethod getAnalysisMethod();

    default AnalysisMethod getMethod() {
        return getAnalysisMethod();
    }

    int getClusterCount();

    /** Amplitude of peak j of cluster i. */
    double getPeakAmplitude(int cluster, int peak);

    /** Position, in ppm, of peak j of cluster i. */
    double getPeakPosition(int cluster, int peak);

    /** Line width, in Hz, of peak j of cluster i. */
    double getPeakLineWidth(int cluster, int peak);

    /** Places the compound on the axis (frequency, pH) of the spectrum. */
    void attachSpectrum(SpectralAxis axis);

    /** Applies the profile's cluster transforms and concentration of this compound. */
    void attachChannels(ChannelMap channels);

    default void applyUserValues(ChannelMap channels) {
        attachChannels(channels);
    }

    /** 0 when no cluster is transformed, above 0 when all transforms stay within their windows, below 0 otherwise. */
    int getTransformDirection();
}
