package bratenia.ccma.compound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.common.PhaseUtils;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.io.xcpd.CompExporter;
import bratenia.ccma.core.units.Unit;
import bratenia.utils.expr.Expression;
import bratenia.utils.range.Range;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A peak's width is in standard widths (the .xcpd's widthSw), each {@link SpectralAxis#getHzWidth()} points on
 * an axis, as the autofit samples it, the binning spans it and the Builder's generated clusters store it.
 */
class PeakWidthTest {

    @BeforeAll
    static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test
        }
    }

    @Test
    void widthReadFromACompoundFileSpansItsStandardWidthsOnTheAxis(@TempDir final Path dir) throws Exception {
        final Compound saved = new Compound();
        saved.setId(UUID.randomUUID());
        saved.setName("Singlet");
        saved.setMethod(AnalysisMethod.PEAK_BASED);
        saved.addCluster();
        saved.addPeak(0, Expression.of(1.0), Expression.of(3.0), Expression.of(2.5));
        final Path file = dir.resolve("singlet.xcpd");
        assertTrue(new CompExporter().exportTo(saved, file));
        assertTrue(Files.readString(file).contains("<widthSw>2.5</widthSw>"));

        final Compound read = (Compound) new CompExporter().read(file);
        final SpectralAxis axis = SpectralAxis.create(600, new Range(-0.5, 10));
        read.setSpectralAxis(axis);
        assertEquals(2.5, read.getCellWeight(0, 0), 1e-9);
        // the cluster's safe range is the peak's 0.9 widths either side, the width the fit samples: weight * getHzWidth() points
        final Range safe = read.getRange(0, true);
        assertEquals(3.0, safe.getCenter(), 1e-9);
        assertEquals(0.9 * 2.5 * axis.getHzWidth(), axis.convertAxisDelta(Unit.PPM, Unit.PTS, safe.getWidth()) / 2, 1e-6);
    }

    @Test
    void generatedPeakKeepsTheWidthAndHeightItWasFittedWith() {
        final SpectralAxis axis = SpectralAxis.create(600, new Range(-0.5, 10));
        final Compound compound = new Compound();
        compound.addCluster();
        // as the Builder's generate-cluster stores a fitted peak: height 3 SI, width 2.5 standard widths (neither capped at 1)
        compound.addPeak(0, PhaseUtils.phaseRatioExpression(axis, 3.0, 2.5), Expression.of(3.0), PhaseUtils.phaseExpression(axis, 2.5));
        compound.setSpectralAxis(axis);
        assertEquals(2.5, compound.getCellWeight(0, 0), 1e-3);
        assertEquals(3.0, compound.getCellError(0, 0), 1e-3);
    }
}
