/*
 * Checks how ConverterSettingsProvider names the .cnx output. A file with an extension gives its
 * own base name, and a vendor file without one gives its parent folder's name. splitPath returns
 * the name first and the target directory second.
 */
package bratenia.ccma.conversion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class ConverterSettingsProviderTest {

    @Test
    void aFileWithExtensionIsNamedAfterItself() {
        final Path source = Paths.get("/data/run1/urine.jdx");
        assertEquals(Paths.get("urine.cnx"), ConverterSettingsProvider.toCnxFileName(source));
        assertEquals(Paths.get("/data/run1"), ConverterSettingsProvider.splitPath(source)[1]);
    }

    @Test
    void aVendorFileWithoutExtensionIsNamedAfterItsFolder() {
        // For /data/sample7/10/fid, the folder 10 names the output and its parent /data/sample7 is
        // the directory.
        final Path[] split = ConverterSettingsProvider.splitPath(Paths.get("/data/sample7/10/fid"));
        assertEquals(Paths.get("10.cnx"), split[0]);
        assertEquals(Paths.get("/data/sample7"), split[1]);
    }
}
