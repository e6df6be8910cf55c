/*
 * Replaces the samples whose indices fall inside a range with a straight line drawn between the
 * data values at the range's two ends. correct first calls fitLine, which stores the line in the
 * slope and intercept fields, and then rewrites the array, so those fields hold whatever the most
 * recent call computed and are shared by all calls on one instance. The complex entry points
 * reduce their input to real values, correct them, and convert back.
 */
package bratenia.ccma.effect;

import bratenia.ccma.common.ComplexArrays;
import bratenia.utils.StringUtils2;
import bratenia.utils.range.Range;
import bratenia.utils.math.DataPoint;

import com.google.common.base.Preconditions;

/**
 * Applies a region deletion to the input spectrum. A region deletion performs a 
 * linear interpolation of the signal's intensity values between the lower and 
 * upper bounds of the delete region and substitutes the interpolated intensity
 * for the input signal inside the region.
 */
public final class RegionDeletion extends Correction {
    
    private final Range region;
    
    /**
     * Set by fitLine on every call to correct and read by that call's loop.
     */
    private double slope;
    private double intercept;
    
    public RegionDeletion(final Range region) {
        Preconditions.checkNotNull(region);        
        this.region = region;
    }
    
    
    public Range getRegion() {
        return this.region;
    }
    
    
    @Override
    public boolean equals(Object other) {
        boolean eq = false;
        if (other instanceof RegionDeletion) {
            final RegionDeletion that = (RegionDeletion)other;
            eq = this.region.equals(that.region);
        }
        
        return eq;
    }
    
    
    @Override
    public int hashCode() {
        // Bounds are scaled and truncated, e.g. low 1.5 and high 3.25 give 1500000 + 3250 =
        // 1503250.
        return (int)(this.region.getLow() * 1000000) + (int)(this.region.getHigh() * 1000);
    }
    
    
    @Override
    public String toString() {
        return StringUtils2.format("[Region Deletion from %.1f to %.1f pts]", 
                new Object[]{this.region.getLow(), this.region.getHigh()});
    }
    
    
    @Override
    public String describe() {
        return this.toString();
    }
    
    
    @Override
    public boolean isComplex() {
        // A zero-width region makes this report true, so EffectHistory.append leaves it out of the
        // history.
        return region.getWidth() == 0;
    }

    
    @Override
    double[] correct(final double[] data, final boolean inPlace) {
        Preconditions.checkNotNull(data);

        final int n = data.length;
        
        final double[] corrected;
        if (inPlace) {
            corrected = data;
        } else {
            corrected = new double[n];
        }
        
        // The line is fitted before the loop so the end values come from the untouched input; with
        // inPlace the loop then overwrites data itself. For data {0, 1, 2, 3, 4, 10} and region 1
        // to 4, the ends give 1 and 4, slope 1 and intercept 0, so each contained index i becomes
        // i.
        this.fitLine(region, data);
        for (int i = 0; i < n; i++) {
            if (region.contains(i)) {
                corrected[i] = slope * i + intercept;
            } else {
                corrected[i] = data[i];
            }
        }

        return corrected;
    }//end correct
    
    
    @Override
    DataPoint[] correctToComplex(final double[] data, final boolean inPlace) {
        return ComplexArrays.toComplex(this.correct(data, inPlace));
    }
    
    
    @Override
    double[] correctReal(final DataPoint[] data, final boolean inPlace) {
        return this.correct(ComplexArrays.toReal(data), true);
    }

    
    @Override
    DataPoint[] correctComplex(DataPoint[] data, final boolean inPlace) {
        return this.correctToComplex(ComplexArrays.toReal(data), true);
    }

    
    @Override
    Domain domain() {
        return Domain.FREQ;
    }
    
    
    /**
     * Fits the line through the data values at both ends of the region.
     */
    private void fitLine(Range region, final double[] data) {
        double x1 = region.getLow();
        double x2 = region.getHigh();
        
        Range valid = new Range(0.0, (double)(data.length - 1));
        
        double y1;
        double y2;

        // Bounds are rounded to the nearest index, e.g. 2.6 reads data[3]; a bound outside 0 to n
        // - 1 takes the value 0.
        if (valid.contains(x1)) {
            y1 = data[(int) Math.round(region.getLow())];
        } else {
            y1 = 0;
        }
        
        if (valid.contains(x2)) {
            y2 = data[(int) Math.round(region.getHigh())];
        } else {
            y2 = 0;
        }
        
        Preconditions.checkArgument(!Double.isInfinite(x1));
        Preconditions.checkArgument(!Double.isNaN(x1));
        Preconditions.checkArgument(!Double.isInfinite(x2));
        Preconditions.checkArgument(!Double.isNaN(x2)); 
        Preconditions.checkArgument(!Double.isInfinite(y1));
        Preconditions.checkArgument(!Double.isNaN(y1));
        Preconditions.checkArgument(!Double.isInfinite(y2));
        Preconditions.checkArgument(!Double.isNaN(y2));
                
        // Swapping keeps each x paired with its own y, so a reversed range fits the same line.
        if (x1 > x2) {
            double tmp = x1;
            x1 = x2;
            x2 = tmp;
            
            tmp = y1;
            y1 = y2;
            y2 = tmp;
        }
        
        assert x1 <= x2;
        
        // Equal ends would divide by zero, so the line becomes flat at y1.
        if (x1 == x2) {
            this.slope = 0;
            this.intercept = y1;
        } else {
            this.slope = (y2 - y1) / (x2 - x1);
            this.intercept = y2 - (slope * x2);
        }

        assert !Double.isInfinite(slope);
        assert !Double.isNaN(slope);
        
        assert !Double.isInfinite(intercept);
        assert !Double.isNaN(intercept);
    }

}
