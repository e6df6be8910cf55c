package bratenia.ccma.core.model;

import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.PH;
import bratenia.utils.expr.Expression;
import bratenia.utils.expression.EvaluationException;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A chemical shift indicator (CSI) reference: a compound of known (defining) concentration whose
 * peak calibrates the chemical shift axis and the intensity of a spectrum. Its location (ppm),
 * height (SI) and width (Hz) are expressions that may use the variables {@code ph} and
 * {@code freq} (the magnet frequency in MHz). Immutable; the built-in ones are in
 * {@link CsiReferenceTypes}.
 */
public final class Calibration
{
    static final String PH_VARIABLE = "ph";
    static final String FREQ_VARIABLE = "freq";

    private final int id;
    private final String name;
    private final Concentration concentration;
    private final Expression location;
    private final Expression height;
    private final Expression width;
    private final boolean imaginary;

    Calibration(final int id, final String name, final Concentration concentration, final Expression location,
        final Expression height, final Expression width, final boolean imaginary)
    {
        this.id = id;
        this.name = Objects.requireNonNull(name);
        this.concentration = Objects.requireNonNull(concentration);
        this.location = Objects.requireNonNull(location);
        this.height = Objects.requireNonNull(height);
        this.width = Objects.requireNonNull(width);
        this.imaginary = imaginary;
    }

    int getId() { return id; }

    /** @return this reference with another location (ppm) and height (SI), keeping its id */
    public Calibration withShape(final Expression newLocation, final Expression newHeight)
    {
        return new Calibration(id, name, concentration, newLocation, newHeight, width, imaginary);
    }

    public String getName() { return name; }

    public String getReferenceName() { return name; }

    /** @return the concentration the height is given for */
    public Concentration getConcentration() { return concentration; }

    public Concentration getDefiningConcentration() { return concentration; }

    /** @return the peak location in ppm, as an expression */
    public Expression getLocation() { return location; }

    public Expression getCenter() { return location; }

    public Expression getMainLocation() { return location; }

    /** @return the peak height in SI at the defining concentration, as an expression */
    public Expression getHeight() { return height; }

    public Expression getMainHeight() { return height; }

    /** @return the peak width in Hz, as an expression */
    public Expression getWidth() { return width; }

    public Expression getMainWidth() { return width; }

    /** @return true if the reference peak is in the imaginary part of the spectrum */
    public boolean isImaginary() { return imaginary; }

    /** @return true for the "no CSI" choice */
    public boolean isNone() { return equals(CsiReferenceTypes.NONE); } // also when read back from a file

    /** Another name of {@link #isNone()}: no CSI is defined. */
    public boolean isUndefined() { return isNone(); }

    /** @return true if there is no internal reference peak, the spectrum is referenced externally */
    public boolean isExternal() { return isNone() || this == CsiReferenceTypes.NOT_APPLICABLE_CSI; }

    /** @return true if there is no calibration data: no reference peak to search for */
    public boolean isEmpty() { return isExternal(); }

    /** @return true for choices that are no reference peak and are left out of peak searches */
    public boolean isExcluded() { return isExternal(); }

    /** @return true for a real reference peak in the sample */
    public boolean isCsi() { return !isExternal(); }

    /** @return true if the location does not depend on the pH, so it has no shift of its own */
    public boolean isSingular() { return !location.hasVariables(); }

    // ---- values at a pH ------------------------------------------------------------------------

    /** @return the peak location in ppm at the pH; NaN if it can't be evaluated */
    public double valueFor(final PH ph) { return eval(location, ph, Double.NaN); }

    public double centerFor(final PH ph) { return valueFor(ph); }

    public double getValue(final PH ph) { return valueFor(ph); }

    /** @return the chemical shift in ppm given to the point of the peak referenced to this CSI */
    public double shiftAt(final bratenia.ccma.convert.CalibrationEditor peak) { return valueFor(PH.DEFAULT); }

    public double positionFor(final PH ph) { return valueFor(ph); }

    public double getShift(final PH ph) { return valueFor(ph); }

    public double chemicalShift(final PH ph) { return valueFor(ph); }

    /** @return the peak location in ppm at the default pH and the given magnet frequency (MHz) */
    public double getPosition(final double magnetFreq) { return eval(location, PH.DEFAULT, magnetFreq); }

    /** @return the peak width in Hz at the default pH and magnet frequency (MHz), at least the resolution (Hz per point) */
    public double getLineWidth(final double magnetFreq, final double resolution) { return Math.max(widthFor(PH.DEFAULT, magnetFreq), resolution); }

    /** @return the peak width in Hz at the pH and magnet frequency (MHz) */
    public double widthFor(final PH ph, final double magnetFreq) { return eval(width, ph, magnetFreq); }

    /** @return the peak height in SI for the given concentration of the reference */
    public double heightFor(final PH ph, final double magnetFreq, final Concentration conc)
    {
        return eval(height, ph, magnetFreq) * conc.getValue() / concentration.getValue();
    }

    /** @return the peak area (height times width) for the given concentration of the reference */
    public double scaleFor(final PH ph, final double magnetFreq, final Concentration conc)
    {
        return heightFor(ph, magnetFreq, conc) * widthFor(ph, magnetFreq);
    }

    /** @return the signal area per mM of the reference, from its measured peak area */
    public double getResonance(final PH ph, final double peakArea)
    {
        return peakArea / concentration.getValue();
    }

    /** @return the signal area per mM of the reference at the given concentration */
    public double getResonance(final PH ph, final double peakArea, final Concentration conc)
    {
        return peakArea / conc.getValue();
    }

    private static double eval(final Expression e, final PH ph, final double magnetFreq)
    {
        final Map<String, Double> vars = new HashMap<>();
        vars.put(PH_VARIABLE, ph == null ? PH.DEFAULT.getValue() : ph.getValue());
        vars.put(FREQ_VARIABLE, magnetFreq);
        try
        {
            return e.evaluate(vars, true, true, true, true, true);
        }
        catch (EvaluationException ex)
        {
            return Double.NaN;
        }
    }

    @Override
    public boolean equals(final Object o)
    {
        if (!(o instanceof Calibration))
            return false;
        final Calibration c = (Calibration) o;
        return name.equals(c.name) && concentration.equals(c.concentration) && location.equals(c.location)
            && height.equals(c.height) && width.equals(c.width) && imaginary == c.imaginary;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(name, location, height, width, imaginary);
    }

    @Override
    public String toString()
    {
        return name;
    }
}
