/*
 * Holds a line-broadening constant in hertz, parsed from text, and turns it into a LineBroadening
 * effect. Only a strictly positive value is valid; an unparsable string becomes -1.
 */
package bratenia.ccma.parse.effect;

import bratenia.ccma.convert.Spectrum;
import bratenia.ccma.effect.Correction;
import bratenia.ccma.effect.LineBroadening;
import bratenia.utils.log.Log;

public final class BroadeningBuilder extends EffectBuilder {
    private double broadeningHz = -1;

    @Override
    public boolean isValid() {
        boolean isValid = true;
        if (this.broadeningHz == -1 || this.broadeningHz <= 0) {
            Log.log(" * bad broadening constant");
            isValid = false;
        }
        return isValid;
    }

    public void setBroadeningConstantHz(String broadeningHz) {
        try {
            this.broadeningHz = Double.parseDouble(broadeningHz);
        } catch (NumberFormatException nex) {
            this.broadeningHz = -1;
        }
    }

    @Override
    /* package */Correction toEffect(Spectrum spectrum) {
        assert isValid();
        // The spectrum supplies its spectral width, so that width must already be set on the
        // spectrum passed in.
        return new LineBroadening(this.broadeningHz, spectrum.getSpectralWidth());
    }
}
