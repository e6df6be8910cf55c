/*
 * Chains progress gauges: a BoundedCounter feeds a ScaledGauge, and the ScaledGauge feeds a
 * UnitGauge. Traced: the overall gauge starts at 0.4, and the scaled gauge spans the next 0.5.
 * Four of ten counts add 0.4*0.5 = 0.2, giving 0.6. Adding 20 more overshoots ten, yet overall
 * reaches only 0.4 + 0.5 = 0.9. add(0) is rejected.
 */
package bratenia.utils.gauge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class GaugeTest
{
    @Test
    void countsAndSubRangesMapOntoTheUnitGauge()
    {
        final UnitGauge overall = new UnitGauge();
        overall.setValue(0.4);
        final ScaledGauge second = new ScaledGauge(overall, 0.5);
        final BoundedCounter counter = new BoundedCounter(second, 10);
        counter.add(4);
        assertEquals(4, counter.getCount());
        assertEquals(0.6, overall.getValue(), 1e-12);
        counter.add(20);
        assertEquals(0.9, overall.getValue(), 1e-12);
        assertThrows(IllegalArgumentException.class, () -> counter.add(0));
    }
}
