/*
 * Debug action that logs the current stack trace and then shows the standard unexpected-error
 * dialog without a real exception, for exercising that dialog.
 */
package bratenia.ccma.application.debugkeys;

import bratenia.ccma.messages.ExceptionReporter;
import bratenia.utils.log.Log;

class ErrorDialogDebugKey implements DebugKey {
    public String getTitle() {
        return "Show Unexpected Error Dialog";
    }

    public String getDescription() {
        return "Pops up the standard unexpected error dialog, just " +
                "as though a real runtime error had occurred.  " +
                "This is mostly useful for testing the dialog itself.";
    }

    public void execute() {
        Log.log("The following stack trace is printed to be able to test decrypting/deobfuscating our application logs.");
        Log.logStackTrace();

        // Passes null as the error, together with the thread that ran the key action.
        ExceptionReporter.showUnexpectedError(null, Thread.currentThread());
    }
}
