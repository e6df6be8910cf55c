package bratenia.ccma.core.chem.ph;

import bratenia.ccma.core.units.PH;

/**
 * Default pH values of the processing tools.
 */
public final class PhDefaults {

    private PhDefaults() {
    }

    /** @return the pH a spectrum is taken to have when none is set */
    public static double getDefaultPh() {
        return PH.DEFAULT.getValue();
    }
}
