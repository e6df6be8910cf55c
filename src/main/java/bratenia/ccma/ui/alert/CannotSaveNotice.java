package bratenia.ccma.ui.alert;

import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.graph.control.ApplicationContext;
import bratenia.ccma.dialog.MessageDialog;

import java.util.HashSet;
import java.util.Set;

/**
 * Displays a warning message indicating that a document can't be saved.
 * The warning is shown at most once for each product.
 */
public final class CannotSaveNotice {

    /**
     * Holds the products already warned about and serves as the lock; it is held for the life of
     * the process, so each product is warned at most once per run.
     */
    private static final Set notifiedFiles = new HashSet();
    
    public static void warnIfUnsaved(ApplicationContext context, boolean readOnly) {

        boolean showWarning;
        // Checking and recording happen under one lock, so two threads cannot both decide to show
        // the warning for the same product.
        synchronized (notifiedFiles) {
            showWarning = !AppContext.getInstance().isEvaluation()
                    && !readOnly && !notifiedFiles.contains(context.getProduct());
            if (showWarning) {
                notifiedFiles.add(context.getProduct());
            }
        }

        // The dialog is shown outside the lock so a blocking dialog does not hold up other
        // callers.
        if (showWarning) {
            MessageDialog.showOk(
                    context.getOwner(),
                    CommonMessages.printf(CommonMessages.cantSaveDialogText$,
                            context.getProduct().getName(), "https://www.store.example/buy"),
                    CommonMessages.cantSaveDialogTitle$,
                    MessageDialog.INFO_ICON,
                    true);
        }
    }

    /** The name other code uses for {@link #warnIfUnsaved}. */
    public static void show(ApplicationContext context, boolean readOnly) {
        warnIfUnsaved(context, readOnly);
    }
}
