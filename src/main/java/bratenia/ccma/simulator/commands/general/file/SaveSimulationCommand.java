/*
 * Saves the Spin Simulator's simulation through the shared document save command, which takes the
 * XSS file type and the .xss chooser filter; each save gets a write task for its target path.
 */
package bratenia.ccma.simulator.commands.general.file;

import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.document.state.DocumentSaveCommand;
import bratenia.ccma.document.state.DocumentWriteTask;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.model.Simulation;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.document.sample.io.SimulationSaveTask;

import java.nio.file.Path;

/**
 * Saves the simulation as an .xss file (see the base), on the same condition as the tool's own
 * save task.
 */
public final class SaveSimulationCommand extends DocumentSaveCommand<Simulation>
{
    private final SimulatorTool simulator;

    public SaveSimulationCommand(final SimulatorTool simulator, final boolean saveAs)
    {
        super(simulator, saveAs, FileType.XSS, FileChooserHelper.xssFilter);
        this.simulator = simulator;
    }

    @Override
    protected boolean isAllowed()
    {
        return AppContext.getInstance().isRestrictedMode();
    }

    @Override
    protected DocumentWriteTask<?, Simulation> createWriter(final Path target)
    {
        // A new SimulationSaveTask is made for every save; it reads the simulation from the tool's
        // store when it runs, so the content written is whatever the store holds at that moment.
        return new SimulationSaveTask(simulator, target);
    }
}
