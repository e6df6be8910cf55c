/*
 * Parses the stub feed file with UpdateListFormat and checks its single entry. The entry is a
 * minor update at this build's licence level, applies to the running build but not to its own
 * newest build, and carries the expected download URL.
 */
package bratenia.ccma.application.updater;

import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.io.updates.UpdateListFormat;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class UpdateInfoTest {
    @Test
    void theStubFeedOffersAMinorUpdateOfThisBuild() throws Exception {
        String feed = new String(Files.readAllBytes(Paths.get("stubs/update-feed/updates.xml")), "UTF-8");
        // parse returns an untyped set, so the single element is cast to UpdateInfo.
        Set<?> updates = new UpdateListFormat().parse(feed);
        assertEquals(1, updates.size());
        UpdateInfo update = (UpdateInfo) updates.iterator().next();
        assertFalse(update.isMajor());
        assertEquals(BuildInfo.getLicenseKey().getLevel(), update.getLicenseLevel());
        assertTrue(update.isCompatibleWith(BuildInfo.getBuildNumber()));
        // An installation already at the update's newest build is not offered that update.
        assertFalse(update.isCompatibleWith(update.getBuilds().last()));
        assertEquals("http://127.0.0.1:8085/downloads/nmrsuite-8.5.1", update.getDownloadUrl().toString());
    }
}
