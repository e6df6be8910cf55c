/*
 * Drives Batch Convert and the conversion wizard against a ProcessorController opened once over a
 * temporary folder; both are shared by every test. bruker1r writes a Bruker processed spectrum of
 * 1 Hz lines with its procs and acqus files. answer polls the JavaFX windows for a dialog, returns
 * its text and presses one of its buttons; the batch test reads its results and log this way while
 * convertBatch runs on another thread. The wizard tests change the model or a check box on the FX
 * thread, then read the settings or the count of page status changes.
 */
package bratenia.ccma.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.conversion.ConversionFailure;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.ConverterMessages;
import bratenia.ccma.conversion.view.ConversionFormat;
import bratenia.ccma.core.model.CsiReferenceTypes;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.PH;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorJobsTest;
import bratenia.ccma.ui.step.Refreshable;
import bratenia.ccma.ui.step.WizardPage;
import bratenia.ccma.ui.widgets.StatusLabel;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.ccma.wizard.steps.ConversionModel;
import bratenia.ccma.wizard.steps.ConversionWizard;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextInputControl;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Tools > Batch Convert's job on Bruker 1r spectra with DSS, one without its DSS line, one unreadable. */
class BatchConvertActionTest {
    /**
     * Set up once in start() and shared by all tests.
     */
    static Path dir;
    static ProcessorController processor;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("batch");
        // its welcome is answered first: a dialog opened over a batch's dialogs holds them open until it closes
        processor = ProcessorJobsTest.openProcessor(dir);
    }

    /** A processed spectrum of 1 Hz lines at the ppm values, written as pdata/1/1r with procs and acqus. */
    private static Path bruker1r(final String name, final double... ppms) throws Exception {
        final int n = 32768;
        final Path pdata = Files.createDirectories(dir.resolve(name + "/pdata/1"));
        // Four little-endian bytes per point, matching the BYTORDP 0 written to procs below.
        final ByteBuffer buf = ByteBuffer.allocate(n * 4).order(ByteOrder.LITTLE_ENDIAN);
        // Seeded so every file gets the same noise, with standard deviation 2000.
        final Random noise = new Random(1);
        for (int i = 0; i < n; i++) {
            double y = 2e3 * noise.nextGaussian();
            for (double ppm : ppms) {
                // Point i lies at 14.7 - 20 i/n ppm, so i = 0 is 14.7 ppm and i = n would be -5.3
                // ppm. The ppm gap times 600 MHz over 0.5 Hz gives d, for a Lorentzian 1e7 high
                // and 1 Hz wide at half height.
                final double d = (14.7 - 20.0 * i / n - ppm) * 600 / 0.5;
                y += 1e7 / (1 + d * d);
            }
            // The cast truncates each point to an int.
            buf.putInt((int) y);
        }
        Files.write(pdata.resolve("1r"), buf.array());
        Files.writeString(pdata.resolve("procs"), "##TITLE= Parameter file\n##$DTYPP= 0\n##$BYTORDP= 0\n##$OFFSET= 14.7\n##$SI= " + n + "\n##END=\n");
        // SW_h 12000 Hz over SFO1 600 MHz is the 20 ppm span the loop uses; OFFSET 14.7 and SI n
        // in procs give its start and its size.
        Files.writeString(dir.resolve(name + "/acqus"), "##TITLE= Parameter file\n##$SW_h= 12000\n##$SFO1= 600\n##END=\n");
        return pdata.resolve("1r");
    }

    /** Waits for the window of the title (its own or its header's), returns the text it shows and presses its button of the label. */
    private static String answer(final String title, final String button) throws Exception {
        // Up to 600 rounds of at least 50 ms each, about 30 seconds, before giving up.
        for (int i = 0; i < 600; i++) {
            // Windows and nodes are read, and the button fired, on the FX thread through runLater,
            // while this thread waits on the task.
            final FutureTask<String> shown = new FutureTask<>(() -> {
                // Copied, since pressing a button can open or close windows while the list is
                // walked.
                for (final Window w : List.copyOf(Window.getWindows())) {
                    final StringBuilder text = new StringBuilder();
                    Button press = null;
                    // Windows that are not showing or have no scene give no nodes.
                    for (final Node n : w.isShowing() && w.getScene() != null ? w.getScene().getRoot().lookupAll("*") : List.<Node>of()) {
                        if (n instanceof Text) text.append(((Text) n).getText()).append('\n');
                        if (n instanceof TextInputControl) text.append(((TextInputControl) n).getText());
                        if (n instanceof Button && button.equals(((Button) n).getText())) press = (Button) n;
                    }
                    // A window matches if it has the button and the title appears in its text or
                    // is its stage title.
                    if (press != null && (text.indexOf(title) >= 0 || title.equals(((Stage) w).getTitle()))) {
                        press.fire();
                        return text.toString();
                    }
                }
                return null;
            });
            Platform.runLater(shown);
            // A null result means no match yet, and the task is tried again after the sleep.
            if (shown.get(30, TimeUnit.SECONDS) != null) return shown.get();
            Thread.sleep(50);
        }
        throw new AssertionError("no window " + title + " in " + Window.getWindows().stream().map(w -> w instanceof Stage ? ((Stage) w).getTitle() : "?").toList());
    }

    @Test
    void aFileThatFailsIsCountedAndLoggedForItsOwnFailure() throws Exception {
        final ConversionModel model = new ConversionModel();
        model.setFileType(ConversionFormat.BRUKER_1R);
        final Path broken = bruker1r("c", 7, 2, 0);
        // procs still declares 32768 points, which 16 bytes cannot hold.
        Files.write(broken, new byte[16]); // too short for its procs: cannot be read
        // b has no 0 ppm line; c is the unreadable one.
        model.setSourceSpectraMap(Map.of(ConversionFormat.BRUKER_1R, List.of(bruker1r("a", 7, 2, 0), bruker1r("b", 7, 2), broken)));
        model.setSettings(new ConversionSettings(CsiReferenceTypes.TYPE_210, Concentration.of(0.5), new PH(7.0), 0.1, -1, false,
                new ConversionSettings.BaselineSettings(ConversionSettings.BaselineType.NONE, new HashMap()), -1.0, 0.3, false,
                new HashMap()));
        // Run off the test thread, so that the test can answer the batch's dialogs meanwhile.
        final CompletableFuture<Void> batch = CompletableFuture.runAsync(
                () -> new BatchConvertAction(processor).convertBatch(model, DelayedWindow.EMPTY));

        final String summary = answer("Batch Convert Results", "View Log");
        // the file without its DSS line is converted with its CSI failure noted; the unreadable one fails
        assertTrue(summary.contains("2 of 3 spectra were converted."), summary);
        // the file without its DSS line fails its CSI as such, not through the first one's imaginary CSI height
        final String log = answer("Batch Convert Log", "Close");
        // The log gives b's path, then its failure description indented by four spaces, then a
        // blank line.
        assertTrue(log.contains(dir.resolve("b/pdata/1/1r") + "\n    " + ConversionFailure.AUTO_CSI_FAILED.getDescription() + "\n\n"), log);
        // The batch must finish once its dialogs are closed.
        batch.get(30, TimeUnit.SECONDS);
    }

    @Test
    void theWizardOffersTheFormatsProcessingOptions() throws Exception {
        final ConversionWizard wizard = new ConversionWizard(processor);
        final ConversionModel model = (ConversionModel) wizard.getModel();
        // Built on the FX thread. The format is set first so the pages show its options, then
        // every page is searched for the check box whose text is the automatic phasing label.
        final FutureTask<CheckBox> shown = new FutureTask<>(() -> {
            model.setFileType(ConversionFormat.BRUKER_1R);
            CheckBox autoPhase = null;
            for (final Node page : wizard.getNavigator().getPages())
                for (final Node n : page.lookupAll(".check-box"))
                    if (ConverterMessages.convViewAutoPhaseText$.equals(((CheckBox) n).getText())) autoPhase = (CheckBox) n;
            return autoPhase;
        });
        Platform.runLater(shown);
        final CheckBox autoPhase = shown.get(30, TimeUnit.SECONDS);
        assertNotNull(autoPhase, "a page shows the automatic phasing option");
        // On by default for this format.
        assertTrue(model.getSettings().isPhaseCorrection());
        // Firing the check box toggles it off, on the FX thread.
        final FutureTask<Void> off = new FutureTask<>(autoPhase::fire, null);
        Platform.runLater(off);
        off.get(30, TimeUnit.SECONDS);
        assertFalse(model.getSettings().isPhaseCorrection(), "switched off in the wizard, off in what it converts with");
    }

    @Test
    void theWizardsPagesSettleAfterAChange() throws Exception {
        final ConversionWizard wizard = new ConversionWizard(processor);
        final ConversionModel model = (ConversionModel) wizard.getModel();
        final AtomicInteger statuses = new AtomicInteger();
        final FutureTask<Void> changed = new FutureTask<>(() -> {
            for (final WizardPage page : wizard.getNavigator().getPages())
                page.addListener(new Refreshable() {
                    @Override
                    public void onStatusChanged(StatusLabel.StatusMessage oldValue, StatusLabel.StatusMessage newValue) {
                        statuses.incrementAndGet();
                    }
                });
            model.setChosenFiles(new Path[] { dir });
            model.setOutputNextToSource(false);
        }, null);
        Platform.runLater(changed);
        changed.get(30, TimeUnit.SECONDS);
        // After half a second the count must have stopped; a second half second must not raise it.
        Thread.sleep(500);
        final int settled = statuses.get();
        Thread.sleep(500);
        // the files and output pages set their status once; it does not set itself again, endlessly
        assertEquals(settled, statuses.get());
    }
}
