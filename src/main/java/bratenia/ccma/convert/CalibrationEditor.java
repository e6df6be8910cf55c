package bratenia.ccma.convert;

import bratenia.ccma.core.model.Calibration;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.PH;

import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * The chemical shift indicator (CSI) peak a spectrum is calibrated with: the reference compound
 * and its concentration, and the peak fitted to the spectrum, its center, width and height in
 * points. Immutable; the {@code with} methods return changed copies.
 */
public final class CalibrationEditor {

    private final Calibration reference;
    private final Concentration concentration;
    private final double center;
    private final double width;
    private final double height;
    private final boolean preserveArea;
    private final boolean automatic;
    private final boolean logScale;

    /**
     * @param reference the CSI reference compound
     * @param concentration the concentration of the reference in the sample
     * @param centerPts the peak center in points
     * @param widthPts the peak width in points
     * @param heightPts the peak height
     * @param preserveArea whether the peak area is kept when its width changes
     */
    public CalibrationEditor(Calibration reference, Concentration concentration, double centerPts, double widthPts,
        double heightPts, boolean preserveArea) {
        this(reference, concentration, centerPts, widthPts, heightPts, preserveArea, false, true);
    }

    private CalibrationEditor(Calibration reference, Concentration concentration, double center, double width,
        double height, boolean preserveArea, boolean automatic, boolean logScale) {
        this.reference = Preconditions.checkNotNull(reference);
        this.concentration = Preconditions.checkNotNull(concentration);
        this.center = center;
        this.width = width;
        this.height = height;
        this.preserveArea = preserveArea;
        this.automatic = automatic;
        this.logScale = logScale;
    }

    public Calibration getCalibration() {
        return reference;
    }

    public Calibration getCompound() {
        return getCalibration();
    }

    public Calibration getReference() {
        return reference;
    }

    /** @return the reference the peak was measured against; same as {@link #getReference()} */
    public Calibration getSpectrum() {
        return reference;
    }

    /** @return the measured peak center in points; same as {@link #getCenter()} */
    public double getMeasured() {
        return getCenter();
    }

    public String getName() {
        return reference.getName();
    }

    /** @return the CSI reference compound, undefined when the spectrum has none */
    public Calibration getChemicalShiftIndicator() {
        return reference;
    }

    /** @return the chemical shift of the reference, in ppm, at the default pH */
    public double getSolventReference() {
        return reference.valueFor(PH.DEFAULT);
    }

    /** @return the chemical shift of the reference at the default pH, in ppm */
    public bratenia.utils.values.UnitValue getShift() {
        return new bratenia.utils.values.UnitValue(getSolventReference(), "ppm");
    }

    public Concentration getConcentration() {
        return concentration;
    }

    /** @return the peak center in points */
    public double getCenter() {
        return center;
    }

    public double getPosition() {
        return center;
    }

    public double getLocationPts() {
        return center;
    }

    public double getPeakCenter() {
        return center;
    }

    public double getReferenceOffset() {
        return center;
    }

    /** @return the peak width in points */
    public double getWidth() {
        return width;
    }

    public double getWidthPts() {
        return width;
    }

    public double getCalibWidthPts() {
        return width;
    }

    public double getLineWidth() {
        return width;
    }

    public double getPeakWidth() {
        return width;
    }

    public double getReferenceWidth() {
        return width;
    }

    /** @return the peak height */
    public double getHeight() {
        return height;
    }

    /** @return the peak height in points, as the size of the peak's height dimension */
    public Double getSize() {
        return height;
    }

    public double getHeightPts() {
        return height;
    }

    public double getApex() {
        return height;
    }

    public double getAmplitude() {
        return height;
    }

    public double getPeakHeight() {
        return height;
    }

    public double getReferenceHeight() {
        return height;
    }

    public boolean isPreserveArea() {
        return preserveArea;
    }

    /** @return whether the peak was found automatically rather than placed by hand */
    /** @return this peak, as the transform that places the ppm scale */
    public CalibrationEditor getTransform() {
        return this;
    }

    /** @return whether the peak was found by the automatic CSI fit; same as {@link #isAutomatic()} */
    public boolean isCalculated() {
        return isAutomatic();
    }

    public boolean isAutomatic() {
        return automatic;
    }

    /** @return whether height and width are tied along a log curve when one of them is dragged */
    public boolean isLogScale() {
        return logScale;
    }

    public CalibrationEditor withCalibration(Calibration value) {
        return new CalibrationEditor(value, concentration, center, width, height, preserveArea, automatic, logScale);
    }

    public CalibrationEditor withModel(Calibration value) {
        return withCalibration(value);
    }

    public CalibrationEditor withConcentration(Concentration value) {
        return new CalibrationEditor(reference, value, center, width, height, preserveArea, automatic, logScale);
    }

    public CalibrationEditor withCenter(double value) {
        return new CalibrationEditor(reference, concentration, value, width, height, preserveArea, automatic, logScale);
    }

    /** Changes the width; with the area preserved the height changes in inverse proportion. */
    public CalibrationEditor withWidth(double value) {
        final double newHeight = preserveArea && value > 0 && width > 0 ? height * width / value : height;
        return new CalibrationEditor(reference, concentration, center, value, newHeight, preserveArea, automatic, logScale);
    }

    public CalibrationEditor withPeakWidth(double value) {
        return withWidth(value);
    }

    public CalibrationEditor withHeight(double value) {
        return new CalibrationEditor(reference, concentration, center, width, value, preserveArea, automatic, logScale);
    }

    public CalibrationEditor withAmplitude(double value) {
        return withHeight(value);
    }

    public CalibrationEditor withPreserveArea(boolean value) {
        return new CalibrationEditor(reference, concentration, center, width, height, value, automatic, logScale);
    }

    public CalibrationEditor withAutomatic(boolean value) {
        return new CalibrationEditor(reference, concentration, center, width, height, preserveArea, value, logScale);
    }

    public CalibrationEditor withLogScale(boolean value) {
        return new CalibrationEditor(reference, concentration, center, width, height, preserveArea, automatic, value);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CalibrationEditor)) {
            return false;
        }
        final CalibrationEditor that = (CalibrationEditor) o;
        return reference.equals(that.reference) && concentration.equals(that.concentration)
            && Double.compare(center, that.center) == 0 && Double.compare(width, that.width) == 0
            && Double.compare(height, that.height) == 0 && preserveArea == that.preserveArea
            && automatic == that.automatic && logScale == that.logScale;
    }

    @Override
    public int hashCode() {
        return Objects.hash(reference, concentration, center, width, height, preserveArea, automatic, logScale);
    }

    @Override
    public String toString() {
        return getName() + " " + concentration + " at " + center + " pts, width " + width + " pts, height " + height;
    }
}
