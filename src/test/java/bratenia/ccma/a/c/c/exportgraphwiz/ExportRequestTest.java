/*
 * Checks that an export request tells a listener only about the properties it registered for, and
 * only when a value really changes. It also checks the default format and the raster and
 * transparency flags of PDF.
 */
package bratenia.ccma.a.c.c.exportgraphwiz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.a.c.c.exportgraphwiz.ExportRequest.ExportFormat;

import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.geometry.Dimension2D;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ExportRequestTest {

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test
        }
    }

    /**
     * Platform.runLater runs tasks in the order they were posted, so once this latch counts down,
     * anything queued to the FX thread earlier has run; the wait fails after five seconds.
     */
    private static void drainFxQueue() throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        Platform.runLater(latch::countDown);
        assertTrue(latch.await(5, TimeUnit.SECONDS));
    }

    @Test
    void listenersHearOnlyRealChangesOfWhatTheyWatch() throws InterruptedException {
        final ExportRequest request = new ExportRequest(new Dimension2D(640, 480));
        // Copy-on-write, because entries may be added on the FX thread while the test thread reads
        // the list.
        final List<Object> heard = new CopyOnWriteArrayList<>();
        request.addListener(heard::add, ExportRequest.Property.GRAPHIC_FORMAT, ExportRequest.Property.TARGET_FILE);
        // The expected list holds one GRAPHIC_FORMAT and one TARGET_FILE: of the two format calls
        // only one may notify, shading is not watched, and setting the same path twice must notify
        // once.
        request.setFormat(ExportFormat.PNG);
        request.setFormat(ExportFormat.SVG);
        request.setShadingSuppressed(true);
        request.setTargetFile(Paths.get("graph.svg"));
        request.setTargetFile(Paths.get("graph.svg"));
        drainFxQueue();
        assertEquals(List.of(ExportRequest.Property.GRAPHIC_FORMAT, ExportRequest.Property.TARGET_FILE), heard);
    }

    @Test
    void rasterFormatsAreOpaqueAndWrittenByImageIo() {
        final ExportRequest request = new ExportRequest(new Dimension2D(640, 480));
        assertEquals("png", request.getFormat().getImageFormat());
        assertFalse(request.isTransparent());
        request.setFormat(ExportFormat.PDF);
        assertFalse(request.getFormat().isRaster());
        // PDF is not raster and is transparent, whereas the default png format is opaque.
        assertTrue(request.isTransparent());
        assertEquals("*.pdf", request.getFormat().getExtensionFilter().getExtensions().get(0));
    }
}
