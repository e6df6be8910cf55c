package bratenia.ccma.processor;

import static bratenia.ccma.processor.ProcessorJobsTest.await;
import static bratenia.ccma.processor.ProcessorJobsTest.drain;
import static bratenia.ccma.processor.ProcessorJobsTest.onFx;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.processor.ui.actions.SendToProfilerAction;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.welcome.ProcessorWelcomeStep;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javafx.stage.Stage;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** Send to Profiler on the welcome dialog's sample, whose file in the home folder is not written when it opens. */
public class SendWelcomeSampleToProfilerTest {

    @Test
    @Tag("display") // real keys to the native chooser: runs alone on the display (pom.xml)
    void theSampleIsSavedWhereTheChooserSaysBeforeTheProfilerOpensIt() throws Exception {
        ProcessorJobsTest.start();
        final ProcessorController processor = ProcessorJobsTest.processor;
        final Path home = Files.createTempDirectory("home");
        final Path sample = home.resolve("processor.cnx");
        final String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString()); // the sample's file goes there
        try {
            onFx(() -> { processor.getProcessorSettings().setDirty(false); ProcessorWelcomeStep.factory.perform(processor); return null; });
        } finally {
            System.setProperty("user.home", userHome);
        }
        await(() -> onFx(() -> processor.getProcessorSettings().getFile() != null
                && sample.equals(processor.getProcessorSettings().getFile().getPath())));
        drain();
        assertFalse(Files.exists(sample));
        assertTrue(send(processor, java.awt.event.KeyEvent.VK_ESCAPE).isCancelled());
        assertFalse(Files.exists(sample), "Cancel saves nothing");
        assertFalse(onFx(() -> ActivationDialogs.getInstance().getModules().stream().anyMatch(m -> m instanceof ProfilerApplication
                && ((ProfilerApplication) m).getState2().getDocumentFile() != null
                && sample.equals(((ProfilerApplication) m).getState2().getDocumentFile().getPath()))), "Cancel sends nothing");
        assertFalse(send(processor, java.awt.event.KeyEvent.VK_ENTER).isCancelled()); // saved as the chooser suggests
        assertTrue(Files.exists(sample));
        await(() -> onFx(() -> ActivationDialogs.getInstance().getModules().stream().anyMatch(m -> m instanceof ProfilerApplication
                && ((ProfilerApplication) m).getState2().getDocumentFile() != null
                && sample.equals(((ProfilerApplication) m).getState2().getDocumentFile().getPath())
                && ((ProfilerApplication) m).getState2().getCurrentSpectrum() != null)));
    }

    /** Sends as the module's queue runs it, answers the save chooser with the key, and returns the ended action. */
    private static SendToProfilerAction send(final ProcessorController processor, final int key) throws Exception {
        final Thread fx = onFx(() -> {
            processor.getWindow().hide(); // the window holds the keyboard while it shows
            return Thread.currentThread();
        });
        final SendToProfilerAction send = new SendToProfilerAction(processor);
        final Thread sending = new Thread(send::run);
        sending.start();
        for (int i = 0; i < 100 && sending.isAlive() && !Arrays.toString(fx.getStackTrace()).contains("chooseSaveFile"); i++) {
            Thread.sleep(100);
            if (Arrays.toString(sending.getStackTrace()).contains("MessageDialog"))
                onFx(ProcessorJobsTest::dismissDialogs); // the save's CSI notice
        }
        final boolean chooserShown = sending.isAlive();
        final java.awt.Robot robot = new java.awt.Robot(); // the native chooser holds the FX thread: keys come from outside
        for (int i = 0; i < 50 && Arrays.toString(fx.getStackTrace()).contains("chooseSaveFile"); i++) {
            Thread.sleep(200);
            robot.mouseMove(100, 100); // over the chooser, which takes the keys there
            robot.keyPress(key);
            robot.keyRelease(key);
        }
        sending.join(30000);
        onFx(() -> { ((Stage) processor.getWindow()).show(); return null; });
        assertTrue(chooserShown, "the save chooser shows");
        return send;
    }
}
