package bratenia.ccma.simulator.document.sample.io;

import bratenia.ccma.document.state.DocumentWriteTask;
import bratenia.ccma.model.Simulation;
import bratenia.ccma.simulation.io.SimulationReader;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;

import java.nio.file.Path;

/** Writes the Spin Simulator's simulation to its .xss file, or to another file (see the base). */
public final class SimulationSaveTask extends DocumentWriteTask<OverlayLinesSettings, Simulation>
{
    public SimulationSaveTask(final SimulatorTool simulator)
    {
        this(simulator, null);
    }

    /**
     * @param target the file to save to instead of the document's own, or null
     */
    public SimulationSaveTask(final SimulatorTool simulator, final Path target)
    {
        super(simulator, target, simulator::getStore, OverlayLinesSettings::getSpinSystem, Simulation::new,
            (simulation, path) -> new SimulationReader().writeFile(simulation, path));
    }
}
