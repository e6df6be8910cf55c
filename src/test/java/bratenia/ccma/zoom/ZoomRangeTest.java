package bratenia.ccma.zoom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ZoomRangeTest
{
    private static final double EPS = 1e-12;

    @Test
    void boxDrawnInZoomedViewZoomsWithinIt()
    {
        // A box over the middle half of a view showing 0.2 to 0.6 of the data selects 0.3 to 0.5.
        final ZoomRange zoomed = new ZoomRange(0.2, 0.6, 0.0, 1.0).relativeRange(0.25, 0.75, 0.0, 0.5);
        assertEquals(0.3, zoomed.getXStart(), EPS);
        assertEquals(0.5, zoomed.getXEnd(), EPS);
        assertEquals(0.0, zoomed.getYStart(), EPS);
        assertEquals(0.5, zoomed.getYEnd(), EPS);
        assertTrue(zoomed.isZoomed());
        assertFalse(ZoomRange.FULL.isZoomed());
    }

    @Test
    void widenedRangeStaysInsideFullView()
    {
        // Doubling the vertical span around its centre (as auto zoom does) is cut at the edges.
        final ZoomRange widened = new ZoomRange(0.0, 1.0, 0.1, 0.9).relativeRange(0, 1, -0.5, 1.5);
        assertEquals(ZoomRange.FULL, widened);
    }

    @Test
    void scrollingAndPanningKeepSizeAndStopAtEdges()
    {
        final ZoomRange view = new ZoomRange(0.4, 0.6, 0.0, 0.5);
        final ZoomRange scrolled = view.withCenter(0.95, 0.25);
        assertEquals(0.8, scrolled.getXStart(), EPS);
        assertEquals(1.0, scrolled.getXEnd(), EPS);
        assertEquals(view.getYSpan(), scrolled.getYSpan(), EPS);

        // A tenth of the visible width to the left.
        final ZoomRange panned = view.translate(-0.1, 0.0);
        assertEquals(0.38, panned.getXStart(), EPS);
        assertEquals(0.58, panned.getXEnd(), EPS);
    }
}
