package bratenia.ccma.simulator.document.sample.io;

import bratenia.ccma.document.state.DocumentSaveTask;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.model.Simulation;
import bratenia.ccma.simulation.io.SimulationReader;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.utils.events.FxThreads;

import java.nio.file.Path;

/**
 * Writes the Spin Simulator's simulation to its .xss file, or to another file that then becomes
 * the document's file, and marks the document saved. Without a target it saves only a modified
 * simulation that has a file.
 */
public final class SimulationSaveTask extends DocumentSaveTask
{
    private final SimulatorTool simulator;
    private final Path target;

    public SimulationSaveTask(final SimulatorTool simulator)
    {
        this(simulator, null);
    }

    /**
     * @param target the file to save to instead of the document's own, or null
     */
    public SimulationSaveTask(final SimulatorTool simulator, final Path target)
    {
        super(simulator);
        this.simulator = simulator;
        this.target = target;
    }

    @Override
    protected boolean save()
    {
        final OverlayLinesSettings state = simulator.getStore();
        final Simulation simulation = state.getSpinSystem();
        final DocumentState.DocumentFile file = state.getFile();
        final Path path = target != null ? target : file == null ? null : file.getPath();
        if (simulation == null || path == null)
        {
            return target == null;
        }
        if (target == null && !state.isDirty())
        {
            return true;
        }
        final Simulation copy;
        synchronized (simulation)
        {
            copy = new Simulation(simulation);
        }
        final boolean written = new SimulationReader().writeFile(copy, path);
        if (written)
        {
            FxThreads.runOnFxThread(() -> {
                if (target != null)
                {
                    state.setFile(new DocumentState.DocumentFile(target, true)); // true: on disk, as the recent list reads it
                }
                state.setDirty(false);
            });
        }
        return written;
    }
}
