/*
 * Scales each complex time-domain point through ComplexArrays.applyLineBroadening, driven by a
 * fixed rate and width. The real-valued entry points convert their input to complex form, run
 * correctComplex, and convert back when a real result is needed, so every path ends in the same
 * call.
 */
package bratenia.ccma.effect;

import bratenia.ccma.common.ComplexArrays;
import bratenia.utils.math.DataPoint;

public final class LineBroadening extends Correction {

    private final double width;
    private final double rate;
    
    public LineBroadening(final double width, final double rate) {
        // A zero rate is rejected; the width is not checked here.
        if (rate == 0) {
            throw new IllegalArgumentException();
        }
        
        this.width = width;
        this.rate = rate;
    }
    
    public double getWidth() {
        return width;
    }
    
    @Override
    public boolean isComplex() {
        // A zero width makes this report true, and EffectHistory.append then leaves the correction
        // out of the history.
        return width == 0;
    }
    
    @Override
    public boolean equals(Object other) {
        if (other instanceof LineBroadening) {
            LineBroadening b = (LineBroadening)other;
            return rate != b.rate ? false : width != b.width ? false : true;
        } else {
            return false;
        }
    }
    
    @Override
    public int hashCode() {
        // Both fields are truncated to int, e.g. rate 2.5 and width 0.5 give 2 + 500000 = 500002;
        // equal fields always give equal hashes, as equals needs.
        return (int)rate + (int)(width * 1000000);
    }
    
    @Override
    double[] correct(final double[] data, final boolean inPlace) {        
        return this.correctReal(ComplexArrays.toComplex(data), true);
    }
    
    @Override
    DataPoint[] correctToComplex(final double[] data, final boolean inPlace) {
        return this.correctComplex(ComplexArrays.toComplex(data), true);
    }
    
    @Override
    double[] correctReal(final DataPoint[] data, final boolean inPlace) {
        return ComplexArrays.toReal(this.correctComplex(data, inPlace));
    }
    
    @Override
    DataPoint[] correctComplex(final DataPoint[] data, final boolean inPlace) {
        if (data == null) {
            throw new IllegalArgumentException();
        }
        
        DataPoint[] d = null;
        
        if (inPlace) {
            d = data;
        } else {
            d = new DataPoint[data.length];
            // Only the references are copied, so the new array holds the same DataPoint objects as
            // the input.
            for (int i = 0; i < data.length; i++) {
                d[i] = data[i];
            }
        }

        ComplexArrays.applyLineBroadening(d, rate, width);
        return d;
    }
    
    @Override
    Domain domain() {
        return Domain.TIME;
    }
    
    @Override
    public String toString() {
        return this.describe();
    }
    
    @Override
    public String describe() {
        return "[Line Broadening: " + this.getWidth() + " hz]";
    }

}
