package bratenia.ccma.ui;

import bratenia.ccma.core.units.ExpressionValue;

import com.google.common.base.Preconditions;

/**
 * The input formats (allowed range, decimals and unit) of the custom CSI fields: concentration
 * (mM), center (ppm), height (SI) and width (Hz).
 */
public final class FieldFormats {

    /** The format of a number field with a unit. */
    public static final class UnitFormat {
        private final ExpressionValue spec;
        private final String unit;

        public UnitFormat(ExpressionValue spec, String unit) {
            Preconditions.checkNotNull(spec);
            Preconditions.checkNotNull(unit);
            this.spec = spec;
            this.unit = unit;
        }

        public ExpressionValue getSpec() {
            return spec;
        }

        public String getUnit() {
            return unit;
        }
    }

    public static final ExpressionValue CONCENTRATION = ExpressionValue.of(0.0001, 5000.0, 1, 5);
    public static final UnitFormat CENTER = new UnitFormat(ExpressionValue.of(-1000.0, 1000.0, 1, 4), "ppm");
    public static final UnitFormat HEIGHT = new UnitFormat(ExpressionValue.of(0.0, Double.MAX_VALUE, 1, 4), "si");
    public static final UnitFormat WIDTH = new UnitFormat(ExpressionValue.of(0.0001, 5000.0, 1, 5), "Hz");

    private FieldFormats() {
    }
}
