package bratenia.ccma.messages;

import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.application.JavaFX;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.utils.events.NamedThread;
import bratenia.utils.log.Log;

import java.util.concurrent.atomic.AtomicBoolean;

import javafx.stage.Window;

/**
 * Handles errors nothing else caught: logs them and tells the user, offering to save the
 * application log for support. Installed as the default uncaught-exception handler.
 */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    /** Only one error dialog shows at a time; errors meanwhile are only logged. */
    private static final AtomicBoolean showing = new AtomicBoolean(false);

    /** The window whose task reports its errors here (e.g. a wizard's), or null. */
    private final Window owner;

    public ExceptionReporter() {
        this(null);
    }

    public ExceptionReporter(Window owner) {
        this.owner = owner;
    }

    public final Window getOwner() {
        return owner;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        report(error, thread);
        run();
    }

    /** Called after an error was reported; a subclass reacts to it here (e.g. cancels its task). */
    public void run() {
        // the default reporter only reports
    }

    /** Logs the error and tells the user about it. */
    public static void report(Throwable error, Thread thread) {
        Log.logWithCause("Unexpected error in thread '" + (thread == null ? "?" : thread.getName()) + "':", error);
        if (error instanceof OutOfMemoryError)
            DialogUtils.showError(CommonMessages.outOfMemoryDialogText$, CommonMessages.outOfMemoryDialogTitleText$, false);
        else
            showUnexpectedError(error, thread);
    }

    /**
     * The writer of the application log (diagnostics.DebugLogWriter). It reads the startup console
     * of the program's main class, which knows every module; it is looked up at run time so that
     * the modules, which report their errors here, do not all depend on one another.
     */
    private static Runnable logWriter() {
        try {
            return (Runnable) Class.forName("bratenia.ccma.diagnostics.DebugLogWriter").getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("the application log writer is missing", e);
        }
    }

    /** Shows the unexpected-error dialog; its Save Log button writes the application log for support. */
    public static void showUnexpectedError(Throwable error, Thread thread) {
        String text = CommonMessages.printf(CommonMessages.commonErrUnknownErrText$, BuildInfo.getSupportEmail());
        if (!JavaFX.isInitialized()) {
            DialogUtils.showError(text, CommonMessages.commonErrUnknownErrTitle$, true);
            return;
        }
        if (!showing.compareAndSet(false, true))
            return;
        new NamedThread("unexpected-error-dialog", () -> {
            try {
                String saveLog = CommonMessages.commonErrUnknownErrSaveLogButtonText$;
                String choice = MessageDialog.showDialog(null, text, CommonMessages.commonErrUnknownErrTitle$,
                        MessageDialog.ERROR_ICON, false, saveLog, CommonMessages.commonErrUnknownErrCancelButtonText$);
                if (saveLog.equals(choice))
                    new NamedThread("save-application-log", logWriter()).start();
            } finally {
                showing.set(false);
            }
        }).start();
    }
}
