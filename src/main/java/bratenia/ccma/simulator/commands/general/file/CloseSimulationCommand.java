package bratenia.ccma.simulator.commands.general.file;

import bratenia.ccma.document.state.DocumentCloseCommand;
import bratenia.ccma.document.state.DocumentSaveCommand;
import bratenia.ccma.simulator.SimulatorTool;

/** Closes the simulation, offering to save it first (see the base). */
public final class CloseSimulationCommand extends DocumentCloseCommand
{
    private final SimulatorTool simulator;

    public CloseSimulationCommand(final SimulatorTool simulator, final boolean checkForSave)
    {
        super(simulator, checkForSave);
        this.simulator = simulator;
    }

    @Override
    protected DocumentSaveCommand<?> createSave()
    {
        return new SaveSimulationCommand(simulator, false);
    }

    @Override
    protected void clear()
    {
        simulator.getStore().setAddingMode(false);
        simulator.getStore().setSpinSystem(null);
    }
}
