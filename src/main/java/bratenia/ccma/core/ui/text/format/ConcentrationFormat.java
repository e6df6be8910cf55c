package bratenia.ccma.core.ui.text.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * The display format of a value in a given unit: chemical shifts (ppm) with 4 decimals, Hz with
 * 2, points with none, concentrations with 4 and other results (areas, given by their class)
 * with 3. Trailing zeros are kept to the unit's precision.
 */
public class ConcentrationFormat extends DecimalFormat {

    /** @param unit a unit constant (Unit, AxisUnit, ConcUnit) or the class of the result shown */
    public ConcentrationFormat(Object unit) {
        super("0", DecimalFormatSymbols.getInstance(Locale.US));
        setGroupingUsed(false);
        setUnit(unit);
    }

    /** Formats values in another unit from now on. */
    public void setUnit(Object unit) {
        int digits = digitsFor(unit);
        setMinimumFractionDigits(digits);
        setMaximumFractionDigits(digits);
    }

    static int digitsFor(Object unit) {
        if (unit == null || unit instanceof Class) return 3;
        switch (unit.toString()) {
            case "PPM": return 4;
            case "HZ": return 2;
            case "PTS": return 0;
            default: return 4;
        }
    }
}
