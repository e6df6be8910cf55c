package bratenia.ccma.messages;

import bratenia.ccma.common.MessagesBase;
import bratenia.ccma.dialog.MessageDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.Window;

/**
 * Messages about the compound files an export writes, and the question asked before existing
 * files are replaced.
 */
public final class CompFiles extends MessagesBase {
    private CompFiles() {
    }

    static {
        initializeMessages("messages.en_US.compfiles-messages", CompFiles.class);
    }

    public static String overwriteDialogTitle$;
    public static String overwriteDialogText$;

    /**
     * Asks whether the files that already exist may be replaced; true when none exists or the user
     * agrees. Call on the FX thread.
     */
    public static boolean confirmOverwrite(Window owner, Path[] files) {
        final List<String> existing = new ArrayList<>();
        for (Path file : files) {
            if (Files.exists(file)) {
                existing.add(file.getFileName().toString());
            }
        }
        return existing.isEmpty() || MessageDialog.YES_BUTTON_NAME.equals(MessageDialog.askQuestion(owner,
            printf(pluralize(overwriteDialogText$, existing.size() > 1), existing.size() > 1 ? existing.size() : existing.get(0)),
            overwriteDialogTitle$, true));
    }
}
