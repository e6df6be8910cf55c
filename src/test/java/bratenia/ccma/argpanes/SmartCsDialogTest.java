/*
 * Runs the Library Manager's new-smart-set command on a pool thread, as the manager does on its
 * task thread, confirms the editor dialog with OK, and checks that the set library grew by one.
 * The tool, the library counts and the command are made on the FX thread through onFx. The command
 * itself runs off that thread and finishes only after the dialog is pressed.
 */
package bratenia.ccma.argpanes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import bratenia.ccma.d.b.a.undo.SmartCsCommand;
import bratenia.ccma.dialog.DialogsOffFxThreadTest;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.legacyuuid.TestProfile;
import bratenia.ccma.libman.LibmanTool;
import bratenia.ccma.messages.CommonMessages;
import bratenia.utils.events.FxThreads;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The smart compound set editor, opened by the Library Manager's "new smart set" command on its task thread. */
class SmartCsDialogTest {

    @BeforeAll
    static void openLibrary() throws Exception {
        TestProfile.start();
        // Keeps the FX runtime alive when the editor dialog closes.
        javafx.application.Platform.setImplicitExit(false);
    }

    /**
     * runAndWait blocks until the call has run on the FX thread; the AtomicReference carries its
     * result back to the test thread.
     */
    private static <T> T onFx(Supplier<T> call) {
        final AtomicReference<T> result = new AtomicReference<>();
        FxThreads.runAndWait(() -> result.set(call.get()));
        return result.get();
    }

    @Test
    void okInEditorAddsTheSmartSet() throws Exception {
        final LibmanTool tool = onFx(LibmanTool::new);
        final int before = onFx(() -> LibraryDatabase.getSetLibrary().count());
        final SmartCsCommand command = onFx(() -> SmartCsCommand.createNew(tool));
        CompletableFuture<Void> done = CompletableFuture.runAsync(command::run);
        // Nothing is read from the dialog; only its OK button is pressed.
        DialogsOffFxThreadTest.press(CommonMessages.buttonDialogOKButtonText$, root -> null);
        // Waits up to 10 s for the command to finish after OK, so the count below sees the added
        // set.
        done.get(10, TimeUnit.SECONDS);
        assertFalse(command.isCancelled());
        // The cast makes assertEquals compare two ints.
        assertEquals(before + 1, (int) onFx(() -> LibraryDatabase.getSetLibrary().count()));
    }
}
