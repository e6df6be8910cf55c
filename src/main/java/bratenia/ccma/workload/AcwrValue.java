package bratenia.ccma.workload;

import bratenia.ccma.common.DistributionFactory;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.utils.ObjectUtils;
import bratenia.utils.range.Range;

/**
 * This immutable class is used to represent an ACWR value together with its distribution range.
 *
 * <p>
 * If the tolerance is not smaller than the acute value, then distribution == null.
 */
public final class AcwrValue {

    // === Constants ==================================================================================================

    /**
     * Scale of the acute value that caps the tolerance of capped values.
     */
    private static final double DISTRIBUTION_CAP_SCALE = 0.001;

    /**
     * Scale of the acute value used as the tolerance of tolerant values.
     */
    private static final double MIN_ACWR_GREATER_THAN_ZERO_SCALE = 0.00001;

    // === Class-Level Data ===========================================================================================

    /**
     * The peak's amplitude: the ACWR acute component used to compute this ACWR
     */
    public final double amplitude;

    /**
     * The peak's center: the ACWR chronic component used to compute this ACWR
     */
    public final double center;

    /**
     * The peak's width: the threshold component used to compute this ACWR
     */
    public final double width;

    /**
     * The distribution range, or <code>null</code> if the tolerance is not smaller than the acute value.
     */
    public final Range distribution;

    // === Construction ===============================================================================================

    /**
     * Create an ACWR value with no tolerance.
     */
    public static final AcwrValue of(final double acute, final double chronic, final double threshold) {
        return new AcwrValue(acute, chronic, threshold, 0);
    }

    /** A peak's value: {@link #of} with amplitude, center and width. */
    public static final AcwrValue create(final double amplitude, final double center, final double width) {
        return of(amplitude, center, width);
    }

    /** A peak's value with the tolerance of {@link #ofTolerant}. */
    public static final AcwrValue createAlternate(final double amplitude, final double center, final double width) {
        return ofTolerant(amplitude, center, width);
    }

    /**
     * Create an ACWR value with a tolerance proportional to the acute value.
     */
    public static final AcwrValue ofTolerant(final double acute, final double chronic, final double threshold) {
        // Scaling with acute keeps the tolerance below acute for any positive acute, so a
        // distribution is computed; when acute is 0 the tolerance is 0 too, and the distribution
        // is null.
        return new AcwrValue(acute, chronic, threshold, acute * MIN_ACWR_GREATER_THAN_ZERO_SCALE);
    }

    /**
     * Create an ACWR value whose tolerance is capped by half the resolution of the given canvas.
     */
    public static final AcwrValue ofCapped(final double acute, final double chronic, final double threshold,
            final SpectrumPlotCanvas cap) {
        // The tolerance is the smaller of half a canvas pixel and 0.1% of acute; for example, with
        // acute = 1000 and resolution 0.2 it is min(0.1, 1.0) = 0.1.
        final double capValue = Math.min(cap.getResolution()  * 0.5, acute * DISTRIBUTION_CAP_SCALE);
        return new AcwrValue(acute, chronic, threshold, capValue);
    }

    /**
     * Private constructor used to construct the AcwrValue model.
     *
     * @param acute The ACWR Acute component to tag this with.
     * @param chronic The ACWR Chronic component to tag this with.
     * @param threshold The ACWR threshold value as passed to this constructor.
     * @param minOrZero The tolerance used to compute the distribution; must not be negative.
     */
    private AcwrValue(final double acute, final double chronic, final double threshold, final double minOrZero) {
        // Chronic is not range-checked and may be negative or NaN; NaN in acute or threshold also
        // passes this check.
        if (acute < 0
                || threshold < 0
                || minOrZero < 0) {
            throw new IllegalArgumentException();
        }

        // The null check comes first, so when acute is 0 the distribution is always null, even
        // with zero tolerance.
        if (minOrZero >= acute) {
            distribution = null;
        } else if (minOrZero == 0.0) {
            distribution = Range.DEFAULT;
        } else {
            distribution = DistributionFactory.computeDistribution(acute, chronic, threshold, minOrZero);
        }

        this.amplitude = acute;
        this.center = chronic;
        this.width = threshold;
    }

    // === Pubic API ==================================================================================================

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof AcwrValue) {
            final AcwrValue other = (AcwrValue) obj;
            return this.amplitude == other.amplitude && this.center == other.center
                    && this.width == other.width
                    && ObjectUtils.areEqual(this.distribution, other.distribution);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Values are truncated before being combined, so nearby values may share a hash code; this
        // is consistent with equals because equal fields give equal sums.
        return (int) (amplitude * 10.0) + (int) (center * 100.0) + (int) (width * 1000.0)
                + (distribution == null ? 0 : distribution.hashCode() * 10000);
    }

    @Override
    public String toString() {
        return "[ACWR: " + this.amplitude + ", " + this.center + ", " + this.width + ", " + distribution + "]";
    }

}
