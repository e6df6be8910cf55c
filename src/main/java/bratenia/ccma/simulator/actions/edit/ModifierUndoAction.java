package bratenia.ccma.simulator.actions.edit;

import bratenia.ccma.model.Simulation;
import bratenia.ccma.simulator.Messages;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.utils.undo.AbstractUndoable;

/**
 * Stands on the undo stack for an edit of the spin systems that was refused because the result
 * could not be simulated: running it tells the user why on the status bar and records nothing.
 */
public final class ModifierUndoAction extends AbstractUndoable
{
    private final SimulatorTool project;

    public ModifierUndoAction(final SimulatorTool project)
    {
        super(true, false, false);
        if (project == null)
            throw new IllegalArgumentException();
        this.project = project;
    }

    /** @return why a change of protons or J-modifiers was refused */
    public static String getProtonChangeError()
    {
        return Messages.printf(Messages.modifierRefusedText$, Simulation.MAX_SPINS);
    }

    @Override
    public void run()
    {
        super.run();
        project.getStatusBar().showMessage(getProtonChangeError());
        setNoOp(true);
    }
}
