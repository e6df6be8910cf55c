/*
 * Exercises a Compound's profiling state through its public setters and getters. A cluster
 * transform shifts its cluster's peaks, and clearing it puts them back at their base positions.
 * Clusters dropped and added again by count come back without a transform, and a peak's saved
 * state restores its old center after an edit. Peak heights scale with the concentration and keep
 * doing so after an unknown one. Each test starts from singlet, and the toolkit is started once.
 */
package bratenia.ccma.compound;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.values.Cluster;
import bratenia.utils.expr.Expression;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The profiling state of a compound: cluster transforms, cluster count and concentration. */
class CompoundTransformTest {

    @BeforeAll
    static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // another test started the toolkit
        }
    }

    /**
     * Builds a compound with one cluster holding one peak at the given ppm; that peak sits at
     * cluster index 0, peak index 0.
     */
    private static Compound singlet(final double ppm) {
        final Compound c = new Compound();
        c.addCluster();
        c.insertExpression(0, 0, Expression.of(ppm), Expression.of(1.0), Expression.of(2.0));
        return c;
    }

    @Test
    void aClusterTransformMovesItsPeaksAndClustersAddedByCountStartUnmoved() {
        final Compound c = singlet(3.0);
        // A shift of 0.05 moves the peak from 3.0 to 3.05 and moves the cluster position with it.
        c.setCluster(0, Cluster.of(0.05, true));
        assertEquals(3.05, c.getPpm(0, 0), 1e-9);
        assertEquals(3.05, c.getClusterPosition(0), 1e-9);
        // Cluster.UNFIT removes the transform and puts the peak back at its base 3.0.
        c.setCluster(0, Cluster.UNFIT);
        assertEquals(3.0, c.getPpm(0, 0), 1e-9);
        c.setCluster(0, Cluster.of(0.05, true));
        c.setLevel(0, (Cluster) null); // a fit step puts an unfit cluster back so
        assertEquals(3.0, c.getPpm(0, 0), 1e-9);

        // Cluster 1 is new and needs a peak before its shift can be read; the shift of −0.1 moves
        // 1.2 to 1.1.
        c.setClusterCount(2);
        c.insertExpression(1, 0, Expression.of(1.2), Expression.of(1.0), Expression.of(1.0));
        c.setCluster(1, Cluster.of(-0.1));
        assertEquals(1.1, c.getPpm(1, 0), 1e-9);
        // Shrinking to one cluster and growing back to two means cluster 1's −0.1 shift does not
        // come back, as the next assertion shows, while cluster 0 stays at 3.0.
        c.setClusterCount(1);
        c.setClusterCount(2);
        c.insertExpression(1, 0, Expression.of(1.2), Expression.of(1.0), Expression.of(1.0));
        assertEquals(1.2, c.getPpm(1, 0), 1e-9, "a cluster added again has no transform");
        assertEquals(3.0, c.getPpm(0, 0), 1e-9);
    }

    @Test
    void aPeakPutBackFromItsStateIsReadAtItsOldCenter() { // as an undone Optimize Peaks restores it
        final Compound c = singlet(1.182);
        // The state is taken before any change, so it holds the original center 1.182.
        final Object state = c.getState(0, 0);
        c.setPpmExpression(new ClusterIndex(0, 0), Expression.of(1.18));
        assertEquals(1.18, c.getPpm(0, 0), 1e-9);
        // The peak is cleared and then given its old state; reading 1.182 afterwards shows that
        // the restored state, not the 1.18 edit, sets the center.
        c.unset(new ClusterIndex(0, 0));
        c.setState(0, 0, state);
        assertEquals(1.182, c.getPpm(0, 0), 1e-9);
    }

    @Test
    void peakHeightsFollowTheConcentrationAlsoAfterAnUnknownOne() {
        final Compound c = singlet(3.0);
        c.setConcentration(Concentration.of(1.0));
        // The height at concentration 1.0 is the reference: heights are expected to grow in
        // proportion, so 2.5 gives 2.5 times this value.
        final double atOne = c.getPeakHeight(0, 0);
        c.setConcentration(Concentration.of(2.5));
        assertEquals(2.5 * atOne, c.getPeakHeight(0, 0), 1e-9);
        c.setConcentration(Concentration.UNKNOWN);
        // The height is read while the concentration is unknown; the 0.5 check below shows this
        // does not spoil later scaling.
        c.getPeakHeight(0, 0);
        c.setConcentration(Concentration.of(0.5));
        assertEquals(0.5 * atOne, c.getPeakHeight(0, 0), 1e-9);
    }
}
