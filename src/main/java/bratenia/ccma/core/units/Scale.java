package bratenia.ccma.core.units;

import com.google.common.base.Preconditions;

/**
 * The molecular weight (g/mol) that converts a compound's molar concentration to a mass
 * concentration: mg/dL = mmol/L x weight / 10. The empty scale has no weight, so only molar units
 * can be shown for its compound.
 */
public final class Scale {
    /** No molecular weight known. */
    public static final Scale EMPTY = new Scale();
    public static final Scale NONE = EMPTY;
    public static final Scale UNKNOWN = EMPTY;
    /** Without a weight a concentration scales only linearly, in molar units. */
    public static final Scale LINEAR = EMPTY;
    public static final Scale DEFAULT = EMPTY;

    private final double weight;

    private Scale() {
        weight = Double.NaN;
    }

    public Scale(Number molecularWeight) {
        Preconditions.checkNotNull(molecularWeight);
        Preconditions.checkArgument(molecularWeight.doubleValue() > 0.0, "molecular weight must be positive");
        weight = molecularWeight.doubleValue();
    }

    /** The molecular weight in g/mol; NaN for the empty scale. */
    public double value() {
        return weight;
    }

    public double getValue() {
        return weight;
    }

    public boolean isEmpty() {
        return Double.isNaN(weight);
    }

    public boolean isUnset() {
        return isEmpty();
    }

    public boolean isUnknown() {
        return isEmpty();
    }

    public boolean isLinear() {
        return isEmpty();
    }

    /** Whether concentrations of the compound can only be shown in molar units. */
    public boolean requiresMolarUnit() {
        return isEmpty();
    }

    /** Converts mmol/L to mg/dL; NaN for the empty scale. */
    public double toMilligramsPerDecilitre(double millimolar) {
        return millimolar * weight / 10.0;
    }

    /** Converts mg/dL to mmol/L; NaN for the empty scale. */
    public double toMillimolar(double milligramsPerDecilitre) {
        return milligramsPerDecilitre * 10.0 / weight;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Scale && Double.compare(weight, ((Scale) o).weight) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(weight);
    }

    @Override
    public String toString() {
        return isEmpty() ? "" : Double.toString(weight);
    }
}
