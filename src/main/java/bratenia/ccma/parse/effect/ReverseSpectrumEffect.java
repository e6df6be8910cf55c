package bratenia.ccma.parse.effect;

import bratenia.ccma.convert.Spectrum;
import bratenia.ccma.effect.Correction;
import bratenia.ccma.effect.ReverseSpectrum;

/**
 * The reverse-spectrum entry of an effect history; it carries no values.
 */
public final class ReverseSpectrumEffect extends EffectBuilder {
    @Override
    boolean isValid() {
        return true;
    }

    @Override
    Correction toEffect(Spectrum spectrum) {
        return new ReverseSpectrum();
    }
}
