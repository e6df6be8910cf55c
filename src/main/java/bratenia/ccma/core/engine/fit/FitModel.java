package bratenia.ccma.core.engine.fit;

import bratenia.ccma.convert.Spectrum;

/**
 * A model that fits lines to a spectrum: the spectrum it shows. Property listeners of the model
 * register for {@link Property#SPECTRUM} to hear of a replaced spectrum.
 */
public interface FitModel {

    /** The properties of a fit model that listeners can register for. */
    enum Property {
        /** The spectrum was replaced. */
        SPECTRUM
    }

    /** The spectrum the lines are fitted to, or {@code null} when there is none. */
    Spectrum getSpectrum();

    /** Replaces the spectrum and fires {@link Property#SPECTRUM}. */
    void setSpectrum(Spectrum spectrum);
}
