package bratenia.ccma.workload;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.engine.fit.sum.LineShapeSum;
import bratenia.ccma.model.Simulation;

import java.util.Map;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;

/** The Simulator draws a spin system (FitFunction) as high as the simulated sum the auto scale measures (LineShapeSum). */
class FitFunctionTest {

    @Test
    void theDrawnSimulationIsAsHighAsTheSimulatedSum() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already; the model's notices are delivered on it
        }
        final SpectralAxis axis = SpectralAxis.createDefault(600.0);
        final Simulation sim = new Simulation(); // a 3-proton singlet at 1.2 ppm, scale times the SI width as the callers give it
        sim.insertDefinition(0, 0, 3, 1.2, 1.0);
        final double scale = 0.5 * axis.getSiWidth();
        final double drawn = new FitFunction(Map.of(sim.getPeakSet(0, axis), scale), (Object) null).getHeight();
        assertEquals(new LineShapeSum(Map.of(sim.getLineShape(0, axis), scale), null).getMaximum(), drawn, 1e-6 * drawn);
        assertEquals(3 * scale, drawn, 1e-6 * drawn);
    }
}
