package bratenia.ccma.libman;

import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.d.b.a.undo.RenameCompCommand;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.legacyuuid.TestProfile;
import bratenia.utils.events.FxThreads;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.*;

/** The Library Manager's File menu job "New set", through the module and its action. */
class LibraryManagerJobsTest {
    @BeforeAll
    static void openLibrary() throws Exception {
        TestProfile.start();
    }

    private static <T> T onFx(Supplier<T> call) {
        final AtomicReference<T> result = new AtomicReference<>();
        FxThreads.runAndWait(() -> result.set(call.get()));
        return result.get();
    }

    @Test
    void newSetAddsAnActiveListSet() throws Exception {
        final LibmanTool tool = onFx(LibmanTool::new);
        final int before = onFx(() -> LibraryDatabase.getSetLibrary().count());
        FxThreads.runAndWait(() -> tool.autosaveTick().newCSAction.fire());
        for (int i = 0; i < 50 && onFx(() -> LibraryDatabase.getSetLibrary().count()) == before; i++) {
            Thread.sleep(100);
        }
        assertEquals(before + 1, (int) onFx(() -> LibraryDatabase.getSetLibrary().count()));
        final CompoundSet active = onFx(() -> tool.getSelection().getActiveCompoundSet());
        assertTrue(active.getName().startsWith(RenameCompCommand.DEFAULT_NAME));
        Thread.sleep(300); // the name edit starts 100 ms after the set is shown; end it as the user would
        FxThreads.runAndWait(() -> {
            tool.getCompoundSetPanel().edit(-1);
            tool.shutdown();
        });
    }
}
