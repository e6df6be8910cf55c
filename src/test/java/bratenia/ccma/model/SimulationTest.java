/*
 * Exercises Simulation, a spin-system model addressed by system index and then definition index,
 * against a default 600 MHz spectral axis. Helpers collect one definition's peaks from getPeakSet
 * into a map sorted by position and convert positions in points into a distance in hertz, so the
 * checks read as hertz and intensities. The tests cover single lines, weak and strong coupling,
 * split modifiers, the eleven-spin limit, the rules that guard couplings on removal, copies that
 * do not share state, and the order of listener notices delivered on the FX thread.
 */
package bratenia.ccma.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.common.peaks.PeakSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SimulationTest {

    /**
     * At 600 MHz one ppm is 600 Hz, so 10.0 / MHZ ppm is a 10 Hz shift.
     */
    private static final double MHZ = 600.0;
    private static SpectralAxis axis;

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already; the model's notices are delivered on it
        }
        // A single static axis built after the toolkit starts is shared by every test and helper.
        axis = SpectralAxis.createDefault(MHZ);
    }

    /** The lines of the groups of one definition, summed by position (points), strongest first kept apart. */
    private static Map<Double, Double> lines(Simulation sim, int ss, int sd) {
        // Peaks from different groups at exactly the same position are summed into one entry, and
        // the TreeMap iterates them in ascending position.
        PeakSet set = sim.getPeakSet(ss, axis);
        Map<Double, Double> byPosition = new TreeMap<>();
        for (int group : sim.getPeakIndices(ss, sd))
            for (int p = 0; p < set.getPeakCount(group); p++)
                byPosition.merge(set.getPeakPosition(group, p), set.getIntensity(group, p), Double::sum);
        return byPosition;
    }

    private static double hzBetween(double pts1, double pts2) {
        // Each position goes from points to ppm to Hz, and the absolute difference makes the
        // argument order irrelevant.
        return Math.abs(axis.ppmToHz(axis.ptsToPpm(pts1)) - axis.ppmToHz(axis.ptsToPpm(pts2)));
    }

    @Test
    void equivalentProtonsGiveOneLineOfTheirCount() {
        Simulation sim = new Simulation();
        // Three protons at 1.0 ppm give three group indices but one line of intensity 3.0 at the
        // point for 1.0 ppm.
        sim.insertDefinition(0, 0, 3, 1.0, 1.0);
        assertArrayEquals(new int[] {0, 1, 2}, sim.getPeakIndices(0, 0));
        Map<Double, Double> lines = lines(sim, 0, 0);
        assertEquals(1, lines.size());
        assertEquals(axis.ppmToPts(1.0), lines.keySet().iterator().next(), 1e-6);
        assertEquals(3.0, lines.values().iterator().next(), 1e-9);
    }

    @Test
    void weakCouplingSplitsEachDefinitionIntoADoubletJApart() {
        Simulation sim = new Simulation();
        sim.insertDefinition(0, 0, 1, 1.0, 1.0);
        sim.insertDefinition(0, 1, 1, 3.0, 1.0);
        sim.addPair(0, 0, 1, 7.0);
        // Only lines above 0.4 are kept; the two main doublet lines, each near 0.5 for one proton,
        // pass, and any weaker lines are dropped.
        Double[] strong = lines(sim, 0, 0).entrySet().stream().filter(e -> e.getValue() > 0.4)
                .map(Map.Entry::getKey).toArray(Double[]::new);
        assertEquals(2, strong.length);
        assertEquals(7.0, hzBetween(strong[0], strong[1]), 1e-3);
    }

    @Test
    void strongCouplingLeansTheQuartetInwards() {
        Simulation sim = new Simulation();
        sim.insertDefinition(0, 0, 1, 1.0, 1.0);
        // The shifts differ by 10 Hz and J is 10 Hz, so the shift difference equals the coupling.
        sim.insertDefinition(0, 1, 1, 1.0 + 10.0 / MHZ, 1.0);
        sim.addPair(0, 0, 1, 10.0);
        Map<Double, Double> all = new TreeMap<>(lines(sim, 0, 0));
        lines(sim, 0, 1).forEach((pos, i) -> all.merge(pos, i, Double::sum));
        Double[] intensity = all.values().toArray(new Double[0]);
        // The lines of both definitions are merged into four positions in order; the inner two
        // must each exceed twice the outer ones, and the total equals two protons.
        assertEquals(4, intensity.length);
        assertTrue(intensity[1] > 2 * intensity[0] && intensity[2] > 2 * intensity[3]);
        assertEquals(2.0, intensity[0] + intensity[1] + intensity[2] + intensity[3], 1e-9);
    }

    @Test
    void aJModifierSplitsIntoABinomialMultiplet() {
        Simulation sim = new Simulation();
        sim.insertDefinition(0, 0, 1, 2.0, 1.0);
        sim.addSplit(0, 0, -1, 2, 5.0);
        Double[] intensity = lines(sim, 0, 0).values().toArray(new Double[0]);
        // The 1:2:1 pattern scaled to one proton gives 0.25, 0.5, 0.25; removing split 0 brings
        // back a single line.
        assertArrayEquals(new Double[] {0.25, 0.5, 0.25}, intensity);
        assertEquals(1, sim.getSplitCount(0, 0));
        sim.removeSplit(0, 0, 0);
        assertEquals(1, lines(sim, 0, 0).size());
    }

    @Test
    void elevenSpinsOfTwoDefinitionsSimulate() { // commons-math's EigenDecomposition did not converge on these blocks
        Simulation sim = new Simulation();
        sim.insertDefinition(0, 0, 5, 4.0, 1.0);
        sim.insertDefinition(0, 1, 6, 2.05, 1.0);
        sim.addPair(0, 0, 1, 7.3);
        Map<Double, Double> lines = lines(sim, 0, 0);
        double total = lines.values().stream().mapToDouble(Double::doubleValue).sum();
        // 5 + 6 = 11 spins; the first definition's intensity totals its five protons, and the
        // intensity-weighted centre must lie within 0.5 Hz of 4.0 ppm.
        assertEquals(5.0, total, 1e-3);
        double centre = lines.entrySet().stream().mapToDouble(e -> e.getKey() * e.getValue()).sum() / total;
        assertEquals(0.0, hzBetween(centre, axis.ppmToPts(4.0)), 0.5);
    }

    @Test
    void aSystemOfMoreThanElevenSpinsIsInvalid() {
        Simulation sim = new Simulation();
        sim.insertDefinition(0, 0, 6, 1.0, 1.0);
        sim.insertDefinition(0, 1, 5, 2.0, 1.0);
        assertTrue(sim.isValid());
        // The copy is changed to 6 + 6 = 12 spins and becomes invalid, while the original keeps 5
        // protons, so the two share no state; an invalid system refuses getPeakSet with
        // IllegalStateException.
        Simulation copy = new Simulation(sim);
        copy.setProtons(0, 1, 6);
        assertFalse(copy.isValid());
        assertEquals(5, sim.getNumProtons(0, 1));
        assertThrows(IllegalStateException.class, () -> copy.getPeakSet(0, axis));
    }

    @Test
    void couplingsKeepTheDefinitionsThatTheyJoin() {
        Simulation sim = new Simulation();
        sim.insertDefinition(0, 0, 1, 1.0, 1.0);
        sim.insertDefinition(0, 1, 2, 2.0, 1.0);
        // The second setLink replaces the coupling instead of adding another, so 7.5 Hz is read
        // back, and the reversed order (1, 0) gives the same value.
        sim.setLink(0, 0, 1, 6.5);
        sim.setLink(0, 0, 1, 7.5);
        assertEquals(7.5, sim.getCouplingHz(0, 1, 0), 0.0);
        assertArrayEquals(new int[] {1}, sim.getCouplingPartners(0, 0));
        // A definition joined by a coupling cannot be removed until the pair is removed; removing
        // the only remaining system is refused.
        assertThrows(IllegalArgumentException.class, () -> sim.removeDefinition(0, 1));
        sim.removePair(0, 0, 1);
        sim.removeDefinition(0, 1);
        assertEquals(1, sim.getSpinDefCount(0));
        assertThrows(IllegalStateException.class, () -> sim.removeSystem(0));
    }

    @Test
    void listenersHearEachChangeUnderItsOwnName() throws Exception {
        Simulation sim = new Simulation();
        List<String> heard = new ArrayList<>();
        sim.addListener(new SpinSystemAdapter() {
            @Override
            public void spinAdded(int ss, int sd) { heard.add("def+" + sd); }

            @Override
            public void onCouplingChanged(int ss, int a, int b) { heard.add("J" + a + b); }

            @Override
            public void peakAdded(int ss, int sd, int k) { heard.add("split+" + sd); }

            @Override
            public void spinDefMoved(int ss, int sd) { heard.add("moved" + sd); }

            @Override
            public void onSpinRemoved(int ss) { heard.add("system-" + ss); }
        });
        sim.insertDefinition(0, 0, 1, 1.0, 1.0);
        sim.insertDefinition(0, 1, 1, 2.0, 1.0);
        sim.addPair(0, 0, 1, 7.0);
        sim.addSplit(0, 1, -1, 2, 3.0);
        sim.setCenter(0, 0, 1.5);
        sim.addSystem(-1);
        sim.removeSystem(1);
        // the notices are delivered on the FX thread, in order, before this marker
        CompletableFuture<List<String>> done = new CompletableFuture<>();
        // Completing with a copy on the FX thread snapshots the list after the queued notices, and
        // the wait is bounded at 10 seconds.
        Platform.runLater(() -> done.complete(new ArrayList<>(heard)));
        assertEquals(List.of("def+0", "def+1", "J01", "split+1", "moved0", "system-1"), done.get(10, TimeUnit.SECONDS));
    }
}
