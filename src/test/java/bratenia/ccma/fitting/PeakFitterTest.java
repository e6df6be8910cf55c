/*
 * Builds one Lorentzian line on a default axis and runs the two PeakFitter entry points. fitPeaks
 * refines a given starting peak, and fitPeaksInRange finds peaks with no start given. Each test
 * expects exactly one peak, centered on the line. The shared axis and center point are set once
 * before all tests. The last test moves the line near the final point and passes a region that
 * reaches past the end of the spectrum.
 */
package bratenia.ccma.fitting;

import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.workload.AcwrValue;
import bratenia.utils.gauge.CancelToken;
import bratenia.utils.gauge.Gauge;
import bratenia.utils.range.Range;

import java.util.Collections;
import java.util.List;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Optimize peaks and Generate cluster: the fits the two Tools actions run on the shown spectrum. */
class PeakFitterTest {
    private static final Range REGION = new Range(2.9, 3.1);
    private static SpectralAxis AXIS;
    private static double CENTER;

    @BeforeAll
    static void axis() {
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
            // another test started the toolkit
        }
        AXIS = SpectralAxis.createDefault(600.0);
        // 3.0 ppm converted to points, which is the middle of REGION.
        CENTER = AXIS.convertAxisUnit(Unit.PPM, Unit.PTS, 3.0);
    }

    /** A line of height 100 and width 12 points at half height. */
    private static double[] spectrum() {
        double[] data = new double[AXIS.getPointCount()];
        for (int i = 0; i < data.length; i++)
            data[i] = 100.0 / (1 + Math.pow((i - CENTER) / 6.0, 2));
        return data;
    }

    @Test
    void optimizePeaksMovesAStartingPeakOntoTheData() {
        // The starting peak sits 6 points off the line's center, which is half its width.
        List<?> fit = PeakFitter.fitPeaks(AXIS, spectrum(), REGION,
            Collections.singletonList(AcwrValue.of(70.0, CENTER + 6.0, 120.0)), CancelToken.NONE, Gauge.NULL_GAUGE);
        assertNotNull(fit);
        assertEquals(1, fit.size());
        AcwrValue peak = (AcwrValue) fit.get(0);
        assertEquals(CENTER, peak.center, 0.5);
        assertEquals(100.0, peak.amplitude, 2.0);
        assertEquals(12.0, peak.width, 0.5); // a peak's width is its full width at half height
    }

    @Test
    void generateClusterFindsThePeakWithoutAStart() {
        List<?> fit = PeakFitter.fitPeaksInRange(AXIS, spectrum(), REGION, CancelToken.NONE, Gauge.NULL_GAUGE);
        assertNotNull(fit);
        assertEquals(1, fit.size());
        assertEquals(CENTER, ((AcwrValue) fit.get(0)).center, 0.5);
    }

    @Test
    void generateClusterFitsARegionReachingPastTheSpectrumEnd() {
        final int n = AXIS.getPointCount();
        // The line is placed 60 points before the end, ten full widths from the last point.
        final double center = n - 60.0;
        final double[] data = new double[n];
        for (int i = 0; i < n; i++)
            data[i] = 100.0 / (1 + Math.pow((i - center) / 6.0, 2));
        final double edge = AXIS.convertAxisUnit(Unit.PTS, Unit.PPM, n - 1.0);
        final double ppm = AXIS.convertAxisUnit(Unit.PTS, Unit.PPM, center);
        // the region takes in the last points and goes on past them
        List<?> fit = PeakFitter.fitPeaksInRange(AXIS, data, new Range(Math.min(ppm, edge) - 0.1, Math.max(ppm, edge) + 0.05),
            CancelToken.NONE, Gauge.NULL_GAUGE);
        assertNotNull(fit);
        assertEquals(1, fit.size());
        assertEquals(center, ((AcwrValue) fit.get(0)).center, 0.5);
    }
}
