/*
 * Debug action that, on a separate named thread, opens a dialog over the current DialogStage for
 * editing the preference override text. Edited text is stored and applied only when it differs
 * from the text at the time of the key press. When the current stage is modal, the dialog is
 * skipped and a line is logged.
 */
package bratenia.ccma.application.debugkeys;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.ui.scene.DialogStage;
import bratenia.ccma.customizer2.PrefOverrideDialog;
import bratenia.utils.events.NamedThread;
import bratenia.utils.log.Log;

import javafx.stage.Modality;

final class PrefOverrideDebugKey implements DebugKey {
    public String getTitle() {
        return "Edit Preference Overrides";
    }

    public String getDescription() {
        return "Launches a dialog that allows you to edit the contents of your preferences.override file.";
    }

    public void execute() {
        final DialogStage stage = DialogStage.getCurrent();
        // Snapshot taken before the thread starts and used for the comparison, while the dialog is
        // filled from a fresh read.
        final String originalText = Preferences.getOverrideText();

        new NamedThread("override-pref-saver") {
            public void run() {
                PrefOverrideDialog dialog = new PrefOverrideDialog(stage, Preferences.getOverrideText());
                // Any modality other than NONE on the current stage counts as a modal dialog
                // showing.
                boolean modalShowing = stage.getModality() != Modality.NONE;
                if (!modalShowing) {
                    dialog.showDialog();
                    String text = (String) dialog.getResult();
                    // A cancel or null result is discarded, and surrounding whitespace is ignored,
                    // so " a=1 " against "a=1" saves nothing.
                    if (!dialog.isCancelled() && text != null && !originalText.trim().equals(text.trim())) {
                        // The text is stored first and then applied.
                        Preferences.setOverrideText(text);
                        Preferences.applyOverrides();
                    }
                } else {
                    Log.log("Skipping Preferences Override dialog because a modal dialog is showing.");
                }
            }
        }.start();
    }
}
