/*
 * Sends the welcome step's sample to the Profiler when the home folder already holds an older
 * processor.cnx. user.home points at a temp folder only while the welcome step runs. The test then
 * waits until the processor's settings name the sample's path and drains the queued jobs. A send
 * answered with Escape must leave the older bytes as they were and open nothing in any profiler
 * module. A send answered with Enter must overwrite the file and end with a profiler module that
 * shows that path with a spectrum loaded.
 */
package bratenia.ccma.processor;

import static bratenia.ccma.processor.ProcessorJobsTest.await;
import static bratenia.ccma.processor.ProcessorJobsTest.drain;
import static bratenia.ccma.processor.ProcessorJobsTest.onFx;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.core.model.CsiReferenceTypes;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.welcome.ProcessorWelcomeStep;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** Send to Profiler on the welcome dialog's sample, whose file in the home folder is not written when it opens (an older one may be there). */
public class SendWelcomeSampleToProfilerTest {

    @Test
    @Tag("display") // real keys to the native chooser: runs alone on the display (pom.xml)
    void theSampleIsSavedWhereTheChooserSaysBeforeTheProfilerOpensIt() throws Exception {
        ProcessorJobsTest.start();
        final ProcessorController processor = ProcessorJobsTest.processor;
        final Path home = Files.createTempDirectory("home");
        final Path sample = home.resolve("processor.cnx");
        // The older file is built elsewhere in the temp folder and copied onto the sample's path,
        // and its bytes are kept to compare with after each send.
        final byte[] older = Files.readAllBytes(Files.copy(ProcessorJobsTest.cnx(home, "older", CsiReferenceTypes.COMPLEX_CSI), sample));
        final String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString()); // the sample's file goes there
        // The finally block puts user.home back even if the welcome step throws, since the
        // property is shared by the whole JVM.
        try {
            onFx(() -> { processor.getProcessorSettings().setDirty(false); ProcessorWelcomeStep.factory.perform(processor); return null; });
        } finally {
            System.setProperty("user.home", userHome);
        }
        // The welcome step finishes later, so this polls on the FX thread until the settings' file
        // is the sample's path; the null check comes first because no file may be set yet.
        await(() -> onFx(() -> processor.getProcessorSettings().getFile() != null
                && sample.equals(processor.getProcessorSettings().getFile().getPath())));
        // No earlier job is then queued ahead of the two sends below.
        drain();
        assertTrue(ProcessorJobsTest.sendAnsweringTheChooser(java.awt.event.KeyEvent.VK_ESCAPE).isCancelled());
        assertArrayEquals(older, Files.readAllBytes(sample), "Cancel saves nothing");
        // Every profiler module among the activation dialogs' modules is checked for a document at
        // the sample's path.
        assertFalse(onFx(() -> ActivationDialogs.getInstance().getModules().stream().anyMatch(m -> m instanceof ProfilerApplication
                && ((ProfilerApplication) m).getOverlayLines().getDocumentFile() != null
                && sample.equals(((ProfilerApplication) m).getOverlayLines().getDocumentFile().getPath()))), "Cancel sends nothing");
        assertFalse(ProcessorJobsTest.sendAnsweringTheChooser(java.awt.event.KeyEvent.VK_ENTER).isCancelled()); // saved as the chooser suggests
        assertFalse(Arrays.equals(older, Files.readAllBytes(sample)), "the sample replaces the older file");
        // The last condition also waits for a current spectrum, so the profiler has read the file
        // and not only named it.
        await(() -> onFx(() -> ActivationDialogs.getInstance().getModules().stream().anyMatch(m -> m instanceof ProfilerApplication
                && ((ProfilerApplication) m).getOverlayLines().getDocumentFile() != null
                && sample.equals(((ProfilerApplication) m).getOverlayLines().getDocumentFile().getPath())
                && ((ProfilerApplication) m).getOverlayLines().getCurrentSpectrum() != null)));
    }
}
