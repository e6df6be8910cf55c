package bratenia.ccma.simulator.commands.general.file;

import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Closes the simulation. With {@code checkForSave}, a modified simulation is first offered for
 * saving; cancelling that question, or a save that fails, keeps the simulation open.
 */
public final class CloseSimulationCommand extends AbstractTask
{
    private final SimulatorTool simulator;
    private final boolean checkForSave;

    public CloseSimulationCommand(final SimulatorTool simulator, final boolean checkForSave)
    {
        super(false, false);
        this.simulator = Preconditions.checkNotNull(simulator);
        this.checkForSave = checkForSave;
    }

    @Override
    public void run()
    {
        super.run();
        final OverlayLinesSettings state = simulator.getStore();
        if (state.getSpinSystem() == null)
        {
            return;
        }
        if (checkForSave && state.isDirty())
        {
            final AtomicReference<String> answer = new AtomicReference<>();
            FxThreads.runAndWait(() -> answer.set(MessageDialog.askYesNoCancel(simulator.getWindow(),
                CommonMessages.openDocumentCheckForSaveText$, CommonMessages.openDocumentCheckForSaveTitle$,
                MessageDialog.QUESTION_ICON, true)));
            if (MessageDialog.YES_BUTTON_NAME.equals(answer.get()))
            {
                final SaveSimulationCommand save = new SaveSimulationCommand(simulator, false);
                save.run();
                if (!save.isSaved())
                {
                    setCancelled(true);
                    return;
                }
            }
            else if (!MessageDialog.NO_BUTTON_NAME.equals(answer.get()))
            {
                setCancelled(true);
                return;
            }
        }
        FxThreads.runAndWait(() -> {
            state.setAddingMode(false);
            state.setSpinSystem(null);
            state.setFile(null);
            state.setDirty(false);
        });
    }
}
