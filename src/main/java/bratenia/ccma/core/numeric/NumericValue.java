package bratenia.ccma.core.numeric;

/**
 * A number that may be undefined, such as a molecular weight a compound record does not give.
 */
public final class NumericValue {
    public static final NumericValue UNDEFINED = new NumericValue(Double.NaN);

    private final double value;

    private NumericValue(double value) {
        this.value = value;
    }

    public static NumericValue of(Number value) {
        return value == null || Double.isNaN(value.doubleValue()) ? UNDEFINED : new NumericValue(value.doubleValue());
    }

    public boolean isUndefined() {
        return Double.isNaN(value);
    }

    public boolean isEmpty() {
        return isUndefined();
    }

    /** The value; NaN when undefined. */
    public double getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NumericValue && Double.compare(value, ((NumericValue) o).value) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(value);
    }

    @Override
    public String toString() {
        return isUndefined() ? "" : Double.toString(value);
    }
}
