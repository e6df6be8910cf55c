/*
 * Builds a minimal graph around a flat 4096-point spectrum, lays its plot canvas out in a scene on
 * the FX thread, and reads the Text labels of the AxisTicks widget among the canvas's widgets. The
 * graph, its state and its canvas are made inside FxThreads.runAndWait and handed back through
 * one-element arrays, since a lambda can only capture effectively final locals. The labels must
 * parse as numbers, number at least three, step evenly and each sit on a multiple of that step.
 */
package bratenia.ccma.a.c.c.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.convert.CalibrationEditor;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.CsiReferenceTypes;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.graph.view.ZoomActions;
import bratenia.utils.events.FxThreads;

import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.text.Text;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The x axis of a graph: its ppm labels step evenly and fall on multiples of the step. */
class AxisTicksTest {

    /**
     * Test graph whose state is an empty GraphState, whose canvas is set after construction, and
     * which has no zoom actions.
     */
    private static final class Graph extends GraphView {
        final GraphState state = new GraphState() {};
        SpectrumPlotCanvas canvas;

        Graph() {
            super(ModuleId.PROCESSOR);
        }

        @Override public ZoomActions getZoomActions() { return null; }
        @Override public GraphState getGraphModelProvider() { return state; }
        @Override public SpectrumPlotCanvas getSpectrumView() { return canvas; }
    }

    @BeforeAll
    static void startFx() {
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
            // started by another test
        }
    }

    @Test
    void ppmLabelsStepEvenlyOnMultiplesOfTheStep() throws InterruptedException {
        final SpectralAxis spectrum = new SpectralAxis();
        spectrum.setFreqDomainSize(4096);
        // 12000 Hz at 600 MHz spans 12000 / 600 = 20 ppm over 4096 points, about 0.0049 ppm per
        // point.
        spectrum.setMagnetFreq(600.0);
        spectrum.setSpectralWidth(12000.0);
        // 0 ppm between two points, so the grid must be laid from there and not from the first point
        spectrum.setCalibPeak(new CalibrationEditor(CsiReferenceTypes.COMPLEX_CSI, Concentration.of(1.0), 1000.3, 2.0, 1.0, false));
        // All-zero intensities, because only the axis is under test.
        spectrum.setFreqData(new double[4096]);
        final Graph[] holder = new Graph[1];
        FxThreads.runAndWait(() -> {
            final Graph graph = holder[0] = new Graph();
            graph.state.setSpectrum(spectrum);
            graph.state.setXUnit(Unit.PPM);
            graph.canvas = new SpectrumPlotCanvas(graph) {
                // The canvas plots this one spectrum as its only series.
                @Override protected List<?> getSeries() { return List.of(spectrum); }
            };
        });
        final Graph graph = holder[0];
        final AxisTicks[] axis = new AxisTicks[1];
        final List<String> labels = new java.util.ArrayList<>();
        // Polls up to 100 times, 20 ms apart, so layout has roughly two seconds to produce Text
        // labels; the loop stops after the first pass that finds any.
        for (int i = 0; i < 100 && labels.isEmpty(); i++) {
            Thread.sleep(20);
            FxThreads.runAndWait(() -> {
                // The scene is made only on the first pass, at 800 by 400 to match the resize
                // below.
                if (graph.canvas.getScene() == null)
                    new Scene(new Group(graph.canvas), 800, 400);
                graph.canvas.resize(800, 400);
                graph.canvas.layout();
                axis[0] = (AxisTicks) graph.canvas.getWidgets().stream().filter(w -> w instanceof AxisTicks).findFirst().orElse(null);
                if (axis[0] != null) {
                    axis[0].layout();
                    labels.addAll(axis[0].getChildren().stream().filter(n -> n instanceof Text)
                        .map(n -> ((Text) n).getText()).collect(Collectors.toList()));
                }
            });
        }
        assertNotNull(axis[0]);
        assertTrue(labels.size() >= 3, labels::toString);
        // parseDouble fails the test on any label that is not a bare number; after sorting, the
        // step is the gap between the two smallest values.
        final double[] values = labels.stream().mapToDouble(Double::parseDouble).sorted().toArray();
        final double step = values[1] - values[0];
        assertTrue(step > 0, labels::toString);
        for (int i = 1; i < values.length; i++)
            assertEquals(step, values[i] - values[i - 1], step * 1e-6, labels::toString);
        for (double v : values)
            assertEquals(0.0, Math.IEEEremainder(v, step), step * 1e-6, () -> "off the grid: " + labels);
    }
}
