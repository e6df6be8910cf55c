/*
 * Gathers the zero- and first-order phase angles in radians and builds a Phasing effect from them.
 * Each component is a boxed Double, and null means missing or unparsable. Both must be present for
 * isValid to pass, and toEffect should only run after that check.
 */
package bratenia.ccma.parse.effect;

import bratenia.ccma.convert.Spectrum;
import bratenia.ccma.effect.Correction;
import bratenia.ccma.effect.Phasing;
import bratenia.utils.log.Log;

public final class PhaseBuilder extends EffectBuilder {
    private static final Double MISSING_PHASE = null;

    private Double zeroPhaseRad = MISSING_PHASE;

    private Double firstPhaseRad = MISSING_PHASE;

    @Override
    public boolean isValid() {
        boolean isValid = true;
        if (this.zeroPhaseRad == MISSING_PHASE || this.firstPhaseRad == MISSING_PHASE) {
            Log.log(" * bad phase components");
            isValid = false;
        }
        return isValid;
    }

    public final void setZeroPhaseRad(String zeroPhaseRad) {
        try {
            this.zeroPhaseRad = Double.parseDouble(zeroPhaseRad);
        } catch (NumberFormatException nex) {
            this.zeroPhaseRad = MISSING_PHASE;
        }
    }

    public final void setFirstPhaseRad(String firstPhaseRad) {
        try {
            this.firstPhaseRad = Double.parseDouble(firstPhaseRad);
        } catch (NumberFormatException nex) {
            this.firstPhaseRad = MISSING_PHASE;
        }
    }

    @Override
    /* package */Correction toEffect(Spectrum spectrum) {
        assert isValid();
        // Both components must have been set successfully beforehand, because a null Double cannot
        // be unboxed.
        return new Phasing(this.zeroPhaseRad.doubleValue(), this.firstPhaseRad.doubleValue());
    }
}
