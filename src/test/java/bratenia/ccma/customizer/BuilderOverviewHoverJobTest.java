package bratenia.ccma.customizer;

import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.overlay.GraphInfoBase;
import bratenia.utils.events.FxThreads;

import java.util.concurrent.atomic.AtomicInteger;

import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.robot.Robot;
import javafx.scene.text.Text;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import static bratenia.ccma.customizer.CompoundBuilderJobsTest.*;
import static org.junit.jupiter.api.Assertions.*;

/** The real mouse moved over the Compound Builder's plot: the cursor readout and the tip follow it, the overview draws nothing. */
@Tag("display") // the real mouse: runs alone on the display (pom.xml)
class BuilderOverviewHoverJobTest {
    @BeforeAll
    static void open() throws Exception {
        openInEvaluationMode(); // and the Builder's window it opens, builder
    }

    @Test
    void theOverviewDrawsNothingWhileTheMouseMovesAndRestsOverThePlot() throws Exception {
        final SpectrumPlotCanvas plot = onFx(builder::getSpectrumPlotCanvas);
        final AtomicInteger drawn = bratenia.ccma.profiler.ProfilerTestApp.overviewDraws(builder.getGraphOverview());
        FxThreads.runAndWait(() -> builder.getStage().requestFocus());
        final Robot robot = onFx(Robot::new);
        for (int i = 1; i <= 4; i++) {
            final double f = i / 5.0;
            FxThreads.runAndWait(() -> {
                final Rectangle2D area = plot.getPlotArea();
                robot.mouseMove(plot.localToScreen(area.getMinX() + area.getWidth() * f, area.getMinY() + area.getHeight() / 2));
            });
            Thread.sleep(1500); // the mouse rests past the overview's second of grace
        }
        final Parent readout = onFx(() -> (Parent) plot.getWidgets().stream().filter(GraphInfoBase.class::isInstance).findFirst().get());
        assertTrue(onFx(() -> readout.lookupAll("Text").stream().anyMatch(t -> ((Text) t).getText().contains("ppm"))), "the readout follows the mouse");
        assertEquals(0, drawn.get(), "overview draws");
    }
}
