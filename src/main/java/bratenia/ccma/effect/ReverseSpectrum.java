/*
 * Reverses the order of the real spectrum samples as a frequency-domain correction; complex input
 * is reduced to real values first and converted back when a complex result is requested.
 */
package bratenia.ccma.effect;

import bratenia.ccma.common.ComplexArrays;
import bratenia.utils.math.DataPoint;

public final class ReverseSpectrum extends Correction {
    
    @Override
    double[] correct(final double[] data, final boolean inPlace) {
        final int n = data.length;
        
        final double[] a;
        if (!inPlace) {
            a = new double[n];
            for (int i = 0; i < n; i++) {
                // Fills a fresh array from the end of the input, leaving data unchanged.
                a[i] = data[n - 1 - i];
            }
        } else {
            a = data;
        
            // Swapping only the first half avoids undoing each swap; for n = 5, m = 2 swaps
            // indices 0 with 4 and 1 with 3 while index 2 stays.
            final int m = n / 2;
            for (int i = 0; i < m; i++) {
                final double tmp = a[i];
                a[i] = a[n - 1 - i];
                a[n -1 - i] = tmp;
            }
        }
        
        return a;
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
        return ComplexArrays.toComplex(this.correctReal(data, inPlace));
    }
    
    
    @Override
    Domain domain() {
        return Domain.FREQ;
    }
    
    
    @Override
    public boolean isComplex() {
        // Always false, so EffectHistory.append always keeps this correction.
        return false;
    }
    
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ReverseSpectrum) {
            // Every instance is equal to every other, which the constant hashCode matches.
            return true;
        } else {
            return false;
        }
    }
    
    
    @Override
    public int hashCode() {
        return 6537892;
    }
    
    
    @Override
    public String describe() {
        return this.toString();
    }
    
    
    @Override
    public String toString() {
        return "[Reverse Spectrum]";
    }
    
}
