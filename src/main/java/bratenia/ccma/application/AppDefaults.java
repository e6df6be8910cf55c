package bratenia.ccma.application;

import bratenia.ccma.core.units.ExpressionValue;
import bratenia.utils.range.Range;

import java.text.NumberFormat;

/**
 * The limits and display precision of the values the suite edits and shows (chemical shifts in
 * ppm, widths in Hz, pH, concentrations, frequencies, ...), and the default settings of the
 * spectrum converters.
 */
public final class AppDefaults {
    private AppDefaults() {}

    private static final double MAX = Double.MAX_VALUE;

    // ---- chemical shift (ppm)
    public static final ExpressionValue PPM = ExpressionValue.of(-20.0, 30.0, 0, 4);
    public static final ExpressionValue CHEMICAL_SHIFT = PPM;
    public static final ExpressionValue CENTER = PPM;
    public static final ExpressionValue LOCATION = PPM;
    public static final ExpressionValue CENTER_RANGE = PPM;
    public static final ExpressionValue CENTER_PRECISION = PPM;
    public static final ExpressionValue SHIFT_PRECISION = PPM;
    public static final ExpressionValue ppmPrecision = PPM;
    public static final ExpressionValue ppmFormat = ExpressionValue.of(-20.0, 30.0, 2, 4);
    public static final ExpressionValue centerFormat = PPM;
    public static final ExpressionValue shiftFormat = PPM;
    public static final Range centerRange = new Range(-20.0, 30.0);
    public static final ExpressionValue PPM_RANGE = PPM;
    /** The ppm range that can be zoomed to. */
    public static final ExpressionValue ZOOM_RANGE = ExpressionValue.of(-20.0, 30.0, 2, 2);
    public static final ExpressionValue RANGE_LIMITS = ZOOM_RANGE;
    public static final ExpressionValue FULL_RANGE = ZOOM_RANGE;
    public static final Range fullRange = centerRange;
    /** The region excluded from binning by default: the water peak. */
    public static final Range DEFAULT_EXCLUDE_REGION = new Range(4.5, 5.0);
    public static final ExpressionValue RD_RANGE = ExpressionValue.of(-20.0, 30.0, 2, 3);
    /** Offset standing for a peak placed at no finite location. */
    public static final double infiniteOffset = 1000.0;
    /** Two chemical shifts closer than this (ppm) are the same. */
    public static final double SHIFT_TOLERANCE = 1e-4;
    /** Half-width (ppm) of a default transform window around a peak (AdjustTransform.toleranceRange: 2.0 gives 1.9 to 2.1). */
    public static final double TRANSFORM_TOLERANCE = 0.1;

    // ---- widths and line shapes (Hz)
    public static final ExpressionValue WIDTH = ExpressionValue.of(0.01, 200.0, 0, 3);
    public static final ExpressionValue WIDTH_RANGE = WIDTH;
    public static final ExpressionValue WIDTH_PRECISION = WIDTH;
    public static final ExpressionValue widthPrecision = WIDTH;
    public static final ExpressionValue widthFormat = WIDTH;
    public static final ExpressionValue lineWidthFormat = WIDTH;
    public static final ExpressionValue LINEWIDTH = WIDTH;
    public static final ExpressionValue LINE_WIDTH = ExpressionValue.of(0.1, 100.0, 1, 2);
    public static final ExpressionValue SC_LINE_WIDTH = LINE_WIDTH;
    public static final ExpressionValue LINE_WIDTH_BOUNDS = LINE_WIDTH;
    public static final Range LINE_WIDTH_RANGE = new Range(0.1, 100.0);
    public static final Range widthRange = new Range(0.01, 200.0);
    public static final Range peakWidthRange = new Range(0.3, 10.0);
    public static final ExpressionValue LINE_BROADENING = ExpressionValue.of(0.0, 10.0, 1, 2);
    public static final ExpressionValue LB_CONSTANT = ExpressionValue.of(-10.0, 10.0, 1, 2);
    public static final ExpressionValue SHIM_TARGET = ExpressionValue.of(0.1, 10.0, 1, 2);
    /** Shim widths are kept and shown in Hz. */
    public static final UnitScale SHIM_WIDTH_UNITS = new UnitScale(1.0);
    public static final Range SHIM_RANGE = new Range(0.1, 10.0);

