/*
 * Checks IconLoader against images on the class path. A path that exists gives a real image that
 * is cached, a missing path gives the shared PLACEHOLDER, and adjust draws onto a new image of the
 * original size. The JavaFX toolkit is started, and awaited, before any image is made.
 */
package bratenia.ccma.common;

import bratenia.ccma.application.ModuleId;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.scene.image.Image;

import static org.junit.jupiter.api.Assertions.*;

class IconLoaderTest {
    @BeforeAll
    static void toolkit() throws InterruptedException {
        // The latch holds setup until the toolkit's startup callback has run; if the toolkit is
        // already running, the count is released at once so await does not block.
        CountDownLatch started = new CountDownLatch(1);
        try {
            Platform.startup(started::countDown);
        } catch (IllegalStateException alreadyRunning) {
            started.countDown();
        }
        started.await();
    }

    @Test
    void imagesComeFromTheClassPathAndMissingOnesAreBlank() {
        Image icon = IconLoader.load("/graphics/icons/nmrSuite/48x48/nmr.suite.png");
        assertNotSame(IconLoader.PLACEHOLDER, icon);
        assertEquals(48, icon.getWidth());
        // assertSame, not assertEquals: a second load of the same path must return the same cached
        // instance.
        assertSame(icon, IconLoader.loadImage("/graphics/icons/nmrSuite/48x48/nmr.suite.png"), "images are cached");
        // A missing resource gives the placeholder instance rather than null or an exception.
        assertSame(IconLoader.PLACEHOLDER, IconLoader.load("/graphics/no/such/icon.png"));
        assertNotSame(IconLoader.PLACEHOLDER, IconLoader.load(ModuleId.PROFILER));
    }

    @Test
    void theWordmarkIsDrawnOnACopyOfTheSameSize() {
        Image background = IconLoader.load("/graphics/launcher/launcher.png");
        Image branded = IconLoader.adjust(background, 285, 96, 45, true);
        assertNotSame(background, branded);
        assertEquals(background.getWidth(), branded.getWidth());
        assertEquals(background.getHeight(), branded.getHeight());
    }
}
