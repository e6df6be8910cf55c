/*
 * Collects the description of a reference calibration compound and builds a Calibration from it
 * through CsiReferenceTypes.create. The description holds a name, a defining concentration, the
 * main peak's location, height and width as parsed expressions, and an imaginary flag. Unlike the
 * effect builders it yields no Correction; SpectrumBuilder holds one and calls toCsi while
 * assembling a spectrum. Every field except the flag starts as null and must be given a usable
 * value before isValid passes.
 */
package bratenia.ccma.parse.effect;

import bratenia.ccma.core.model.Calibration;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.model.CsiReferenceTypes;
import bratenia.utils.expr.Expression;
import bratenia.utils.log.Log;

public final class RefCsiBuilder {

    private static final String MISSING_NAME = null;

    private static final Concentration MISSING_CONCENTRATION = null;

    private static final Expression MISSING_PEAK_LOCATION = null;

    private static final Expression MISSING_PEAK_HEIGHT = null;

    private static final Expression MISSING_PEAK_WIDTH = null;

    private String name = MISSING_NAME;

    private Concentration definingConcentration = MISSING_CONCENTRATION;

    private Expression mainPeakLocation = MISSING_PEAK_LOCATION;

    private Expression mainPeakHeight = MISSING_PEAK_HEIGHT;

    private Expression mainPeakWidth = MISSING_PEAK_WIDTH;

    private boolean imaginary = false;

    /**
     * All five checks run even after one fails, so a single call logs every missing field.
     */
    public boolean isValid() {
        boolean isValid = true;
        if (this.name == MISSING_NAME) {
            Log.log(" * missing refcsi name");
            isValid = false;
        }
        if (this.definingConcentration == MISSING_CONCENTRATION) {
            Log.log(" * bad refcsi defining conc");
            isValid = false;
        }
        if (this.mainPeakLocation == MISSING_PEAK_LOCATION) {
            Log.log(" * bad refcsi peak location");
            isValid = false;
        }
        if (this.mainPeakHeight == MISSING_PEAK_HEIGHT) {
            Log.log(" * bad refcsi peak height");
            isValid = false;
        }
        if (this.mainPeakWidth == MISSING_PEAK_WIDTH) {
            Log.log(" * bad refcsi peak width");
            isValid = false;
        }
        return isValid;
    }

    public final void setName(String name) {
        this.name = name;
    }

    /**
     * Any failure, including a null or unparsable string, leaves the concentration missing. A
     * parsed infinity or NaN is also rejected, so the text "Infinity" does not count as a value.
     */
    public final void setDefiningConcentrationMM(String defining_conc_mm) {
        try {
            this.definingConcentration = Concentration.of(Double.parseDouble(defining_conc_mm));
            if (this.definingConcentration.isInfinite() || this.definingConcentration.isNaN()) {
                this.definingConcentration = MISSING_CONCENTRATION;
            }
        } catch (Throwable ignored) {
            this.definingConcentration = MISSING_CONCENTRATION;
        }
    }

    public final void setMainPeakPPMLocation(String csi_main_peak_ppm_location) {
        // A null result from Expression.parse counts as a missing location; the height and width
        // setters below follow the same rule.
        this.mainPeakLocation = Expression.parse(csi_main_peak_ppm_location);
        if (this.mainPeakLocation == null) {
            this.mainPeakLocation = MISSING_PEAK_LOCATION;
        }
    }

    public final void setMainPeakHeightSi(String csi_main_peak_height_si) {
        this.mainPeakHeight = Expression.parse(csi_main_peak_height_si);
        if (this.mainPeakHeight == null) {
            this.mainPeakHeight = MISSING_PEAK_HEIGHT;
        }
    }

    public final void setMainPeakWidthSw(String csi_main_peak_width_sw) {
        this.mainPeakWidth = Expression.parse(csi_main_peak_width_sw);
        if (this.mainPeakWidth == null) {
            this.mainPeakWidth = MISSING_PEAK_WIDTH;
        }
    }

    /**
     * The flag can only be switched on, never cleared, on the same builder.
     */
    public final void setImaginary() {
        this.imaginary = true;
    }

    /* package */Calibration toCsi() {
        // This is only asserted. Callers must have checked isValid first, as
        // SpectrumBuilder.validate does before buildSpectrum reaches this call.
        assert isValid();
        return CsiReferenceTypes.create(this.name, this.definingConcentration, this.mainPeakLocation, this.mainPeakHeight, this.mainPeakWidth,
                this.imaginary);
    }
}
