/*
 * Sets the source spectra map twice with equal contents, then the chosen files and the output
 * directory, and records which properties reach a listener registered for the source map and the
 * output directory. Before checking, the test queues a latch countdown on the FX thread and waits
 * for it to run. The expected list holds each property once, so setting an equal map a second time
 * produces no second source map notice.
 */
package bratenia.ccma.wizard.steps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.conversion.view.ConversionFormat;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConversionModelTest {

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test
        }
    }

    @Test
    void theFilesFoundByFormatFeedTheBatchAndTheirChangesAreTold() throws InterruptedException {
        final ConversionModel model = new ConversionModel();
        final List<Object> heard = new CopyOnWriteArrayList<>();
        // Only the two listed properties are registered, so changing the chosen files must not
        // reach this listener.
        model.addListener(heard::add, ConversionModel.ModelProperty.SOURCE_SPECTRA_MAP, ConversionModel.ModelProperty.OUTPUT_DIR);
        final Path fid = Paths.get("/data/s1/10/fid");
        model.setSourceSpectraMap(ImmutableMap.of(ConversionFormat.UNKNOWN, ImmutableList.of(fid)));
        model.setSourceSpectraMap(ImmutableMap.of(ConversionFormat.UNKNOWN, ImmutableList.of(fid)));
        model.setChosenFiles(new Path[] { fid });
        model.setOutputDirectory(Paths.get("/data/converted"));
        final CountDownLatch latch = new CountDownLatch(1);
        // FX runnables run in the order they were posted, so once this countdown has run, any
        // notices posted earlier on the same queue have been delivered.
        Platform.runLater(latch::countDown);
        assertTrue(latch.await(5, TimeUnit.SECONDS));

        assertEquals(List.of(ConversionModel.ModelProperty.SOURCE_SPECTRA_MAP, ConversionModel.ModelProperty.OUTPUT_DIR), heard);
        assertEquals(ImmutableList.of(fid), model.getSourceFiles().get(model.getFormat()));
        assertEquals(Paths.get("/data/converted"), model.getOutputDir());
        assertTrue(model.isSameDirectory(), "output goes next to the sources until a folder is chosen");
    }
}
