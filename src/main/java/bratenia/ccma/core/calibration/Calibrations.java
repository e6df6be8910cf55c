package bratenia.ccma.core.calibration;

import bratenia.ccma.core.model.Calibration;
import bratenia.ccma.core.model.CsiReferenceTypes;
import bratenia.ccma.core.units.Concentration;
import bratenia.utils.expr.Expression;
import bratenia.utils.values.UnitValue;

/**
 * Calibrations the processing tools use: the reference an imaginary CSI is fitted against, and
 * custom CSI references made from entered values.
 */
public final class Calibrations {

    /** The real reference compound imaginary CSIs are fitted against. */
    public static final Calibration REFERENCE = CsiReferenceTypes.DEFAULT;

    private Calibrations() {
    }

    /** @return a new custom CSI reference with the given center (ppm), height and width */
    public static Calibration create(String name, Concentration concentration, UnitValue center, UnitValue height,
        UnitValue width) {
        return CsiReferenceTypes.create(name, concentration, Expression.of(center.getValue()),
            Expression.of(height.getValue()), Expression.of(width.getValue()));
    }
}
