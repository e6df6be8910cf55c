package bratenia.ccma.workload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

/** Where a line meets the ends of a span: the Compound Builder's peak selection marker is as high as the line there. */
class CurveTest {

    @Test
    void intersectionsAreTheValuesAtTheEndsOfTheSpan() {
        final Curve line = new FrequencyTransform(new double[] {0, 1, 5, 1, 0});
        final double[] x = new double[2], y = new double[2];
        line.getIntersections(0.5, 3.5, x, y);
        assertArrayEquals(new double[] {0.5, 3.5}, x);
        assertArrayEquals(new double[] {0.5, 0.5}, y);
    }
}
