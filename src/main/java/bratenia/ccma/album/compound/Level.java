/*
 * Holds the splitting factor and coupling constant of one level of a template cluster snapshot,
 * and checks both values in the constructor and in each setter. The index starts at -1 and changes
 * only when updateJLevelIndex asks the owner for this level's position, so it lags behind any
 * change to the owner's level list until that call is made again. getCouplingParams packs the
 * current constant and the cached index into a new values object on each call.
 */
package bratenia.ccma.album.compound;

import bratenia.ccma.album.legacy.CouplingParams;

import com.google.common.base.Preconditions;

/**
 * A coupling level of a {@link TemplateClusterSnapshot}: it owns the splitting factor and the
 * coupling constant; its index is its position in the cluster's levels.
 */
final class Level implements TemplateLevel {
    private final TemplateClusterSnapshot owner;
    private int splittingFactor;
    private double couplingHz;
    private int index = -1;

    Level(TemplateClusterSnapshot owner, int splittingFactor, double couplingHz) {
        Preconditions.checkNotNull(owner);
        Preconditions.checkArgument(splittingFactor >= 0, "negative splitting factor");
        // Zero is accepted. Negative and infinite values throw IllegalArgumentException, and NaN
        // fails the >= 0 test.
        Preconditions.checkArgument(couplingHz >= 0 && !Double.isInfinite(couplingHz), "invalid coupling");
        this.owner = owner;
        this.splittingFactor = splittingFactor;
        this.couplingHz = couplingHz;
    }

    /** A copy of another cluster's level. */
    Level(TemplateClusterSnapshot owner, Coupling from) {
        // Copies only the factor and the constant; the new level's index stays -1 until
        // updateJLevelIndex runs against its new owner.
        this(owner, from.getSplittingFactor(), from.getJCouplingHz());
    }

    @Override
    public SpectrumSlice getCluster() {
        return owner;
    }

    @Override
    public int getJLevelIndex() {
        return index;
    }

    @Override
    public void updateJLevelIndex() {
        index = owner.indexOfLevel(this);
    }

    @Override
    public int getSplittingFactor() {
        return splittingFactor;
    }

    @Override
    public void setSplittingFactor(int factor) {
        Preconditions.checkArgument(factor >= 0, "negative splitting factor");
        splittingFactor = factor;
    }

    @Override
    public double getJCouplingHz() {
        return couplingHz;
    }

    @Override
    public void setJCouplingHz(double hz) {
        Preconditions.checkArgument(hz >= 0 && !Double.isInfinite(hz) && !Double.isNaN(hz), "invalid coupling");
        couplingHz = hz;
    }

    @Override
    public CouplingParams getCouplingParams() {
        final SpinCluster.CouplingValues values = new SpinCluster.CouplingValues(couplingHz);
        // Carries the cached index, which is -1 if updateJLevelIndex has not run yet.
        values.setJLevelIndex(index);
        return values;
    }

    @Override
    public String toString() {
        // Example: index 2, factor 3 and 7.1 Hz give "J2 (3 x 7.1 Hz)".
        return "J" + index + " (" + splittingFactor + " x " + couplingHz + " Hz)";
    }
}