    // ---- heights, areas, amplitudes, scales
    public static final ExpressionValue HEIGHT = ExpressionValue.of(0.0, MAX, 0, 4);
    public static final ExpressionValue AMPLITUDE = HEIGHT;
    public static final ExpressionValue AREA = HEIGHT;
    public static final ExpressionValue heightPrecision = HEIGHT;
    public static final ExpressionValue amplitudeFormat = HEIGHT;
    public static final ExpressionValue displayFormat = HEIGHT;
    public static final Range areaRange = new Range(0.0, MAX);
    public static final ExpressionValue HEIGHT_SCALE = ExpressionValue.of(0.0001, 1000.0, 1, 4);
    public static final ExpressionValue SCALE_FACTOR = HEIGHT_SCALE;
    public static final ExpressionValue DEFAULT_SCALE = HEIGHT_SCALE;
    public static final double MIN_HALF_RANGE = 0.05;
    /** Rounds as ppm values are kept (four decimals): Range.round keeps a thousandth of its width. */
    public static final Range precisionRange = new Range(0.0, 0.1);

    // ---- pH
    public static final ExpressionValue PH = ExpressionValue.of(0.0, 14.0, 2, 2);
    public static final ExpressionValue SAMPLE_PH = PH;
    public static final ExpressionValue PH_VALUE = PH;
    public static final ExpressionValue PH_REFERENCE_VALUE = PH;
    public static final ExpressionValue PH_FORMAT = PH;
    public static final ExpressionValue phRange = PH;
    public static final Range PH_RANGE = new Range(0.0, 14.0);
    public static final ExpressionValue PH_ERROR = ExpressionValue.of(0.0, 14.0, 2, 3);
    public static final ExpressionValue errorPrecision = PH_ERROR;
    public static final ExpressionValue PH_UNCERTAINTY = ExpressionValue.of(0.0, 5.0, 1, 2);
    public static final ExpressionValue SAMPLE_PH_UNCERTAINTY = PH_UNCERTAINTY;
    public static final ExpressionValue UNCERTAINTY_FORMAT = PH_UNCERTAINTY;

    // ---- concentrations (mM)
    public static final ExpressionValue CONCENTRATION = ExpressionValue.of(0.0, 1.0e6, 0, 4);
    public static final ExpressionValue CONCENTRATION_RANGE = CONCENTRATION;
    /** Concentrations are kept and shown in mmol/L. */
    public static final UnitScale concentrationFormat = new UnitScale(1.0);
    public static final ExpressionValue CSI_CONCENTRATION = ExpressionValue.of(0.001, 1000.0, 1, 3);

    // ---- frequencies and spectra
    /** Spectrometer frequencies (MHz). */
    public static final ExpressionValue MAGNET_FREQUENCY = ExpressionValue.of(1.0, 2000.0, 0, 4);
    public static final ExpressionValue MAGNET_FREQUENCY_RANGE = MAGNET_FREQUENCY;
    public static final ExpressionValue magnetFreqRange = MAGNET_FREQUENCY;
    public static final ExpressionValue FREQUENCY_RANGE = MAGNET_FREQUENCY;
    public static final ExpressionValue frequencyPrecision = ExpressionValue.of(-MAX, MAX, 0, 3);
    public static final ExpressionValue siPrecision = ExpressionValue.of(-MAX, MAX, 0, 6);
    /** Spectral widths (Hz). */
    public static final ExpressionValue swPrecision = ExpressionValue.of(0.0, 1.0e6, 0, 3);
    /** Temperatures (K). */
    public static final ExpressionValue TEMPERATURE_RANGE = ExpressionValue.of(0.0, 1000.0, 1, 2);

