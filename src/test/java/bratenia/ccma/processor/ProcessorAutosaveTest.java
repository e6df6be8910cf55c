/*
 * Checks the Processor's autosave against AutoSaveCache, reusing the Processor that
 * ProcessorJobsTest opens and its helpers for the FX thread, waiting and reading saved effects. An
 * edit is made with the reverse action, and the test then waits until the cache entry under the
 * Processor's cache key holds those effects and names the user's file. One test shows that the
 * user's file stays untouched and dirty until a save task runs, after which the cache entry is
 * gone. The other restores the cached copy through Startup's private collection step and opens it
 * in a second Processor.
 */
package bratenia.ccma.processor;

import static bratenia.ccma.processor.ProcessorJobsTest.await;
import static bratenia.ccma.processor.ProcessorJobsTest.drain;
import static bratenia.ccma.processor.ProcessorJobsTest.effects;
import static bratenia.ccma.processor.ProcessorJobsTest.onFx;
import static bratenia.ccma.processor.ProcessorJobsTest.savedEffects;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.Startup;
import bratenia.ccma.application.autosave.AutoSaveCache;
import bratenia.ccma.application.commands.Command;
import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.effect.EffectHistory;
import bratenia.ccma.processor.documents.io.tasks.ProcessorSaveTask;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Processor's autosave heartbeat, on the spectrum ProcessorJobsTest opens, with autosave on and the profile's auto-save cache. */
public class ProcessorAutosaveTest {
    /**
     * The user's file path, read once on the FX thread after the Processor opens.
     */
    private static Path file;

    @BeforeAll
    static void start() throws Exception {
        ProcessorJobsTest.start(); // autosave is on by default
        file = onFx(() -> ProcessorJobsTest.processor.getProcessorSettings().getFile().getPath());
    }

    /** Makes an edit and waits until the cache holds it; returns the edited effects. */
    private static EffectHistory editAndAutosave() throws Exception {
        onFx(() -> { ProcessorJobsTest.processor.getMenu().reverseEffectAction.fire(); return null; });
        drain();
        final EffectHistory edited = effects();
        await(() -> {
            final AutoSaveCache.CacheEntry entry = AutoSaveCache.get(ProcessorJobsTest.processor.getCacheKey());
            // The entry counts only when its saved effects match the edit and it points at the
            // user's file; savedEffects gives null while the copy is missing, so equals fails and
            // the wait goes on.
            return entry != null && edited.equals(savedEffects(entry.path)) && file.equals(entry.file.getPath());
        });
        return edited;
    }

    @Test
    void theHeartbeatCachesEachEditAndLeavesTheUsersFileUnsavedUntilSave() throws Exception {
        final byte[] original = Files.readAllBytes(file);
        for (int edit = 0; edit < 2; edit++) { // a heartbeat that counts a save as failed stops all later ones
            editAndAutosave();
            assertArrayEquals(original, Files.readAllBytes(file), "the user's file stays as it was");
            assertTrue(onFx(() -> ProcessorJobsTest.processor.getProcessorSettings().isDirty()), "still unsaved");
        }
        // Run on the Processor's queue and drained, so isSuccessful is read after the task has
        // ended.
        final ProcessorSaveTask save = new ProcessorSaveTask(ProcessorJobsTest.processor); // as Save runs it
        ProcessorJobsTest.processor.execute(save);
        drain();
        assertTrue(save.isSuccessful());
        assertEquals(effects(), savedEffects(file));
        // After a successful save, the document's cache key is gone.
        assertFalse(AutoSaveCache.keys().contains(ProcessorJobsTest.processor.getCacheKey()), "a saved document leaves no copy to restore");
    }

    @Test
    void startupReopensTheCachedCopyAsTheUnsavedDocumentOfTheUsersFile() throws Exception {
        final EffectHistory edited = editAndAutosave();
        // collectAutosaveDocuments is private and static, so it is called by reflection with a
        // null receiver.
        final Method collect = Startup.class.getDeclaredMethod("collectAutosaveDocuments");
        collect.setAccessible(true);
        final List<Command> commands = (List<Command>) collect.invoke(null);
        // One command for the one cached document; the next assertion shows that collecting also
        // empties the cache.
        assertEquals(1, commands.size());
        assertTrue(AutoSaveCache.keys().isEmpty(), "restored once");
        // The copy's path is taken before execute, since the copy is deleted once it is opened.
        final Path copy = commands.get(0).getDocument().getPath();
        commands.get(0).execute();
        // The restored document opens in a new ProcessorController, told apart from the shared one
        // by identity.
        await(() -> ActivationDialogs.getInstance().getModules().stream()
                .anyMatch(m -> m instanceof ProcessorController && m != ProcessorJobsTest.processor));
        final ProcessorController restored = (ProcessorController) ActivationDialogs.getInstance().getModules().stream()
                .filter(m -> m instanceof ProcessorController && m != ProcessorJobsTest.processor).findFirst().get();
        // Waits until the restored controller names the user's file rather than the cached copy.
        await(() -> onFx(() -> restored.getProcessorSettings().getFile() != null
                && file.equals(restored.getProcessorSettings().getFile().getPath())));
        assertEquals(edited, onFx(() -> restored.getProcessorSettings().getSpectralAxis().getEffectHistory()));
        assertTrue(onFx(() -> restored.getProcessorSettings().isDirty()), "unsaved, so closing asks to save");
        assertFalse(Files.exists(copy), "the opened copy is deleted");
    }
}
