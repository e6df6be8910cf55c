package bratenia.ccma.binning2;

import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * A named ppm range over which a spectrum is integrated. Bins sort from the high end of the shift
 * axis down, as spectra are read.
 */
public class Bin implements Comparable<Bin> {
    private final String name;
    private final Range range;

    public Bin(String name, Range range) {
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(range);
        this.name = name;
        this.range = range;
    }

    public String getName() {
        return name;
    }

    /**
     * The text shown for this bin in result tables.
     */
    public String getLabel() {
        return name;
    }

    public Range getRange() {
        return range;
    }

    @Override
    public int compareTo(Bin other) {
        double upper = range.getUpper(), otherUpper = other.range.getUpper();
        int result = Double.compare(otherUpper, upper);
        if (result == 0) {
            double lower = range.getLower(), otherLower = other.range.getLower();
            result = Double.compare(otherLower, lower);
        }
        return result != 0 ? result : getLabel().compareTo(other.getLabel());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Bin other = (Bin) o;
        return name.equals(other.name) && range.equals(other.range);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, range);
    }

    @Override
    public String toString() {
        return getLabel() + " " + range;
    }
}
