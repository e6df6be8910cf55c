/*
 * Declares the contract for a correction: package-private hooks that transform real (double[]) or
 * complex (DataPoint[]) data and report their domain, plus a public description, a complex flag
 * and value equality that subclasses must define.
 */
package bratenia.ccma.effect;

import bratenia.utils.math.DataPoint;

public abstract class Correction {
    abstract DataPoint[] correctComplex(DataPoint[] in, boolean isComplex);

    abstract double[] correctReal(DataPoint[] in, boolean isComplex);

    abstract DataPoint[] correctToComplex(double[] in, boolean isComplex);

    abstract double[] correct(double[] in, boolean isComplex);

    abstract Domain domain();

    public abstract boolean isComplex();

    public abstract String describe();

    /** Same as {@link #describe()}. */
    public String getDescription() {
        return describe();
    }

    @Override
	public abstract boolean equals(Object o);

    @Override
	public abstract int hashCode();

    public static enum Domain {
        TIME, FREQ
    }
}
