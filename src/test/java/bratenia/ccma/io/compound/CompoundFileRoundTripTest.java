/*
 * Saves a peak-based compound with two clusters and three peaks to an .xcpd file, reads it back
 * and checks that it matches the original. The test checks identity, name, concentration, each
 * cluster's bounds and each peak's value, amplitude and weight. An open cluster bound must be
 * written as "-inf" and must read back as negative infinity. The JavaFX toolkit is started once
 * beforehand and tolerated if it already runs.
 */
package bratenia.ccma.io.compound;

import bratenia.ccma.common.PhaseUtils;
import bratenia.ccma.compound.AnalysisMethod;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.io.xcpd.CompExporter;
import bratenia.utils.expr.Expression;
import bratenia.utils.range.Range;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** A compound with clusters and peaks, saved as the Compound Builder saves it (.xcpd) and opened again. */
class CompoundFileRoundTripTest {

    /**
     * JUnit supplies a fresh temporary folder for each test, so the saved file never collides with
     * another run.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startFx() {
        // Platform.startup throws IllegalStateException when the toolkit already runs in this JVM,
        // so that case is caught and ignored.
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test
        }
    }

    @Test
    void savedCompoundWithClustersReopens() throws Exception {
        // A default axis is enough to build the phase-dependent expressions of the first peak.
        final SpectralAxis axis = new SpectralAxis();
        final Compound saved = new Compound();
        saved.setId(UUID.randomUUID());
        saved.setName("Lactate");
        saved.setTimestamp(1_500_000_000_000L);
        saved.setMethod(AnalysisMethod.PEAK_BASED);
        saved.setSpecFrequency(600);
        saved.setPulseSequence("noesy");
        saved.setPhRange(new Range(6, 8));
        saved.setComment("");
        saved.setAuthor("tester");
        saved.setConcentration(Expression.of(2.5));
        // Cluster 0 keeps its open bounds, so the lower-bound check at the end has an infinite
        // value to round-trip.
        saved.addCluster(); // open transform bounds: -inf and inf
        // The first peak's position and weight are built from the axis by PhaseUtils instead of
        // constants, so the file must also carry these derived expressions.
        saved.addPeak(0, Expression.of(0.5), PhaseUtils.phaseExpression(axis, 1.0), PhaseUtils.phaseRatioExpression(axis, 1.0, 1.0));
        saved.addPeak(0, Expression.of(0.5), Expression.of(1.31), Expression.of(1.2));
        saved.addCluster();
        // Cluster 1 gets finite bounds of 4.05 and 4.15, which enclose its one peak at 4.1.
        saved.setLowerBoundExpression(1, Expression.of(4.05));
        saved.setUpperBoundExpression(1, Expression.of(4.15));
        saved.addPeak(1, Expression.of(0.25), Expression.of(4.1), Expression.of(1.1));

        final Path file = dir.resolve("lactate.xcpd");
        // exportTo reports success as a boolean, so a failed write fails here rather than later at
        // the read.
        assertTrue(new CompExporter().exportTo(saved, file));
        // The written text must hold the literal "-inf" for the open bound and a "** WARNING"
        // marker.
        assertTrue(Files.readString(file).contains("-inf") && Files.readString(file).contains("** WARNING"));
        // read returns a general type that is cast to Compound; a null result is caught by the
        // next assertion.
        final Compound read = (Compound) new CompExporter().read(file);

        assertNotNull(read, "the saved compound reopens");
        assertEquals(saved.getUuid(), read.getUuid());
        assertEquals("Lactate", read.getName());
        // The concentration is compared by its value string, so 2.5 must come back as "2.5".
        assertEquals("2.5", read.getCalibrationConcMM().getValueString());
        assertEquals(2, read.getClusterCount());
        // Cluster 0 holds two peaks and cluster 1 holds one, and each is compared field by field
        // with the saved compound.
        for (int c = 0; c < 2; c++) {
            assertEquals(saved.getLowerBound(c), read.getLowerBound(c));
            assertEquals(saved.getUpperBound(c), read.getUpperBound(c));
            assertEquals(saved.getPeakCount(c), read.getPeakCount(c));
            for (int p = 0; p < saved.getPeakCount(c); p++) {
                assertEquals(saved.getValueExpression(c, p), read.getValueExpression(c, p));
                assertEquals(saved.getAmplitude(c, p), read.getAmplitude(c, p));
                assertEquals(saved.getWeightExpression(c, p), read.getWeightExpression(c, p));
            }
        }
        // The equality checks above would also pass if both bounds were finite, so this pins the
        // reopened open bound to negative infinity.
        assertEquals(Double.NEGATIVE_INFINITY, read.getLowerBound(0).getValue());
    }
}
