/*
 * Autofits two peak-based singlet compounds against one Lorentzian line of height 1000 at 3.05
 * ppm, in a channel map where each compound starts at 0.1. Each compound's first cluster is
 * bounded by 2.9 and 3.1. singlet() builds each compound and records its editable form in
 * OVERRIDES, which reaches autofitAll through AutofitOptions, so both calls must come before the
 * fit. The checks then read the concentrations and first-cluster entries back from the map.
 */
package bratenia.ccma.autofit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.compound.AnalysisMethod;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.data.compound.ref.Cluster;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.legacyuuid.TestProfile;
import bratenia.utils.expr.Expression;
import bratenia.utils.range.Range;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The Profiler's autofit of two selected compounds on one peak: both fitted into the channel map, one after the other. */
class AutofitChainTest {

    @Test
    void eachFittedCompoundIsTakenFromTheSpectrumBeforeTheNextIsFitted() throws Exception {
        TestProfile.start();
        final SpectralAxis axis = SpectralAxis.create(600, new Range(-0.5, 10));
        final double center = axis.ppmToPts(3.05);
        // Points per 0.5 Hz, so data falls to half its height, 500, one halfWidth either side of
        // center.
        final double halfWidth = axis.convertAxisDelta(Unit.HZ, Unit.PTS, 0.5); // the singlets' 1 sw at half height
        final double[] data = new double[axis.getFreqDomainSize()];
        for (int i = 0; i < data.length; i++) {
            final double d = (i - center) / halfWidth;
            data[i] = 1000.0 / (1 + d * d);
        }
        axis.setFreqData(data);

        final Compound first = singlet("Singlet A");
        final Compound second = singlet("Singlet B");
        final ChannelMap map = new ChannelMap();
        // Both compounds need a concentration in the map before the fit, so that it has entries to
        // fit and mark.
        map.setConcentration(first, Concentration.of(0.1));
        map.setConcentration(second, Concentration.of(0.1));

        AutofitTask.autofitAll(Set.of(first, second), axis, new AutofitTask.AutofitOptions(null, null, OVERRIDES, null, null, null, null), map);
        // Read once here for the comparison that follows the loop.
        final double a = map.getConcentration(first).getMillimolar(), b = map.getConcentration(second).getMillimolar();
        for (final Compound c : Set.of(first, second)) {
            assertTrue(map.getConcentration(c).isFitted(), map.getConcentration(c).toString());
            assertTrue(map.getClusterEntry(new Cluster(c, 0)).isFitted());
            // Each compound's first cluster must come out marked fitted, with a value within 0.002
            // of 0.05.
            assertEquals(0.05, map.getClusterEntry(new Cluster(c, 0)).getValue(), 0.002);
        }
        // the compound fitted second is fitted to what the first one left of the peak
        assertTrue(Math.max(a, b) > 0.5 && Math.min(a, b) < Math.max(a, b) / 3, a + " " + b);
    }

    /**
     * Raw map shared by both singlet() calls; it collects each compound built and is passed as it
     * is into AutofitOptions.
     */
    private static final Map OVERRIDES = new HashMap();

    private static Compound singlet(final String name) {
        final bratenia.ccma.compound.Compound singlet = new bratenia.ccma.compound.Compound();
        singlet.setId(UUID.randomUUID());
        singlet.setName(name);
        singlet.setMethod(AnalysisMethod.PEAK_BASED);
        singlet.addCluster();
        singlet.insertExpression(0, 0, Expression.of(3.0), Expression.of(1.0), Expression.of(1.0));
        // These bounds bracket the peak at 3.05 ppm.
        singlet.setLowerBoundExpression(0, Expression.of(2.9));
        singlet.setUpperBoundExpression(0, Expression.of(3.1));
        OVERRIDES.put(singlet.getCompound(), singlet);
        return singlet.getCompound();
    }
}
