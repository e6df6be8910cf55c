package bratenia.ccma.simulator.commands.general.file;

import bratenia.ccma.common.gui.overlay.StateUpdaterBase;
import bratenia.ccma.document.state.DocumentCloseCommand;
import bratenia.ccma.document.state.DocumentSaveCommand;
import bratenia.ccma.model.Simulation;
import bratenia.ccma.simulator.SimulatorTool;

/** Closes the simulation, offering to save it first (see the base). */
public final class CloseSimulationCommand extends DocumentCloseCommand
{
    private final SimulatorTool simulator;
    /** The simulation shown in place of the closed one: a new one (File > New), or null. */
    private final Simulation replacement;

    public CloseSimulationCommand(final SimulatorTool simulator, final boolean checkForSave)
    {
        this(simulator, checkForSave, null);
    }

    public CloseSimulationCommand(final SimulatorTool simulator, final boolean checkForSave, final Simulation replacement)
    {
        super(simulator, checkForSave);
        this.simulator = simulator;
        this.replacement = replacement;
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
        simulator.getStore().setSpinSystem(replacement);
        ((StateUpdaterBase) simulator.getUndoSupport()).clearHistory(); // the closed simulation's edits are forgotten
    }
}