    // ---- compounds
    public static final ExpressionValue CCID_FORMAT = ExpressionValue.of(0L, (long) Integer.MAX_VALUE); // read as Long, as the CCID fields do
    public static final ExpressionValue ccidRange = CCID_FORMAT;
    public static final ExpressionValue WEIGHT_FORMAT = ExpressionValue.of(0.0, 1.0e6, 0, 4);
    public static final ExpressionValue molecularWeightRange = WEIGHT_FORMAT;
    public static final ExpressionValue weightPrecision = WEIGHT_FORMAT;

    // ---- generic numbers and ratios
    public static final ExpressionValue DEFAULT_FORMAT = ExpressionValue.of(-MAX, MAX, 0, 4);
    public static final ExpressionValue NUMBER_VALUE = DEFAULT_FORMAT;
    public static final ExpressionValue BASELINE_VALUE = DEFAULT_FORMAT;
    public static final ExpressionValue VALUE_FORMAT = DEFAULT_FORMAT;
    public static final ExpressionValue fieldFormat = DEFAULT_FORMAT;
    public static final ExpressionValue numberFormat = DEFAULT_FORMAT;
    public static final ExpressionValue RATIO_FORMAT = ExpressionValue.of(0.0, MAX, 0, 3);
    public static final ExpressionValue numberFormats = ExpressionValue.of(0.0, 100.0, 0, 1);
    public static final ExpressionValue phaseFormat = ExpressionValue.of(-360.0, 360.0, 0, 2);
    public static final Range MODULET_RANGE = new Range(-MAX, MAX);

    public static NumberFormat getNumberFormat() {
        return DEFAULT_FORMAT.getFormat();
    }

    /** A value kept in one unit and shown in another: shown = kept * factor. */
    public static final class UnitScale {
        private final double factor;
        UnitScale(double factor) { this.factor = factor; }
        /** The shown value of a kept one. */
        public double convert(double kept) { return kept * factor; }
        /** The kept value of a shown one. */
        public Double parse(double shown) { return shown / factor; }
    }

    /** The precision of values entered as numbers anywhere. */
    public static final class Precision {
        private Precision() {}
        public static Double normalize(double value) { return DEFAULT_FORMAT.normalize(value); }
        public static Double round(double value) { return DEFAULT_FORMAT.round(value); }
    }

    /** Spectrometer frequency display. */
    public static final class DecimalFormats {
        private DecimalFormats() {}
        public static NumberFormat getFormat() { return MAGNET_FREQUENCY.getFormat(); }
        public static NumberFormat get() { return getFormat(); }
        public static NumberFormat getDefault() { return getFormat(); }
    }

    /** pH display. */
    public static final class PhFormats {
        private PhFormats() {}
        public static NumberFormat getFormat() { return PH.getFormat(); }
    }

    // ---- converter defaults: baseline correction (ConversionSettings.BaselineType keys) and zero filling (points, 0 = automatic)
    public static final String DEFAULT_BRUKER_FID_BCTYPE = "spline";
    public static final String DEFAULT_BRUKER_1R_BCTYPE = "spline";
    public static final String DEFAULT_AGILENT_FID_BCTYPE = "spline";
    public static final String DEFAULT_AGILENT_PF_BCTYPE = "spline";
    public static final String DEFAULT_JCAMP_BCTYPE = "spline";
    public static final String DEFAULT_JCAMP_FID_BCTYPE = "spline";
    public static final String DEFAULT_JEOL_FID_BCTYPE = "spline";
    public static final String DEFAULT_JEOL_PROC_BCTYPE = "spline";
    public static final String DEFAULT_MNOVA_BCTYPE = "spline";
    public static final String DEFAULT_NMRPIPE_FID_BCTYPE = "spline";
    public static final String DEFAULT_NMRPIPE_FT_BCTYPE = "spline";
    public static final int DEFAULT_BRUKER_FID_ZERO_FILL = -1;
    public static final int DEFAULT_AGILENT_FID_ZERO_FILL = -1;
    public static final int DEFAULT_JCAMP_FID_ZERO_FILL = -1;
    public static final int DEFAULT_JEOL_FID_ZERO_FILL = -1;
    public static final int DEFAULT_NMRPIPE_FID_ZERO_FILL = -1;
}
