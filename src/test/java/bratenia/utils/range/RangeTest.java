/*
 * Covers Range and IntRange. A Range keeps its ends in the order given and reports sorted bounds,
 * and unions, hulls and intersections are built from such ranges. An IntRange counts both ends and
 * can be iterated.
 */
package bratenia.utils.range;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class RangeTest
{
    @Test
    void endsKeepTheirOrderWhileBoundsAreSorted()
    {
        // The start keeps 13.05 although it is the larger end. The lower and upper bounds are
        // sorted, and the width is 13.05 - (-1.95) = 15.
        final Range r = new Range(13.05, -1.95);
        assertEquals(13.05, r.getStart());
        assertEquals(-1.95, r.getLower());
        assertEquals(13.05, r.getUpper());
        assertEquals(15.0, r.getWidth(), 1e-12);
        assertTrue(r.contains(0.0));
        // -1.0 is 0.95 from the lower bound -1.95 and 14.05 from the upper. 10.0 is 3.05 from the
        // end 13.05 and 11.95 from -1.95.
        assertEquals(-1.95, r.nearestBound(-1.0));
        assertEquals(13.05, r.nearestEnd(10.0));
    }

    @Test
    void unionOfIteratorMergesOverlapsIntoSortedDisjointRanges()
    {
        // The input is unsorted: 1..2 and 1.5..3 overlap and merge into 1..3, 5..6 stays separate,
        // EMPTY is dropped, and the result comes out sorted.
        final List<Range> parts = Arrays.asList(new Range(5, 6), new Range(1, 2), new Range(1.5, 3), Range.EMPTY);
        final List<Range> merged = new ArrayList<>(Range.union(parts.iterator()));
        assertEquals(Arrays.asList(new Range(1, 3), new Range(5, 6)), merged);
        // A hull bridges the gap between 3 and 5. span over no ranges gives null.
        assertEquals(new Range(1, 6), Range.hull(parts.subList(0, 3)));
        assertNull(Range.span(new ArrayList<Range>().iterator()));
    }

    @Test
    void disjointIntersectionIsEmptyAndEmptyTakesNoPartInUnion()
    {
        assertTrue(new Range(0, 1).intersect(new Range(2, 3)).isEmpty());
        assertEquals(new Range(0.5, 1), new Range(0, 1).intersect(new Range(0.5, 3)));
        assertEquals(new Range(2, 3), Range.EMPTY.union(new Range(2, 3)));
        // The gap of 0.000001 is smaller than the tolerance 1e-5, so the ranges count as
        // overlapping only when that tolerance is used.
        assertTrue(new Range(0, 1).overlapsWithin(new Range(1.000001, 2), 1e-5));
        assertFalse(new Range(0, 1).overlaps(new Range(1.000001, 2)));
    }

    @Test
    void indexRangeWidensOutwardAndIntRangeCountsBothEnds()
    {
        // 2.3 is floored to 2 and 5.7 is ceiled to 6. The size counts both ends, giving 5, while
        // the width is 6 - 2 = 4.
        final IntRange idx = new Range(2.3, 5.7).getIndexRange();
        assertEquals(new IntRange(2, 6), idx);
        assertEquals(5, idx.size());
        assertEquals(4, idx.width());
        assertEquals(Arrays.asList(2, 3, 4, 5, 6), toList(idx));
        assertTrue(new IntRange(3, 2).isEmpty());
        assertEquals(0, new IntRange(3, 2).size());
        // Intersecting -5..9 with 0..99 clamps the result to 0..9. The hull of out-of-order ranges
        // 4..8 and 1..2 is 1..8.
        assertEquals(new IntRange(0, 9), Bounds2.intersect(new IntRange(-5, 9), new IntRange(0, 99)));
        assertTrue(new IntRange(0, 10).encloses(new Range(2.5, 9.5)));
        assertEquals(new IntRange(1, 8), IntRange.hull(Arrays.asList(new IntRange(4, 8), new IntRange(1, 2)).iterator()));
    }

    private static List<Integer> toList(final IntRange r)
    {
        final List<Integer> out = new ArrayList<>();
        r.forEach(out::add);
        return out;
    }
}
