/*
 * Opens the launcher and the simulator in a test profile without a licence, then marks the
 * simulator's store as modified. It then tries to quit from the launcher menu and to close the
 * simulator window, answering Cancel to the save question both times. After both attempts the
 * window must still be showing, the store must still be modified and the simulator module must
 * still be open. Dialog buttons are pressed from the test thread through
 * DialogsOffFxThreadTest.press, and UI actions run on the FX thread.
 */
package bratenia.ccma.launcher.actions.exit;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.application.modules.commands.LauncherModule;
import bratenia.ccma.dialog.DialogsOffFxThreadTest;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.launcher.LauncherController;
import bratenia.ccma.legacyuuid.TestProfile;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.utils.events.FxThreads;

import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javafx.stage.WindowEvent;

import static org.junit.jupiter.api.Assertions.*;

/** Quitting, and closing a module's window, first offer to save a modified document; Cancel keeps it open. */
class ExitActionTest {
    /**
     * Runs the supplier on the FX thread with FxThreads.runAndWait and hands its result back
     * through an AtomicReference.
     */
    private static <T> T onFx(Supplier<T> call) {
        final AtomicReference<T> result = new AtomicReference<>();
        FxThreads.runAndWait(() -> result.set(call.get()));
        return result.get();
    }

    @Test
    void exitAndTheCloseBoxAskToSaveAModifiedSimulation() throws Exception {
        // This sets up the toolkit, profile and library that the modules expect at start, and
        // activation without a licence follows.
        TestProfile.start();
        AppContext.getInstance().activate(AppContext.NO_LICENSE, true);
        final ActivationDialogs dialogs = ActivationDialogs.getInstance();
        new LauncherModule().execute();
        // The module is shown and looked up in the same FX task, so it is already registered when
        // the stream searches the open modules.
        final SimulatorTool tool = onFx(() -> {
            dialogs.show(ModuleId.SIMULATOR, null, SimulatorTool::new);
            return (SimulatorTool) dialogs.getModules().stream().filter(m -> m instanceof SimulatorTool).findFirst().get();
        });
        // The welcome dialog that the simulator raises is answered No so that it does not block
        // the later dialogs.
        DialogsOffFxThreadTest.press(CommonMessages.welcomeDialogNoButton$, root -> null);
        // A modified store is what makes quitting and closing ask before they act.
        FxThreads.runAndWait(() -> tool.getStore().setDirty(true));
        final LauncherController launcher = onFx(() -> (LauncherController) dialogs.getModules().stream()
            .filter(m -> m.getDescriptor() == ModuleId.LAUNCHER).findFirst().get());

        FxThreads.runAndWait(launcher.getMenu().exitButton::fire); // without the question the program would end here
        // Cancel in the save question must stop the quit.
        DialogsOffFxThreadTest.press(MessageDialog.CANCEL_BUTTON_NAME, root -> null);
        // A close request is fired as the window's close box would fire it, which reaches the same
        // save question.
        FxThreads.runAndWait(() -> tool.getWindow().fireEvent(new WindowEvent(tool.getWindow(), WindowEvent.WINDOW_CLOSE_REQUEST)));
        DialogsOffFxThreadTest.press(MessageDialog.CANCEL_BUTTON_NAME, root -> null);
        // The pause gives any close or exit work that was queued after Cancel time to run before
        // the state is checked.
        Thread.sleep(500);
        assertTrue(onFx(() -> tool.getWindow().isShowing()));
        assertTrue(onFx(() -> tool.getStore().isDirty()));
        assertTrue(dialogs.isOpen(ModuleId.SIMULATOR));
    }
}
