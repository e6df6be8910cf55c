/*
 * Builds a two-entry zip in a temporary directory with java.util.zip, then opens it with
 * ZipArchive to look entries up and read them. A missing name behaves differently depending on the
 * call: findEntry returns null, whereas openNamedEntry throws ZipException.
 */
package bratenia.utils.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipArchiveTest
{
    @Test
    void entriesOfAPlainZipAreFoundAndRead(@TempDir final Path dir) throws Exception
    {
        final Path zip = dir.resolve("tutorial.zip");
        // Both streams must be closed, which finishes the zip's central directory, before
        // ZipArchive opens the file.
        try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream z = new ZipOutputStream(out))
        {
            for (final String name : new String[] { "a/readme.txt", "b/data.csv" })
            {
                z.putNextEntry(new ZipEntry(name));
                z.write(("content of " + name).getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
        }
        try (ZipArchive archive = new ZipArchive(zip))
        {
            assertNull(archive.findEntry("missing"));
            try (InputStream in = archive.openNamedEntry("b/data.csv"))
            {
                assertEquals("content of b/data.csv", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            assertThrows(ZipException.class, () -> archive.openNamedEntry("missing"));
        }
    }
}
