/*
 * Runs AutoSaveCache through one full cycle on a temp profile. put writes a document through a
 * caller-supplied writer, keys and get read it back, and the cache.index file lists it. remove
 * then deletes the entry, and the autosaves directory with it once the cache is empty.
 */
package bratenia.ccma.application.autosave;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.document.state.DocumentState.DocumentFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class AutoSaveCacheTest {
    @BeforeAll
    static void profile() throws IOException {
        System.setProperty("platform.profile.location", Files.createTempDirectory("autosave-test").toString());
        ProfilePaths.initProfile();
        AutoSaveCache.initialize();
    }

    @Test
    void documentsAreKeptUntilRemovedAndListedInTheIndex() throws IOException {
        Path original = Files.createTempFile("sample", ".cnx");
        // A key pairs the module id with an index, here 0.
        AutoSaveCache.CacheKey key = new AutoSaveCache.CacheKey(ModuleId.PROFILER, 0);
        // The writer gets the cache's target path and reports success as true; an IOException
        // becomes false.
        AutoSaveCache.put(key, new DocumentFile(original, false), path -> {
            try {
                Files.write(path, "autosaved".getBytes(StandardCharsets.UTF_8));
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        Set<AutoSaveCache.CacheKey> keys = AutoSaveCache.keys();
        assertEquals(1, keys.size());
        AutoSaveCache.CacheEntry entry = AutoSaveCache.get(keys.iterator().next());
        assertEquals(original, entry.file.getPath());
        assertEquals("autosaved", new String(Files.readAllBytes(entry.path), StandardCharsets.UTF_8));
        String index = new String(Files.readAllBytes(ProfilePaths.autosavesDirectory().resolve("cache.index")), StandardCharsets.UTF_8);
        // The test expects the module id, the index, a boolean and the original path,
        // comma-separated, as in PROFILER,0,false,/tmp/sample….cnx.
        assertTrue(index.contains("PROFILER,0,false," + original), index);

        AutoSaveCache.remove(keys.iterator().next());
        assertTrue(AutoSaveCache.keys().isEmpty());
        // Removing the last entry removes the whole autosaves directory, index file included.
        assertFalse(Files.exists(ProfilePaths.autosavesDirectory()), "an empty cache leaves no files behind");
    }
}
