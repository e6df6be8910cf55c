/*
 * Checks that closing the library database, as the program's exit does, empties a Library Manager
 * table that was built but never launched, with nothing logged as an exception and nothing thrown
 * uncaught on any thread. Three compounds are imported, the tool is built on the FX thread, and
 * the test polls until its table shows them before the close.
 */
package bratenia.ccma.libman;

import bratenia.ccma.legacyuuid.CompoundImporter;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.legacyuuid.TestProfile;
import bratenia.utils.events.FxThreads;
import bratenia.utils.log.Log;

import java.io.ByteArrayOutputStream;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The program's exit closes the library under the Library Manager (its own class: a closed library stays closed). */
class LibraryExitTest {
    private static <T> T onFx(Supplier<T> call) {
        final AtomicReference<T> result = new AtomicReference<>();
        FxThreads.runAndWait(() -> result.set(call.get()));
        return result.get();
    }

    @Test
    void closingTheLibraryEmptiesTheTableWithoutAnError() throws Exception {
        TestProfile.start();
        javafx.application.Platform.setImplicitExit(false);
        assertNotNull(new CompoundImporter().importPaths(Set.of(TestProfile.exportCompound("Malonate"),
            TestProfile.exportCompound("Oxalate"), TestProfile.exportCompound("Tartrate")), null, null));
        final LibmanTool tool = onFx(LibmanTool::new); // as the start builds it ahead of use
        // The table fills on its own from the library; polls up to 600 times 50 ms.
        for (int i = 0; i < 600 && onFx(() -> tool.getFileHandler().getItems().size()) != 3; i++) {
            Thread.sleep(50);
        }
        assertEquals(3, (int) onFx(() -> tool.getFileHandler().getItems().size()));
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        final AtomicReference<Throwable> uncaught = new AtomicReference<>();
        // Log output and uncaught throws are captured only from here, so the import and loading
        // above do not count.
        Log.addRecorder(log);
        Thread.setDefaultUncaughtExceptionHandler((thread, t) -> uncaught.set(t));
        LibraryDatabase.getInstance().close(); // as the program's exit does
        // Waits for both an empty table and no update in progress, so the checks do not run in the
        // middle of a reload.
        for (int i = 0; i < 600 && !onFx(() -> tool.getFileHandler().getItems().isEmpty() && !tool.getFileHandler().updatingProperty().get()); i++) {
            Thread.sleep(50);
        }
        // Removed before the asserts, so a failing assertion leaves no recorder attached.
        Log.removeRecorder(log);
        assertTrue(onFx(() -> tool.getFileHandler().getItems().isEmpty()), "the closed library's compounds leave the table");
        assertFalse(log.toString().contains("Exception"), log::toString);
        assertNull(uncaught.get());
    }
}
