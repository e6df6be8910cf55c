package bratenia.ccma.messages;

import bratenia.ccma.application.JavaFX;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.graph.control.ApplicationContext;
import bratenia.ccma.ui.scene.DialogStage;
import bratenia.utils.events.FxThreads;
import bratenia.utils.log.Log;

import java.awt.GraphicsEnvironment;
import javax.swing.JOptionPane;

/**
 * Error dialogs that work at any point of the program's life: before JavaFX runs they are plain
 * desktop dialogs, afterwards the program's message dialog, owned by the given window or module.
 */
public final class DialogUtils {
    private DialogUtils() {}

    public static void showError(String text, String title, boolean wait) {
        showError(null, text, title, wait);
    }

    /** Shows an error; with {@code wait} the call returns once the user closed it. */
    public static void showError(Object owner, String text, String title, boolean wait) {
        Log.log("ERROR DIALOG: " + title + ": " + text);
        if (!JavaFX.isInitialized()) {
            if (!GraphicsEnvironment.isHeadless())
                JOptionPane.showMessageDialog(null, text, title, JOptionPane.ERROR_MESSAGE);
            return;
        }
        DialogStage stage = ownerStage(owner);
        Runnable show = () -> MessageDialog.showOk(stage, text, title, MessageDialog.ERROR_ICON, stage != null);
        if (wait)
            FxThreads.runAndWait(show);
        else
            FxThreads.runLater(show);
    }

    public static void showErrorDialog(Object owner, String text, String title, boolean wait) {
        showError(owner, text, title, wait);
    }

    public static void showDialog(Object owner, String text, String title, boolean wait) {
        showError(owner, text, title, wait);
    }

    private static DialogStage ownerStage(Object owner) {
        if (owner instanceof ApplicationContext)
            owner = ((ApplicationContext) owner).getStage();
        return owner instanceof DialogStage ? (DialogStage) owner : null;
    }
}
