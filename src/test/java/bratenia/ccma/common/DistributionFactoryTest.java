/*
 * Checks the Lorentzian helpers in DistributionFactory: the peak area, the area inside optional
 * bounds, the curve value, and the ranges around a peak.
 */
package bratenia.ccma.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bratenia.utils.range.Range;

import org.junit.jupiter.api.Test;

class DistributionFactoryTest
{
    @Test
    void lorentzianAreasAndSpans()
    {
        assertEquals(DistributionFactory.peakArea(2.0, 3.0), DistributionFactory.peakAreaWithin(2.0, 5.0, 3.0, null, null), 1e-9);
        // With the lower bound at the center 5.0 and no upper bound, the symmetric peak keeps
        // exactly half of its area.
        assertEquals(DistributionFactory.peakArea(2.0, 3.0) / 2, DistributionFactory.peakAreaWithin(2.0, 5.0, 3.0, 5.0, null), 1e-9);
        assertEquals(1.0, DistributionFactory.lorentzian(4.0, 2.0, 5.0, 2.0), 1e-12);
        // confidenceRange(5.0, 3.0, 0.5) spans 3.5–6.5: width 3.0, centered on 5.0.
        final Range half = DistributionFactory.confidenceRange(5.0, 3.0, 0.5);
        assertEquals(3.5, half.getMin(), 1e-9);
        assertEquals(6.5, half.getMax(), 1e-9);
        final Range aboveHalf = DistributionFactory.peakExtent(2.0, 5.0, 3.0, 1.0);
        assertEquals(3.0, aboveHalf.getWidth(), 1e-9);
        assertEquals(0.0, DistributionFactory.peakExtent(2.0, 5.0, 3.0, 4.0).getWidth(), 0.0);
    }
}
