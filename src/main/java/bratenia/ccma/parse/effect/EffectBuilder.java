package bratenia.ccma.parse.effect;

import bratenia.ccma.convert.Spectrum;
import bratenia.ccma.effect.Correction;

/**
 * Collects one effect of a spectrum's effect history while the spectrum XML is parsed, then
 * builds the effect once the spectrum it applies to is known.
 */
public abstract class EffectBuilder {
    /** @return true if every value the effect needs was read */
    abstract boolean isValid();

    /** Builds the effect; only called when {@link #isValid()}. */
    abstract Correction toEffect(Spectrum spectrum);
}
