package bratenia.ccma.effect;

import bratenia.ccma.common.ComplexArrays;
import bratenia.utils.StringUtils2;
import bratenia.utils.math.DataPoint;

import com.google.common.base.Preconditions;

/**
 * Represents a phase correction in radians with a zero-order and a first-order
 * coefficient, optionally about a pivot point.<p>
 * 
 * This is a final class.
 */
public final class Phasing extends Correction {       
    private final double zeroOrderPhase;
    private final double firstOrderPhase;
          
    private final boolean pivoted;
    private final double pivot;
    
    /**
     * Represents a phase correction with zero-order and first-order coefficients
     * of zero and no pivot point.
     */
    public Phasing() {
        this.zeroOrderPhase = 0;
        this.firstOrderPhase = 0;
        this.pivoted = false;
        this.pivot = 0;
    }
    
    /**
     * Constructs an unpivoted phasing object.
     * 
     * @param zeroOrderPhase
     * @param firstOrderPhase
     */
    public Phasing(final double zeroOrderPhase, final double firstOrderPhase) {
        // Infinite and NaN phases are rejected, which also keeps equals reflexive.
        Preconditions.checkArgument(!Double.isInfinite(zeroOrderPhase));
        Preconditions.checkArgument(!Double.isNaN(zeroOrderPhase));
        Preconditions.checkArgument(!Double.isInfinite(firstOrderPhase));
        Preconditions.checkArgument(!Double.isNaN(firstOrderPhase));

        this.zeroOrderPhase = zeroOrderPhase;
        this.firstOrderPhase = firstOrderPhase;
        this.pivoted = false;
        this.pivot = 0;
    }//end constructor

    
    public Phasing(final double zeroOrderPhase, final double firstOrderPhase, final boolean pivoted, final double pivot) {
        Preconditions.checkArgument(!Double.isInfinite(zeroOrderPhase));
        Preconditions.checkArgument(!Double.isNaN(zeroOrderPhase));
        
        Preconditions.checkArgument(!Double.isInfinite(firstOrderPhase));
        Preconditions.checkArgument(!Double.isNaN(firstOrderPhase));
        
        Preconditions.checkArgument(!Double.isInfinite(pivot));
        Preconditions.checkArgument(!Double.isNaN(pivot));
        
        this.zeroOrderPhase = zeroOrderPhase;
        this.firstOrderPhase = firstOrderPhase;
        
        this.pivoted = pivoted;
        // An unpivoted instance always stores a pivot of 0, so equals and hashCode ignore any
        // pivot value passed in.
        if (pivoted) {
            this.pivot = pivot;
        } else {
            this.pivot = 0;
        }
    }//end constructor
    
    
    public double getZeroOrderPhase() {
        return this.zeroOrderPhase;
    }
    
    
    public double getFirstOrderPhase() {
        return this.firstOrderPhase;
    }
    
    
    public double getZeroOrderDegrees() {
        return this.getZeroOrderPhase() * 180.0 / Math.PI;
    }
    
    
    public double getFirstOrderDegrees() {
        return this.getFirstOrderPhase() * 180.0 / Math.PI;
    }
    
    /**
     * Returns true if this correction uses a pivot point.
     */
    public boolean isPivoted() {
        return this.pivoted;
    }
    
    
    /**
     * Returns the pivot point of the first-order correction, or zero if this
     * correction is not pivoted.
     * 
     * @return pivot - the pivot point for this first-order correction
     */
    public double getPivot() {
        return this.pivot;
    }
    
    
    /**
     * Moves only the zero-order phase into [-pi, pi] in steps of 2 pi; for example, 4.0 becomes
     * 4.0 - 6.283 = -2.283. The result keeps the pivot settings of this phasing.
     */
    public Phasing normalizeAngle() {
        double normalized = this.getZeroOrderPhase();
        double twopi = 2 * Math.PI;
        // Ends because the constructors reject infinite and NaN phases.
        while (Math.abs(normalized) > Math.PI) {
            if (normalized < 0) {
                normalized += twopi;
            } else {
                normalized -= twopi;
            }
        }
        
        // Returns this when the phase is already in range.
        if (normalized == this.getZeroOrderPhase()) {
            return this;
        } else {
            return new Phasing(normalized, this.getFirstOrderPhase(), this.pivoted, this.pivot);
        }
    }//end normalizeAngle
    
    
    @Override
    public boolean isComplex() {
        boolean c = false;
        // Zero phases mean no effect, so EffectHistory.append drops it.
        if (zeroOrderPhase == 0 && firstOrderPhase == 0) {
            c = true;
        }

        return c;
    }
    
    
    @Override
    public boolean equals(final Object other) {
        if (other instanceof Phasing) {
            Phasing that = (Phasing)other;
            if (zeroOrderPhase == that.getZeroOrderPhase() &&
                firstOrderPhase == that.getFirstOrderPhase()) {
                
                if (this.pivoted == that.pivoted && this.pivot == that.getPivot()) {
                    return true;
                }
            }
        }
        
        return false;
    }//end equals
    
    
    @Override
    public int hashCode() {
        // Phases are truncated to int after scaling, so nearby values can collide; equal objects
        // still hash the same.
        return (int)(zeroOrderPhase * 10000000) + (int)(firstOrderPhase * 10) + (pivoted ? 3 : 7) + ((int)(pivot * 3));
    }
    
    
    @Override
    double[] correct(final double[] data, final boolean isInPlace) {
        return this.correctReal(ComplexArrays.toComplex(data), true);
    }
    
    
    @Override
    DataPoint[] correctToComplex(final double[] data, final boolean isInPlace) {
        return this.correctComplex(ComplexArrays.toComplex(data), true);
    }
    
            
    @Override
    double[] correctReal(final DataPoint[] data, final boolean isInPlace) {
        if (data == null) {
            throw new IllegalArgumentException();
        }
        
        final int length = data.length;
        double[] re = new double[length];
        double[] im = new double[length];
        
        // Splits into real and imaginary parts; the result keeps only the corrected real part, so
        // the imaginary output is lost when wrapped as complex again.
        ComplexArrays.split(data, false, re, im);
        final double[] correctedRe = new double[length];    
        ComplexArrays.applyPhasing(this, re, im, correctedRe);    
        re = im = null;
        
        return correctedRe;
    }
    
    
    @Override
    DataPoint[] correctComplex(final DataPoint[] data, final boolean isInPlace) {
        return ComplexArrays.toComplex(this.correctReal(data, isInPlace));
    }
    
    
    @Override
    Domain domain() {
        return Domain.FREQ;
    }
    
    
    @Override
    public String toString() {
        return StringUtils2.format("[Phasing of %.2f\u00b0 and %.2f\u00b0]", new Object[]{getZeroOrderDegrees(),
                getFirstOrderDegrees()});
    }
    
    
    @Override
    public String describe() {
        return this.toString();
    }


    /** Same as {@link #getZeroOrderPhase()}. */
    public double getZeroOrder()
    {
        return getZeroOrderPhase();
    }

    /** Same as {@link #getFirstOrderPhase()}. */
    public double getFirstOrder()
    {
        return getFirstOrderPhase();
    }

    /** Same as {@link #isPivoted()}. */
    public boolean isPivotEnabled()
    {
        return isPivoted();
    }

    /** @return true if both phase terms are zero, i.e. the phasing changes nothing */
    public boolean isDefault()
    {
        return getZeroOrderPhase() == 0.0 && getFirstOrderPhase() == 0.0;
    }
}
