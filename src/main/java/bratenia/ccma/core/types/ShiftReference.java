/*
 * Holds one shift value, fixed at construction, and compares, hashes and prints by it alone.
 */
package bratenia.ccma.core.types;

/**
 * The chemical shift, in ppm, that an axis is referenced to.
 */
public final class ShiftReference {
    private final double shift;

    public ShiftReference(double shift) {
        this.shift = shift;
    }

    public double getShift() {
        return shift;
    }

    @Override
    public boolean equals(Object o) {
        // Double.compare, not ==, so two NaN references are equal and 0.0 differs from -0.0,
        // consistent with Double.hashCode below.
        return o instanceof ShiftReference && Double.compare(shift, ((ShiftReference) o).shift) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(shift);
    }

    @Override
    public String toString() {
        return shift + " ppm";
    }
}
