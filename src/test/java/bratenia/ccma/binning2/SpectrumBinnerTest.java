/*
 * Checks standard binning from start to finish: BinBuilder.binStandard cuts a ppm range into equal
 * bins, and SpectrumBinner.binSpectrum integrates a flat spectrum over them and normalizes the
 * values to the total area. A dark region is removed from both the bins and the total, so the
 * remaining bins still sum to one. The JavaFX toolkit is started once before the tests run.
 */
package bratenia.ccma.binning2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bratenia.ccma.binning.wizard.BinningConfig.Normalization;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.utils.range.Range;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Standard spectral binning: even bins cut from a range, integrated and normalized to the total area. */
class SpectrumBinnerTest {

    /**
     * Platform.startup throws IllegalStateException when the toolkit is already running in this
     * JVM; catching it lets whichever test class runs first start it.
     */
    @BeforeAll
    static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test
        }
    }

    /**
     * An axis from createDefault(600) with every frequency-domain point set to 1, so a bin's
     * integral grows only with its width.
     */
    private static SpectralAxis flatSpectrum() {
        final SpectralAxis axis = SpectralAxis.createDefault(600);
        final double[] data = new double[axis.getFreqDomainSize()];
        Arrays.fill(data, 1.0);
        axis.setData(data);
        return axis;
    }

    @Test
    void evenBinsOfAFlatSpectrumShareTheTotalArea() {
        // The range 1.0–3.0 at bin size 0.5 gives (3.0 − 1.0) / 0.5 = 4 bins, each holding a
        // quarter of the flat total, hence 0.25 below.
        final List<Bin> bins = BinBuilder.binStandard(0.5, new Range(1.0, 3.0), false, null, null);
        assertEquals(4, bins.size());
        final LinkedHashMap<Bin, Double> values = SpectrumBinner.binSpectrum(Normalization.TOTAL_AREA, Set.of(), bins,
                flatSpectrum(), null, null);
        assertEquals(4, values.size());
        for (final double v : values.values()) {
            assertEquals(0.25, v, 0.01);
        }
    }

    @Test
    void darkRegionIsLeftOutOfBinsAndTotal() {
        final List<Bin> bins = BinBuilder.binStandard(0.5, new Range(1.0, 3.0), false, null, null);
        // The dark range 2.0–2.5 covers one of the four bins, and the map then holds only three
        // values: each is 1/3 and they sum to 1, so the dark stretch is gone from the total too.
        final LinkedHashMap<Bin, Double> values = SpectrumBinner.binSpectrum(Normalization.TOTAL_AREA,
                Set.of(new Range(2.0, 2.5)), bins, flatSpectrum(), null, null);
        assertEquals(1.0, values.values().stream().mapToDouble(Double::doubleValue).sum(), 0.01);
        for (final double v : values.values()) {
            assertEquals(1.0 / 3.0, v, 0.01);
        }
    }
}
