/*
 * Covers FileUtils name helpers and recursive copy and delete. The copy case builds a nested file
 * under a JUnit temporary directory, copies the tree, reads the file back from the copy and then
 * deletes the copy.
 */
package bratenia.utils.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest
{
    @Test
    void extensionsAndUniqueNames()
    {
        // The given old extension "fid" is swapped for "csv" while the directory part is kept.
        // getExtension returns the extension including its dot.
        assertEquals(Paths.get("dir/spectrum.csv"), FileUtils.replaceExtension(Paths.get("dir/spectrum.fid"), "csv", "fid"));
        assertEquals(".cnx", FileUtils.getExtension("a/b/profile.cnx"));
        // "Set" and "Set (1)" are both taken, so the first free numbered name is "Set (2)".
        assertEquals("Set (2)", FileUtils.uniqueName("Set", Set.of("Set", "Set (1)")));
    }

    @Test
    void treesAreCopiedAndDeleted(@TempDir final Path dir) throws Exception
    {
        final Path source = dir.resolve("src");
        Files.createDirectories(source.resolve("sub"));
        Files.writeString(source.resolve("sub/a.txt"), "alpha");
        final Path target = dir.resolve("copy");
        // copyTree and deleteTree report success as true. After deleteTree, the target directory
        // no longer exists at all.
        assertTrue(FileUtils.copyTree(source, target));
        assertEquals("alpha", Files.readString(target.resolve("sub/a.txt")));
        assertTrue(FileUtils.deleteTree(target));
        assertFalse(Files.exists(target));
    }
}
