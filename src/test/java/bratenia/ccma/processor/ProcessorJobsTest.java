/*
 * Drives a real Processor window end to end. start() converts a generated JCAMP-DX FID to a CNX
 * file and opens it in one ProcessorController for the whole class; each test then fires menu
 * actions, installs tools, edits and undoes through the edit manager, saves, exports or opens
 * other files on that shared controller. The static helpers are also used by
 * ProcessorAutosaveTest: onFx runs code on the FX thread and returns its result, await polls a
 * condition while dismissing dialogs, and drain waits for the Processor's queue. applyTool and
 * undoRedo run the common sequence of install, OK, undo and redo. Several tests reopen the first
 * file at their end, and spectrumShown reopens it whenever no spectrum is loaded.
 */
package bratenia.ccma.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.a.c.c.exportgraphwiz.ExportRequest;
import bratenia.ccma.a.c.c.exportgraphwiz.GraphExporter;
import bratenia.ccma.action.MenuAction;
import bratenia.ccma.analysis.io.cnx.CnxFile;
import bratenia.ccma.analysis.io.cnx.CnxFileIo;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.application.autosave.AutoSaveCache;
import bratenia.ccma.application.commands.documents.ProcessorDocument;
import bratenia.ccma.application.commands.modules.ProcessorModule;
import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.application.services.args.Arguments;
import bratenia.ccma.chart.pathoverlay.SpectrumPathRenderer;
import bratenia.ccma.common.ui.controls.menus.ToggleMenuItem;
import bratenia.ccma.batch.JcampExporter;
import bratenia.ccma.conversion.ConversionResult;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.NmrConverter;
import bratenia.ccma.convert.CalibrationEditor;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.Calibration;
import bratenia.ccma.core.model.CsiReferenceTypes;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.PH;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.csi.panel.CsiEditor;
import bratenia.ccma.document.state.AutosaveModule;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.effect.BaselineCorrection;
import bratenia.ccma.effect.EffectHistory;
import bratenia.ccma.effect.LineBroadening;
import bratenia.ccma.effect.Phasing;
import bratenia.ccma.effect.RegionDeletion;
import bratenia.ccma.effect.ReverseSpectrum;
import bratenia.ccma.effect.ShimCorrection;
import bratenia.ccma.export.trace.ExportTraceAction;
import bratenia.ccma.g.f.markers.PhModel;
import bratenia.ccma.graph.overview.GraphMirror;
import bratenia.ccma.histpane.HistoryPanel;
import bratenia.ccma.legend.LegendModel;
import bratenia.ccma.legacyuuid.TestProfile;
import bratenia.ccma.modulet.BroadeningView;
import bratenia.ccma.modulet.Modulet;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;
import bratenia.ccma.processor.documents.io.tasks.ProcessorSaveTask;
import bratenia.ccma.processor.ui.actions.SendToProfilerAction;
import bratenia.ccma.processor.ui.actions.file.OpenFileCommand;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.ui.widgets.RecentFilesMenu;
import bratenia.ccma.welcome.ProcessorWelcomeStep;
import bratenia.utils.events.FxThreads;
import bratenia.utils.expr.Expression;
import bratenia.utils.math.DataPoint;
import bratenia.utils.range.Range;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.function.BiFunction;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Dimension2D;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The Processor window's jobs, run through its menu actions, tools and edit manager on a small converted spectrum. */
public class ProcessorJobsTest {
    /**
     * Temporary folder for the spectra the tests write and save; package-visible for
     * ProcessorAutosaveTest.
     */
    static Path dir;
    /**
     * The controller all tests share; in the child JVM of phasingRedrawsKeepTheProgramRunning it
     * is set by PhasingRedraws.main instead.
     */
    static ProcessorController processor;
    /**
     * Path of the file start() opened, which tests reopen to get back to a known spectrum.
     */
    private static Path opened;

    /**
     * Runs the task through Platform.runLater and hands its value or exception back through the
     * future. get waits at most 30 seconds and then throws TimeoutException, and an exception from
     * the task comes back wrapped in ExecutionException. Called on the FX thread it cannot finish,
     * because the queued task waits behind the caller, so it is for test threads only.
     */
    static <T> T onFx(final Callable<T> task) throws Exception {
        final CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try { result.complete(task.call()); } catch (Throwable t) { result.completeExceptionally(t); }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    /** Waits for the condition, dismissing the dialogs that open meanwhile (welcome, notices) by their cancel or OK button. */
    static void await(final Callable<Boolean> condition) throws Exception {
        // At most 600 rounds of 50 ms, about 30 seconds plus the time spent dismissing. The
        // condition runs on the calling thread, so conditions that read FX state wrap themselves
        // in onFx. The final assertTrue checks once more, so a timeout fails the test.
        for (int i = 0; i < 600 && !condition.call(); i++) {
            Thread.sleep(50);
            dialogs.addAll(onFx(ProcessorJobsTest::dismissDialogs));
        }
        assertTrue(condition.call());
    }

    /** Titles of the dialogs dismissed so far. */
    static final List<String> dialogs = new CopyOnWriteArrayList<>();

    /**
     * Runs on the FX thread through onFx and returns the titles of the stages whose button it
     * fired.
     */
    static List<String> dismissDialogs() {
        final List<String> titles = new ArrayList<>();
        // A copy, since firing a button can close a window and change the live list.
        for (final Window w : List.copyOf(Window.getWindows())) {
            // Module windows such as the Processor itself are skipped, so only dialogs get
            // pressed.
            if (!w.isShowing() || !(w instanceof Stage) || w.getScene() == null
                    || ActivationDialogs.getInstance().getModules().stream().anyMatch(m -> m.getWindow() == w))
                continue;
            // The first visible button is taken and then replaced by any later visible cancel
            // button, so a cancel button wins: for OK and Cancel the pick is Cancel, for OK and
            // Help it is OK.
            Button pick = null;
            for (final Node n : w.getScene().getRoot().lookupAll(".button"))
                if (n instanceof Button && n.isVisible() && (pick == null || ((Button) n).isCancelButton()))
                    pick = (Button) n;
            if (pick != null) {
                // The title is read before firing, which may close the stage.
                titles.add(((Stage) w).getTitle());
                pick.fire();
            }
        }
        return titles;
    }

    /** Writes a JCAMP-DX FID of n points at 600.13 MHz and a 12 kHz sweep; value(j, imaginary) gives point j of each part. */
    public static Path jcampFid(final Path jdx, final int n, final BiFunction<Integer, Boolean, Double> value) throws IOException {
        // X values are stored as point indices scaled by FACTOR 1/12000, so point j lies at
        // j/12000 s and LAST is (n - 1)/12000 s.
        final StringBuilder text = new StringBuilder("##TITLE=fid\n##JCAMP-DX=5.01\n##DATA TYPE=NMR FID\n##DATA CLASS=NTUPLES\n"
                + "##.OBSERVE FREQUENCY=600.13\n##NTUPLES=NMR FID\n##VAR_NAME=TIME, FID/REAL, FID/IMAG, PAGE NUMBER\n"
                + "##SYMBOL=X, R, I, N\n##VAR_TYPE=INDEPENDENT, DEPENDENT, DEPENDENT, PAGE\n##VAR_FORM=AFFN, AFFN, AFFN, AFFN\n"
                + "##VAR_DIM=" + n + ", " + n + ", " + n + ", 2\n##UNITS=SECONDS, ARBITRARY UNITS, ARBITRARY UNITS,\n"
                + "##FIRST=0, 1, 1, 1\n##LAST=" + (n - 1) / 12000.0 + ", 1, 1, 2\n##FACTOR=" + 1 / 12000.0 + ", 1, 1, 1\n");
        // Page 1 holds the real part and page 2 the imaginary one; value is called with imaginary
        // true on page 2.
        for (int page = 1; page <= 2; page++) {
            text.append("##PAGE=N=").append(page).append("\n##NPOINTS=").append(n).append("\n##DATA TABLE=(X++(")
                    .append(page == 1 ? "R..R" : "I..I").append(")), XYDATA\n");
            // Each line holds the index of its first point and 8 rounded values, so n must be a
            // multiple of 8; otherwise the last line asks value for points past n - 1.
            for (int i = 0; i < n; i += 8) {
                text.append(i);
                for (int j = i; j < i + 8; j++) {
                    text.append(' ').append(Math.round(value.apply(j, page == 2)));
                }
                text.append('\n');
            }
        }
        // Files.writeString returns the path it wrote.
        return Files.writeString(jdx, text.append("##END NTUPLES=NMR FID\n##END=\n"));
    }

    /** A CNX file converted by the program's converter from a 1024-point JCAMP-DX FID of two decaying lines. */
    static Path cnx(final String name, final Calibration csi) throws Exception {
        // Writes into the shared test folder.
        return cnx(dir, name, csi);
    }

    public static Path cnx(final Path dir, final String name, final Calibration csi) throws Exception {
        final int n = 1024;
        // A fixed seed, so each call with the same name writes the same noise and the same file.
        final Random noise = new Random(7);
        // Two lines of opposite sign: the real part cos(0.3j) + cos(1.5j) and the imaginary part
        // sin(0.3j) - sin(1.5j) are e^(0.3ij) + e^(-1.5ij), each decaying by 1/e every 200 points,
        // under Gaussian noise with a standard deviation of 50.
        final Path jdx = jcampFid(dir.resolve(name + ".jdx"), n, (j, imaginary) -> noise.nextGaussian() * 50
                + 1e5 * Math.exp(-j / 200.0) * (imaginary ? Math.sin(j * 0.3) - Math.sin(j * 1.5) : Math.cos(j * 0.3) + Math.cos(j * 1.5)));
        // The given CSI, 1 mM, pH 7 and no baseline correction, as in the nmrPipe conversion
        // tests.
        final ConversionSettings settings = new ConversionSettings(csi, Concentration.of(1.0),
                new PH(7.0), 0.1, -1, false, new ConversionSettings.BaselineSettings(ConversionSettings.BaselineType.NONE,
                new HashMap()), -1.0, 0.0, false, new HashMap());
        // The .jdx written beside it is kept, and later tests open first.jdx by name.
        final Path out = dir.resolve(name + ".cnx");
        final ConversionResult result = NmrConverter.convert(jdx, settings);
        // writeCnx reports failure as false, and the failure message then lists the converter's
        // entries.
        assertTrue(CnxFileIo.writeCnx(out, result.getCnxFile()), result.getEntries()::toString);
        return out;
    }

    /**
     * Opens the Processor on a spectrum written in the folder, as the program does in evaluation mode on the test
     * profile; waits for the spectrum and answers the welcome.
     */
    public static ProcessorController openProcessor(final Path dir) throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
        // With implicit exit off, the toolkit keeps running while no window shows, which
        // sendAnsweringTheChooser relies on when it hides the Processor.
        Platform.setImplicitExit(false);
        TestProfile.start(); // with the library the Profiler reads
        Preferences.initialize();
        AutoSaveCache.initialize(); // as the program's start does, before a module autosaves
        AppContext.getInstance().activate(AppContext.NO_LICENSE, true); // evaluation mode
        // Opens the module as a launcher command would; the window appears only later, hence the
        // waits below.
        new ProcessorModule(new ProcessorDocument(cnx(dir, "first", CsiReferenceTypes.COMPLEX_CSI))).execute();
        await(() -> ActivationDialogs.getInstance().getModules().stream().anyMatch(m -> m instanceof ProcessorController));
        final ProcessorController controller = (ProcessorController) ActivationDialogs.getInstance().getModules().stream()
                .filter(m -> m instanceof ProcessorController).findFirst().get();
        // Waits for the spectrum itself, not only for the module.
        await(() -> onFx(() -> controller.getProcessorSettings().isSpectrumLoaded()));
        // await dismisses the welcome and records its title in dialogs, so a non-empty list means
        // the welcome was answered.
        await(() -> !dialogs.isEmpty()); // the welcome dialog
        return controller;
    }

    @BeforeAll
    static void start() throws Exception {
        // A new temporary folder for this run.
        dir = Files.createTempDirectory("processor");
        processor = openProcessor(dir);
        opened = onFx(() -> processor.getProcessorSettings().getFile().getPath());
    }

    /** Each test starts on a quiet Processor showing a spectrum, whatever the one before left. */
    @BeforeEach
    void spectrumShown() throws Exception {
        // Lets the queue left by the test before finish first, so the loaded check sees its
        // outcome.
        drain();
        // A test that ended with an empty window is followed by a reopen of the first file.
        if (!onFx(() -> processor.getProcessorSettings().isSpectrumLoaded()))
            open(opened);
    }

    /** The processing tool shown in the side panel while one is installed, else null. */
    static BroadeningView<?> toolView() throws Exception {
        return onFx(() -> {
            // pop takes from the front and addAll adds at the back, so the dashboard is searched
            // breadth first and the first BroadeningView found is returned.
            final Deque<Node> nodes = new ArrayDeque<>(List.of(processor.getDashboard()));
            while (!nodes.isEmpty()) {
                final Node n = nodes.pop();
                if (n instanceof BroadeningView)
                    return (BroadeningView<?>) n;
                if (n instanceof Parent)
                    nodes.addAll(((Parent) n).getChildrenUnmodifiable());
            }
            return null;
        });
    }

    static EffectHistory effects() throws Exception {
        return onFx(() -> processor.getProcessorSettings().getSpectralAxis().getEffectHistory());
    }

    /** Waits until the tasks queued on the Processor so far have run, dismissing the dialogs they show. */
    static void drain() throws Exception {
        onFx(() -> null); // a fired action's handlers run on the FX thread after it
        // A marker task queued behind the others completes the future; await keeps dismissing
        // dialogs while it waits, so a task that is waiting on a dialog can finish.
        final CompletableFuture<Void> done = new CompletableFuture<>();
        processor.execute(() -> done.complete(null));
        await(done::isDone);
    }

    /**
     * Installs a tool through its menu action, lets the tool take a new target as its tab does on input,
     * presses OK and returns the effect history then.
     */
    static EffectHistory applyTool(final MenuAction action, final Function<Modulet<?>, Object> target) throws Exception {
        // The action only installs the tool; its view appears in the side panel later.
        onFx(() -> { action.fire(); return null; });
        await(() -> toolView() != null);
        final BroadeningView<?> view = toolView();
        final Modulet<?> tool = view.getModulet();
        final MenuAction reverse = processor.getMenu().reverseEffectAction;
        await(() -> onFx(reverse::isDisable)); // the other processing actions wait for the tool
        // The new target is computed on the FX thread from the installed tool, for example from
        // its current target.
        final Object changed = onFx(() -> target.apply(tool));
        // pushUndo with true, as the tool's tab does on new input.
        onFx(() -> { tool.pushUndo(changed, true); return null; });
        drain();
        // Apply is pressed only once the tool holds the value and has enabled its button.
        await(() -> onFx(() -> changed.equals(tool.getTarget()) && !view.getApplyButton().isDisabled()));
        onFx(() -> { view.getApplyButton().fire(); return null; });
        // The tool is gone once its view has left the side panel and the settings report no tool
        // installed.
        await(() -> toolView() == null && !onFx(() -> processor.getProcessorSettings().isModuletInstalled()));
        drain();
        // Waits until the processing actions are enabled again, so the test's next action is not
        // refused.
        await(() -> !onFx(reverse::isDisable));
        return effects();
    }

    /** Undoes the last edit through the edit manager, checks the state before it is back, and redoes it. */
    static <T> void undoRedo(final Callable<T> state, final T before, final T after) throws Exception {
        final EditManager edits = processor.getEditManager();
        // state is read through onFx, so callers pass plain callables; the current state must
        // already equal after before anything is undone.
        assertEquals(after, onFx(state));
        assertTrue(edits.canUndo());
        // undo and redo are called from the test thread, and their work is drained before the
        // state is read.
        edits.undo();
        drain();
        assertEquals(before, onFx(state));
        edits.redo();
        drain();
        assertEquals(after, onFx(state));
    }

    /**
     * The form the effect tests use, comparing whole effect histories.
     */
    static void undoRedo(final EffectHistory before, final EffectHistory after) throws Exception {
        undoRedo(() -> processor.getProcessorSettings().getSpectralAxis().getEffectHistory(), before, after);
    }

    @Test
    void reverseIsAddedAndUndone() throws Exception {
        final EffectHistory before = effects();
        // Reverse adds its effect at once, with no tool to confirm.
        onFx(() -> { processor.getMenu().reverseEffectAction.fire(); return null; });
        drain();
        final EffectHistory after = effects();
        assertEquals(before.size() + 1, after.size());
        assertTrue(after.getEffect(after.size() - 1) instanceof ReverseSpectrum);
        undoRedo(before, after);
    }

    @Test
    void lineBroadeningIsApplied() throws Exception {
        final EffectHistory before = effects();
        // A width of 2.0 with the axis's spectral width, as the tool would build it.
        final EffectHistory after = applyTool(processor.getMenu().installLineBroadeningAction,
                tool -> new LineBroadening(2.0, processor.getProcessorSettings().getSpectralAxis().getSpectralWidth()));
        assertEquals(before.size() + 1, after.size());
        assertEquals(2.0, ((LineBroadening) after.getEffect(after.size() - 1)).getWidth(), 1e-9);
        undoRedo(before, after);
    }

    @Test
    void phasingIsApplied() throws Exception {
        final EffectHistory before = effects();
        final EffectHistory after = applyTool(processor.getMenu().installPhasingAction, tool -> new Phasing(Math.PI / 8, 0.0));
        // The last effect must equal a Phasing built from the same values.
        assertEquals(new Phasing(Math.PI / 8, 0.0), after.getEffect(after.size() - 1));
        undoRedo(before, after);
    }

    /** Undoing a switch of the pivot box off puts back the pivot that was set, not one taken anew from the reference. */
    @Test
    void undoingThePivotOffPutsBackTheSetPivot() throws Exception {
        onFx(() -> { processor.getMenu().installPhasingAction.fire(); return null; });
        await(() -> toolView() != null);
        final BroadeningView<?> view = toolView();
        final Modulet<?> tool = view.getModulet();
        final Phasing pivoted = new Phasing(0.1, 0.2, true, 123.0); // as the pivot handle leaves it
        onFx(() -> { tool.pushUndo(pivoted, true); return null; });
        drain();
        // Finds the pivot check box by its label and fires it, turning the pivot off.
        onFx(() -> { ((CheckBox) view.lookupAll(".check-box").stream().filter(n -> ProcessorMessages.phaseTabUsePivotCheckBoxText$
                .equals(((CheckBox) n).getText())).findFirst().get()).fire(); return null; });
        drain();
        // Undo from the test thread; the tool must then hold the pivoted phasing again, with its
        // pivot of 123.0.
        processor.getEditManager().undo();
        drain();
        assertEquals(pivoted, onFx(tool::getTarget));
        // Cancel closes the tool without adding an effect.
        onFx(() -> { view.getCancelButton().fire(); return null; });
        await(() -> toolView() == null);
    }

    /** The divider between the chart and the bottom pane is stored on each hide of the window, not on the first only. */
    @Test
    void theDividerIsStoredOnEveryHide() throws Exception {
        final Stage window = processor.getWindow();
        final SplitPane split = onFx(() -> (SplitPane) window.getScene().getRoot().lookupAll(".split-pane").stream()
                .filter(n -> ((SplitPane) n).getOrientation() == Orientation.VERTICAL).findFirst().get()); // chart over bottom pane
        // The first hide stores the divider as it was; after 0.3 is set, the second hide must
        // store 0.3, which a store on the first hide only would miss.
        onFx(() -> { window.hide(); window.show(); split.setDividerPositions(0.3); window.hide(); window.show(); return null; });
        assertEquals(0.3, Preferences.getDouble("processor.splitpane.loc"), 1e-9);
    }

    @Test
    void theHistoryDetailsWithNothingSelectedFollowUndoAndRedoOfAPhasing() throws Exception {
        final HistoryPanel pane = find(HistoryPanel.class);
        // Clears the selection, then joins the Text pieces of the details text; it runs on the FX
        // thread through onFx and undoRedo.
        final Callable<String> details = () -> {
            ((ListView<?>) pane.lookup(".list-view")).getSelectionModel().clearSelection();
            return ((Parent) pane.lookup(".wrapping-text-flow")).getChildrenUnmodifiable().stream()
                    .map(t -> ((Text) t).getText()).collect(Collectors.joining());
        };
        final String before = onFx(details);
        applyTool(processor.getMenu().installPhasingAction, tool -> new Phasing(Math.PI / 4, 0.0));
        final String after = onFx(details);
        // The phasing must change the details shown.
        assertFalse(before.equals(after), after);
        undoRedo(details, before, after);
    }

    @Test
    void theOverviewIsDrawnAgainAfterAnEffect() throws Exception {
        final GraphMirror mirror = onFx(() -> (GraphMirror) processor.getGraphOverview().getWidgets().stream()
                .filter(GraphMirror.class::isInstance).findFirst().get());
        final AtomicInteger drawn = new AtomicInteger();
        // Counts each change of rendering to true.
        onFx(() -> { mirror.renderingProperty().addListener((o, was, is) -> { if (is) drawn.incrementAndGet(); }); return null; });
        Thread.sleep(2500); // what was asked before is drawn meanwhile
        // Renders counted before the edit are discarded, so the count that follows comes from the
        // edit.
        drawn.set(0);
        onFx(() -> { processor.getMenu().reverseEffectAction.fire(); return null; }); // the data's bounds stay
        drain();
        await(() -> drawn.get() > 0); // the overview follows the edit
    }

    @Test
    void aSpectrumOpenedOverAnEditedOneStartsWithNoUndo() throws Exception {
        // A reverse edit leaves something to undo.
        onFx(() -> { processor.getMenu().reverseEffectAction.fire(); return null; });
        drain();
        assertTrue(processor.getEditManager().canUndo());
        // open clears the dirty flag first, so no save offer stops the new file.
        open(cnx("next", CsiReferenceTypes.COMPLEX_CSI));
        final MenuAction undo = processor.getMenu().undoAction;
        // The undo action becomes disabled once the new file is shown.
        await(() -> onFx(undo::isDisable));
        assertFalse(processor.getEditManager().canUndo());
    }

    @Test
    void theWelcomeOverAnOpenSpectrumLeavesNoGapForTheSampleItDoesNotOffer() throws Exception {
        // start runs on a pool thread, so the test thread stays free to read the dialog's text and
        // answer it.
        final CompletableFuture<Void> welcome = CompletableFuture.runAsync(() -> new ProcessorWelcomeStep(processor).start());
        // Text of the first showing stage owned by the Processor window that has a wrapping text
        // flow, or an empty string when none shows.
        final Callable<String> text = () -> Window.getWindows().stream().filter(w -> w.isShowing() && w instanceof Stage && ((Stage) w).getOwner() == processor.getWindow())
                .map(w -> w.getScene().getRoot().lookup(".wrapping-text-flow")).filter(f -> f != null).findFirst()
                .map(f -> ((Parent) f).getChildrenUnmodifiable().stream().map(t -> ((Text) t).getText()).collect(Collectors.joining()))
                .orElse("");
        // Up to 300 polls of 50 ms for the text to appear; nothing is dismissed here, so the text
        // can be read before the dialog closes.
        for (int i = 0; i < 300 && onFx(text).isEmpty(); i++)
            Thread.sleep(50);
        final String shown = onFx(text);
        // await now dismisses the welcome, which lets start return.
        await(welcome::isDone);
        assertTrue(shown.contains("https://www.vendor.example/support/suite/8.5/processor"), shown);
        // No whitespace before a full stop, comma or semicolon: a left-out sample phrase would
        // leave such a gap, as in "offers .".
        assertFalse(Pattern.compile("\\s[.,;]").matcher(shown).find(), shown);
    }

    /** Phase values typed in a row redraw the phased line each time; the program, started as the README starts it, lives on. */
    @Test
    void phasingRedrawsKeepTheProgramRunning() throws Exception {
        // A child JVM using this JVM's java and class path runs PhasingRedraws.main on a fresh
        // temporary folder, with its output on this console.
        final Process program = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), PhasingRedraws.class.getName(), Files.createTempDirectory("phasing").toString())
                .inheritIO().start();
        try {
            // waitFor is true once the child has ended within 50 seconds; exit value 0 is what
            // PhasingRedraws.main gives through System.exit(0) after its last push.
            assertTrue(program.waitFor(50, TimeUnit.SECONDS), "the program still runs");
            assertEquals(0, program.exitValue());
        } finally {
            // Kills the child if it is still running, for example after the timeout.
            program.destroyForcibly();
        }
    }

    /**
     * Entry point of the child JVM: opens its own Processor, loads a long FID, pushes phasings
     * into the tool and exits with 0.
     */
    static class PhasingRedraws {
        public static void main(final String[] args) throws Exception {
            processor = openProcessor(Path.of(args[0]));
            // 16384 points, a multiple of 8; the imaginary part cos(0.3j - 1.57) is close to
            // sin(0.3j), so the FID is one line decaying by 1/e every 3000 points.
            open(jcampFid(Path.of(args[0], "long.jdx"), 16384, (j, imaginary) -> 1e5 * Math.exp(-j / 3000.0) * Math.cos(j * 0.3 - (imaginary ? 1.57 : 0))));
            onFx(() -> { processor.getMenu().installPhasingAction.fire(); return null; });
            await(() -> toolView() != null);
            final Modulet<?> tool = toolView().getModulet();
            // 200 values 20 ms apart, about 4 seconds of typing; the last one is Phasing(2.0,
            // 4.0).
            for (int i = 1; i <= 200; i++) {
                final Phasing typed = new Phasing(i * 0.01, i * 0.02);
                onFx(() -> { tool.pushUndo(typed, true); return null; });
                Thread.sleep(20);
            }
            // System.exit ends the child JVM with status 0, whatever threads are still running.
            System.exit(0);
        }
    }

    @Test
    void regionDeletionIsApplied() throws Exception {
        final EffectHistory before = effects();
        final EffectHistory after = applyTool(processor.getMenu().installRegionDeletionAction, tool -> {
            // The tool's current region cut to its lower half: a region from 0 to 10 becomes 0 to
            // 5.
            final Range r = ((RegionDeletion) tool.getTarget()).getRegion();
            return new RegionDeletion(new Range(r.getMin(), (r.getMin() + r.getMax()) / 2));
        });
        assertTrue(after.getEffect(after.size() - 1) instanceof RegionDeletion);
        undoRedo(before, after);
    }

    @Test
    void theChartSelectsRegionsAgainAfterTheRegionDeletionToolCloses() throws Exception {
        onFx(() -> { processor.getMenu().installRegionDeletionAction.fire(); return null; });
        await(() -> toolView() != null);
        final BroadeningView<?> view = toolView();
        onFx(() -> { view.getCancelButton().fire(); return null; });
        await(() -> toolView() == null && !onFx(() -> processor.getProcessorSettings().isModuletInstalled()));
        drain();
        // Cancelling the tool must hand region selection back to the chart.
        assertTrue(onFx(() -> processor.getProcessorSettings().isSelectRegionModeEnabled()));
    }

    @Test
    void baselineCorrectionIsApplied() throws Exception {
        final EffectHistory before = effects();
        final EffectHistory after = applyTool(processor.getMenu().installBaselineAction, tool -> {
            final BaselineCorrection b = (BaselineCorrection) tool.getTarget();
            // A baseline point at x 5.0 and y 100.0, added to the tool's current baseline.
            return b.addPoint(new Point2D(5.0, 100.0));
        });
        assertTrue(after.getEffect(after.size() - 1) instanceof BaselineCorrection);
        undoRedo(before, after);
    }

    @Test
    void findBaselineOnANewBaselineComputesTheFirstOfferedMethod() throws Exception {
        onFx(() -> { processor.getMenu().installBaselineAction.fire(); return null; });
        await(() -> toolView() != null);
        final BroadeningView<?> view = toolView();
        final Modulet<?> tool = view.getModulet();
        // The target before Find is kept, so the wait below can see it change.
        final Object original = onFx(tool::getOriginal);
        onFx(() -> { // a new baseline's method is none, which the tab does not offer
            // The Find button is picked by its label.
            view.lookupAll(".button").stream().map(n -> (Button) n)
                .filter(b -> ProcessorMessages.baselineTabFindBCButtonText$.equals(b.getText())).findFirst().get().fire();
            return null;
        });
        drain();
        // Apply is pressed only after the computed baseline has replaced the original and the
        // button is enabled.
        await(() -> onFx(() -> !original.equals(tool.getTarget()) && !view.getApplyButton().isDisabled()));
        onFx(() -> { view.getApplyButton().fire(); return null; });
        await(() -> toolView() == null && !onFx(() -> processor.getProcessorSettings().isModuletInstalled()));
        drain();
        assertTrue(effects().getEffect(effects().size() - 1) instanceof BaselineCorrection);
    }

    @Test
    void customCsiIsAddedToTheCsiReferences() throws Exception {
        // A custom CSI with a concentration of 1 mM and three constant expressions.
        final Calibration custom = CsiReferenceTypes.create("Test CSI", Concentration.of(1.0), Expression.of(0.5),
                Expression.of(1.0), Expression.of(2.0));
        applyTool(processor.getMenu().installCustomCsiAction, tool -> custom);
        // Absent before, present after the tool's OK, absent after undo and present again after
        // redo.
        undoRedo(() -> CsiReferenceTypes.getAll().contains(custom), false, true);
    }

    @Test
    void shimCorrectionIsApplied() throws Exception {
        // the shim reference falls back on the calibration peak of a real CSI
        applyTool(processor.getMenu().installCsiAction,
                tool -> ((CalibrationEditor) tool.getTarget()).withCalibration(CsiReferenceTypes.REAL_CSI));
        final EffectHistory before = effects();
        // The sum of the frequency data stands for the total line area; the callable wraps itself
        // in onFx, so it is called directly from the test thread.
        final Callable<Double> area = () -> onFx(() -> Arrays.stream(processor.getProcessorSettings().getSpectralAxis().getFreqData()).sum());
        final double areaBefore = area.call();
        final EffectHistory after = applyTool(processor.getMenu().installShimAction, tool -> {
            final ShimCorrection c = (ShimCorrection) tool.getTarget();
            // Half the current peak width.
            return c.withPeakWidth(c.getPeakWidth() / 2);
        });
        assertTrue(after.getEffect(after.size() - 1) instanceof ShimCorrection);
        // The tolerance is 1e-6 of the area before, relative to its size.
        assertEquals(areaBefore, area.call(), Math.abs(areaBefore) * 1e-6, "the narrowed lines keep their area");
        undoRedo(before, after);
    }

    @Test
    void csiCalibrationSetsTheConcentration() throws Exception {
        final Callable<Double> mM = () -> processor.getProcessorSettings().getSpectralAxis().getCalibPeak().getConcentration().getMillimolar();
        final double before = onFx(mM);
        // Twice the current concentration, so 1 mM would become 2 mM.
        applyTool(processor.getMenu().installCsiAction,
                tool -> ((CalibrationEditor) tool.getTarget()).withConcentration(Concentration.of(before * 2)));
        undoRedo(mM, before, before * 2);
    }

    /** The CSI box, installed as its menu item does. */
    private static BroadeningView<?> csiBox() throws Exception {
        onFx(() -> { processor.getMenu().installCsiAction.fire(); return null; });
        await(() -> toolView() != null);
        return toolView();
    }

    private static Object csiField(final BroadeningView<?> view, final String name) throws Exception {
        // getDeclaredField finds only fields declared on the view's own class, not inherited ones,
        // and throws NoSuchFieldException otherwise.
        final Field field = view.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(view);
    }

    @Test
    void aReferenceChosenInTheCsiBoxIsFittedToTheSpectrum() throws Exception {
        final BroadeningView<?> view = csiBox();
        final ComboBox<Object> box = (ComboBox<Object>) csiField(view, "csiCombo");
        onFx(() -> { box.setValue(CsiReferenceTypes.TYPE_210); return null; }); // DSS, as picked from the list
        drain();
        // The pick must reach the tool's target.
        await(() -> onFx(() -> CsiReferenceTypes.TYPE_210.equals(((CalibrationEditor) view.getModulet().getTarget()).getCalibration())));
        onFx(() -> { view.getCancelButton().fire(); return null; });
        await(() -> toolView() == null);
    }

    @Test
    void anImaginaryCsiChosenInTheCsiBoxIsKept() throws Exception {
        final BroadeningView<?> view = csiBox();
        final ComboBox<Object> box = (ComboBox<Object>) csiField(view, "csiCombo");
        // A switch away from the complex CSI and back; each choice must reach the tool's target
        // before the next one is made.
        for (final Calibration chosen : List.of(CsiReferenceTypes.TYPE_210, CsiReferenceTypes.COMPLEX_CSI)) {
            onFx(() -> { box.setValue(chosen); return null; });
            drain();
            await(() -> onFx(() -> chosen.equals(((CalibrationEditor) view.getModulet().getTarget()).getCalibration())));
        }
        onFx(() -> { view.getCancelButton().fire(); return null; });
        await(() -> toolView() == null);
    }

    @Test
    void aCsiWidthEnteredInHzIsKept() throws Exception {
        final SpectralAxis axis = onFx(() -> processor.getProcessorSettings().getSpectralAxis());
        // 1.5 Hz converted to points with the axis's own scale.
        final double pts = onFx(() -> axis.convertAxisDelta(Unit.HZ, Unit.PTS, 1.5));
        // The width that withShift gives back must equal the converted width, within a relative
        // 1e-6.
        assertEquals(pts, onFx(() -> CsiEditor.withShift(axis, axis.getCalibPeak(), pts).getWidth()), pts * 1e-6);
    }

    @Test
    void phIsSet() throws Exception {
        final Callable<Double> ph = () -> processor.getProcessorSettings().getSpectralAxis().getPh().getPh();
        final double before = onFx(ph);
        // Half a pH unit above the current value, so pH 7.0 would become 7.5.
        applyTool(processor.getMenu().installPhAction, tool -> ((PhModel.State) tool.getTarget()).withPh(new PH(before + 0.5)));
        undoRedo(ph, before, before + 0.5);
    }

    /** Opens the file as the files pane does, and waits until it is shown. */
    static void open(final Path file) throws Exception {
        onFx(() -> { processor.getProcessorSettings().setDirty(false); return null; }); // the edits of the test before are given up
        // The key opened.file carries the path, as the files pane passes it.
        processor.execute(new OpenFileCommand(processor, new Arguments(ImmutableMap.of("opened.file", file))));
        // Waits for the settings to name the file; when that file is already the current one, the
        // condition holds at once and nothing is reopened.
        await(() -> onFx(() -> processor.getProcessorSettings().getFile() != null
                && file.equals(processor.getProcessorSettings().getFile().getPath())));
        // Lets the open's remaining tasks run.
        drain();
    }

    @Test
    void opensTheSpectrumTheLauncherCommandNames() throws Exception {
        assertTrue(onFx(() -> processor.getWindow().isShowing()));
        final SpectralAxis axis = onFx(() -> processor.getProcessorSettings().getSpectralAxis());
        assertEquals(dir.resolve("first.cnx"), opened);
        // A converted 1024-point FID gives at least 1024 frequency points and keeps its time data.
        assertTrue(axis.getFreqData().length >= 1024 && axis.getTimeData() != null, "shown and ready to process");
    }

    @Test
    void opensAConvertibleFileConvertedWithTheConversionSettingsAndTellsOfAnUnreadableOne() throws Exception {
        // the conversion settings Batch Convert keeps: a complex CSI and a set pH
        Preferences.put("converter.import.csi", CsiReferenceTypes.getId(CsiReferenceTypes.COMPLEX_CSI));
        Preferences.put("converter.import.ph", 6.5);
        // first.jdx, written beside first.cnx, is converted on open with the settings just stored.
        open(dir.resolve("first.jdx"));
        assertEquals(6.5, onFx(() -> processor.getProcessorSettings().getSpectralAxis().getPh().getValue()), 1e-9);
        // Cleared, so the wait below sees only the dialog for the unreadable file.
        dialogs.clear();
        // A text file that holds no spectrum.
        final Path unreadable = Files.writeString(dir.resolve("notes.txt"), "not a spectrum");
        processor.execute(new OpenFileCommand(processor, new Arguments(ImmutableMap.of("opened.file", unreadable))));
        await(() -> !dialogs.isEmpty()); // the dialog that tells it cannot be opened
        // Back to the first spectrum for the later tests.
        open(opened);
    }

    @Test
    void theCsiConcentrationTypedIsTheOneStored() throws Exception {
        final BroadeningView<?> view = csiBox();
        final TextField typed = (TextField) csiField(view, "calibConcField");
        // An ActionEvent fired at the field acts like Enter, which commits the typed text.
        onFx(() -> { typed.setText("3.5"); typed.fireEvent(new ActionEvent()); return null; });
        drain();
        await(() -> onFx(() -> !view.getApplyButton().isDisabled()));
        onFx(() -> { view.getApplyButton().fire(); return null; });
        await(() -> toolView() == null);
        drain();
        // Stored exactly as typed, with no rounding.
        assertEquals(3.5, onFx(() -> processor.getProcessorSettings().getSpectralAxis().getCalibPeak().getConcentration().getMillimolar()));
    }

    @Test
    void timeTraceExportWritesTheTimeData() throws Exception {
        final Path out = dir.resolve("time.txt");
        final ExportTraceAction export = new ExportTraceAction(processor, true);
        final Field path = ExportTraceAction.class.getDeclaredField("exportPath");
        path.setAccessible(true); // behind the dialog that asks for the file
        // The field is set directly, so the action writes to out without asking.
        path.set(export, out);
        // Runs off the FX thread on the common pool and waits at most 30 seconds.
        CompletableFuture.runAsync(export).get(30, TimeUnit.SECONDS);
        final DataPoint[] time = onFx(() -> processor.getProcessorSettings().getSpectralAxis().getTimeData());
        final List<String> lines = Files.readAllLines(out);
        // One line per time point, and point 1 is written exactly as its format() gives it.
        assertEquals(time.length, lines.size());
        assertEquals(time[1].format(), lines.get(1));
    }

    @Test
    void aSpectrumSavedWithoutCsiOpensWithAWarning() throws Exception {
        final Path shown = onFx(() -> processor.getProcessorSettings().getFile().getPath());
        // The CSI is set to none through the tool, so the file saved below has no CSI.
        applyTool(processor.getMenu().installCsiAction,
                tool -> ((CalibrationEditor) tool.getTarget()).withCalibration(CsiReferenceTypes.NONE));
        final Path noCsi = dir.resolve("nocsi.cnx");
        // The document takes a new name, so the save writes nocsi.cnx and the file the test
        // started on is left as it was.
        onFx(() -> { processor.getProcessorSettings().setFile(new DocumentState.DocumentFile(noCsi, false)); return null; });
        onFx(() -> { processor.getMenu().saveAction.fire(); return null; });
        drain();
        // Opening another file first makes the open of nocsi.cnx a real reopen.
        open(shown);
        dialogs.clear();
        open(noCsi);
        // The warning about the missing CSI shows up as a dismissed dialog.
        await(() -> !dialogs.isEmpty());
        assertTrue(onFx(() -> processor.getProcessorSettings().getSpectralAxis().getCalibPeak().getChemicalShiftIndicator().isUndefined()));
        // Back to the file the test started on.
        open(shown);
    }

    /** The node of that type in the Processor window, e.g. a sidebar pane. */
    static <T> T find(final Class<T> type) throws Exception {
        return onFx(() -> {
            // Breadth first from the window's root, as in toolView; null when no node has that
            // type.
            final Deque<Node> nodes = new ArrayDeque<>(List.of(processor.getWindow().getScene().getRoot()));
            while (!nodes.isEmpty()) {
                final Node n = nodes.pop();
                if (type.isInstance(n))
                    return type.cast(n);
                if (n instanceof Parent)
                    nodes.addAll(((Parent) n).getChildrenUnmodifiable());
            }
            return null;
        });
    }

    @Test
    void saveWritesTheProcessedSpectrumToItsFile() throws Exception {
        onFx(() -> { processor.getMenu().reverseEffectAction.fire(); return null; });
        drain();
        final Path saved = dir.resolve("saved.cnx");
        onFx(() -> { processor.getProcessorSettings().setFile(new DocumentState.DocumentFile(saved, false)); return null; });
        // The reverse edit makes the document modified before Save.
        assertTrue(onFx(() -> processor.getProcessorSettings().isModified()));
        onFx(() -> { processor.getMenu().saveAction.fire(); return null; });
        drain();
        // The file on disk holds the same effects the Processor shows.
        assertEquals(effects(), CnxFileIo.readCnx(saved).getSpectrum().getEffectHistory());
        assertFalse(onFx(() -> processor.getProcessorSettings().isModified()));
    }

    /** The effects saved in the CNX file, or null while it is missing or being written. */
    static EffectHistory savedEffects(final Path file) {
        final CnxFile cnx = Files.exists(file) ? CnxFileIo.readCnx(file) : null;
        return cnx == null ? null : cnx.getSpectrum().getEffectHistory();
    }

    @Test
    void saveAsWritesTheProcessedSpectrumUnderTheNewNameAndItReopens() throws Exception {
        final Path shown = onFx(() -> processor.getProcessorSettings().getFile().getPath());
        // The effects in the original file before the edit, to show below that they stay.
        final EffectHistory original = savedEffects(shown);
        onFx(() -> { processor.getMenu().reverseEffectAction.fire(); return null; });
        drain();
        final EffectHistory processed = effects();
        // from where Save As hands on the file the user chose: the document takes it, the save task writes it
        final Path renamed = dir.resolve("renamed.cnx");
        // Called on the test thread, like the hand-over from Save As.
        processor.getProcessorSettings().setFile(new DocumentState.DocumentFile(renamed, false));
        onFx(() -> null); // the document takes it on the FX thread
        // The save task writes to the document's new file.
        final ProcessorSaveTask save = new ProcessorSaveTask(processor);
        processor.execute(save);
        drain();
        assertTrue(save.isSuccessful());
        assertEquals(original, savedEffects(shown), "the original file stays as it was");
        // Opening the original first makes open(renamed) load the renamed file from disk; with
        // renamed still current, open would return at once.
        open(shown);
        open(renamed);
        // The reopened file carries the edit made before the save.
        assertEquals(processed, effects());
    }

    @Test
    void closeOrOpenKeepsAnUnsavedSpectrumWhenCancelledAndCloseEmptiesTheWindowOtherwise() throws Exception {
        final Path shown = onFx(() -> processor.getProcessorSettings().getFile().getPath());
        onFx(() -> { processor.getMenu().reverseEffectAction.fire(); return null; });
        drain();
        // Opening over the edited spectrum offers to save; the await inside drain picks that
        // dialog's cancel button.
        processor.execute(new OpenFileCommand(processor, new Arguments(ImmutableMap.of("opened.file", dir.resolve("first.jdx")))));
        drain(); // the offer to save is cancelled
        // Cancelled, so the edited document stays shown.
        assertEquals(shown, onFx(() -> processor.getProcessorSettings().getFile().getPath()));
        onFx(() -> { processor.getMenu().closeAction.fire(); return null; });
        drain(); // the offer to save is cancelled
        assertTrue(onFx(() -> processor.getProcessorSettings().isSpectrumLoaded()));
        final Path saved = dir.resolve("closed.cnx");
        onFx(() -> { processor.getProcessorSettings().setFile(new DocumentState.DocumentFile(saved, false)); return null; });
        // Close is fired right after save, with no drain between them.
        onFx(() -> { processor.getMenu().saveAction.fire(); return null; });
        onFx(() -> { processor.getMenu().closeAction.fire(); return null; });
        drain();
        // With the document saved, close empties the window: no spectrum and no file.
        assertFalse(onFx(() -> processor.getProcessorSettings().isSpectrumLoaded()));
        assertNull(onFx(() -> processor.getProcessorSettings().getFile()));
        final ProcessorMenu menu = processor.getMenu(); // the empty window still opens, exits and runs batches
        // These four actions must stay enabled without a spectrum.
        await(() -> onFx(() -> List.of(menu.openAction, menu.exitAction, menu.batchConvertAction, menu.batchProcessAction)
                .stream().noneMatch(MenuAction::isDisable)));
        open(shown);
    }

    @Test
    void openRecentReopensAFileFromTheFileMenu() throws Exception {
        final Path shown = onFx(() -> processor.getProcessorSettings().getFile().getPath());
        // Opening another file puts the current one in the recent list.
        open(cnx("other", CsiReferenceTypes.COMPLEX_CSI));
        final MenuBar menus = find(MenuBar.class);
        // The recent files submenu, found among the items of the menu bar's menus.
        final RecentFilesMenu recent = onFx(() -> menus.getMenus().stream().flatMap(m -> m.getItems().stream())
                .filter(item -> item instanceof RecentFilesMenu).map(item -> (RecentFilesMenu) item).findFirst().get());
        // The entry whose text is the file name of the spectrum shown first, or null.
        final Callable<MenuItem> item = () -> recent.getItems().stream()
                .filter(m -> shown.getFileName().toString().equals(m.getText())).findFirst().orElse(null);
        // The list may be filled later, so the test waits for the entry.
        await(() -> onFx(item) != null);
        onFx(() -> { item.call().fire(); return null; });
        await(() -> onFx(() -> shown.equals(processor.getProcessorSettings().getFile().getPath())));
        drain();
    }

    @Test
    void historyPaneClearsFromTheSelectedEffectAndUndoes() throws Exception {
        final EffectHistory before = effects();
        // The clear needs at least one effect; a reverse is added when there is none.
        if (before.size() == 0) {
            onFx(() -> { processor.getMenu().reverseEffectAction.fire(); return null; });
            drain();
        }
        final EffectHistory full = effects();
        final HistoryPanel pane = find(HistoryPanel.class);
        final ListView<?> list = onFx(() -> (ListView<?>) pane.lookup(".list-view"));
        // The list may hold more rows than there are effects; selecting row items.size() -
        // full.size() must select effect 0, so 3 rows with 2 effects select row 1.
        assertTrue(onFx(() -> list.getItems().size()) >= full.size(), "the pane lists every effect");
        onFx(() -> { list.getSelectionModel().select(list.getItems().size() - full.size()); return null; });
        assertEquals(0, (int) onFx(() -> processor.getProcessorSettings().getSelectedIndex()));
        final Button clear = onFx(() -> (Button) pane.lookupAll(".button").stream()
                .filter(b -> processor.getMenu().clearEffectAction.getText().equals(((Button) b).getText())).findFirst().get());
        // Clearing from the selected effect, here the first, must leave no effect.
        onFx(() -> { clear.fire(); return null; });
        drain();
        assertEquals(0, effects().size());
        // Undo brings back the full history, and redo empties it again.
        undoRedo(full, new EffectHistory());
    }

    @Test
    void exportJcampWritesTheShownSpectrum() throws Exception {
        final Path jdx = dir.resolve("export.jdx");
        // writeFile is private and sits behind the save dialog, so it is called by reflection with
        // the target path.
        final Method write = JcampExporter.class.getDeclaredMethod("writeFile", Path.class);
        write.setAccessible(true); // behind the save dialog that asks for the file
        // Runs off the FX thread on the common pool; an exception from invoke comes back wrapped
        // in IllegalStateException, and the method must return true.
        assertEquals(Boolean.TRUE, CompletableFuture.supplyAsync(() -> {
            try { return write.invoke(new JcampExporter(processor), jdx); } catch (Exception e) { throw new IllegalStateException(e); }
        }).get(30, TimeUnit.SECONDS));
        final String text = Files.readString(jdx);
        // Lines end in CRLF; the text starts with TITLE, the data uses the X++(Y..Y) form and the
        // file ends with END.
        assertTrue(text.startsWith("##TITLE=") && text.contains("##XYDATA= (X++(Y..Y))\r\n") && text.trim().endsWith("##END="), text);
        final int points = onFx(() -> processor.getProcessorSettings().getSpectralAxis().getFreqDomainSize());
        // The point count in the header equals the size of the spectrum shown.
        assertTrue(text.contains("##NPOINTS= " + points + "\r\n"), text.substring(0, 400));
    }

    @Test
    void graphExportWritesTheChartAsImageAndSvg() throws Exception {
        final Method write = GraphExporter.class.getDeclaredMethod("writeExport", ExportRequest.class);
        write.setAccessible(true); // behind the licence gate and the wizard that fills the request
        for (final ExportRequest.ExportFormat format : List.of(ExportRequest.ExportFormat.PNG, ExportRequest.ExportFormat.SVG)) {
            // A 400 by 300 request, once as PNG and once as SVG.
            final ExportRequest request = new ExportRequest(new Dimension2D(400, 300));
            request.setFormat(format);
            request.setTargetFile(dir.resolve("graph." + format.getExtension()));
            FxThreads.runAndWait(() -> { }); // the request takes its values on the FX thread
            assertEquals(Boolean.TRUE, CompletableFuture.supplyAsync(() -> {
                try { return write.invoke(new GraphExporter(processor), request); } catch (Exception e) { throw new IllegalStateException(e); }
            }).get(30, TimeUnit.SECONDS), format::toString);
            // A written file of more than 100 bytes counts as an export.
            assertTrue(Files.size(request.getPath()) > 100, request.getPath()::toString);
        }
        // The SVG file must hold an svg element.
        assertTrue(Files.readString(dir.resolve("graph." + ExportRequest.ExportFormat.SVG.getExtension())).contains("<svg"));
    }

    @Test
    void sendToProfilerOpensTheSavedSpectrumInTheProfiler() throws Exception {
        // The test opens the Profiler itself, so the Profiler must not be open yet.
        assertFalse(ActivationDialogs.getInstance().isOpen(ModuleId.PROFILER));
        final Path sent = dir.resolve("sent.cnx");
        onFx(() -> { processor.getProcessorSettings().setFile(new DocumentState.DocumentFile(sent, false)); return null; });
        // Queued without a drain before the edit below.
        processor.execute(new ProcessorSaveTask(processor)); // saved in this start, as Save As does: a file that is not is asked for
        // unsaved under the new name: the autosave may have saved the old one, and sending saves only unsaved changes
        onFx(() -> { processor.getMenu().reverseEffectAction.fire(); return null; });
        drain();
        // Sending waits until its action is enabled.
        await(() -> onFx(() -> !processor.getMenu().sendToProfilerAction.isDisable()));
        onFx(() -> { processor.getMenu().sendToProfilerAction.fire(); return null; });
        drain();
        // Another module whose document is sent.cnx, which is the Profiler showing the sent
        // spectrum.
        await(() -> ActivationDialogs.getInstance().getModules().stream().anyMatch(m -> m instanceof AutosaveModule
                && ((AutosaveModule) m).getDocumentState().getFile() != null
                && sent.equals(((AutosaveModule) m).getDocumentState().getFile().getPath()) && m != processor));
        // the Profiler's Tools > Calibrate opens its spectrum in a Processor
        final ProfilerApplication profiler = (ProfilerApplication) ActivationDialogs.getInstance().getModules().stream()
                .filter(m -> m instanceof ProfilerApplication && ((ProfilerApplication) m).getOverlayLines().getDocumentFile() != null
                        && sent.equals(((ProfilerApplication) m).getOverlayLines().getDocumentFile().getPath())).findFirst().get();
        onFx(() -> { profiler.getSettings().calibrateAction.fire(); return null; });
        // A second ProcessorController, not the shared one, must open sent.cnx.
        await(() -> onFx(() -> ActivationDialogs.getInstance().getModules().stream().anyMatch(m -> m instanceof ProcessorController
                && m != processor && ((ProcessorController) m).getProcessorSettings().getFile() != null
                && sent.equals(((ProcessorController) m).getProcessorSettings().getFile().getPath()))));
    }

    @Test
    @Tag("display") // real keys to the native chooser: runs alone on the display (pom.xml)
    void sendToProfilerAsksWhereToSaveASpectrumOpenedFromAnotherFormat() throws Exception {
        onFx(() -> { // as a spectrum opened from a JCAMP-DX file: the Profiler reads CNX
            processor.getProcessorSettings().setFile(new DocumentState.DocumentFile(dir.resolve("first.jdx"), true));
            processor.getProcessorSettings().setDirty(false);
            return null;
        });
        // Escape in the chooser must end the action as cancelled.
        assertTrue(sendAnsweringTheChooser(java.awt.event.KeyEvent.VK_ESCAPE).isCancelled()); // the chooser is cancelled
    }

    /** Sends to the Profiler as the module's queue runs it, answers the save chooser that shows with the key, and returns the ended action. */
    static SendToProfilerAction sendAnsweringTheChooser(final int key) throws Exception {
        // Captures the FX thread so its stack can be inspected while the chooser blocks it.
        final Thread fx = onFx(() -> {
            processor.getWindow().hide(); // the window holds the keyboard while it shows
            return Thread.currentThread();
        });
        final SendToProfilerAction send = new SendToProfilerAction(processor);
        final Thread sending = new Thread(send::run); // as the module's queue runs it
        sending.start();
        // Up to 100 polls of 100 ms, until the FX thread's stack shows chooseSaveFile or the send
        // ends; meanwhile, a MessageDialog on the sending thread is dismissed through the FX
        // thread, which is still free at that point.
        for (int i = 0; i < 100 && sending.isAlive() && !Arrays.toString(fx.getStackTrace()).contains("chooseSaveFile"); i++) {
            Thread.sleep(100);
            if (Arrays.toString(sending.getStackTrace()).contains("MessageDialog"))
                onFx(ProcessorJobsTest::dismissDialogs); // the save's CSI notice
        }
        // A send still running here is taken as waiting on the chooser.
        final boolean chooserShown = sending.isAlive();
        final java.awt.Robot robot = new java.awt.Robot(); // the native chooser holds the FX thread: keys come from outside
        // Up to 50 key presses 200 ms apart, for as long as the chooser is still on the FX stack.
        for (int i = 0; i < 50 && Arrays.toString(fx.getStackTrace()).contains("chooseSaveFile"); i++) {
            Thread.sleep(200);
            robot.mouseMove(100, 100); // over the chooser, which takes the keys there
            robot.keyPress(key);
            robot.keyRelease(key);
        }
        // Waits at most 30 seconds for the send to end.
        sending.join(30000);
        // Shows the window again; implicit exit is off, so hiding it did not stop the toolkit.
        onFx(() -> { ((Stage) processor.getWindow()).show(); return null; });
        assertTrue(chooserShown, "the save chooser shows");
        return send;
    }

    @Test
    void theSpectrumLineTakesItsLegendColourAndHidesWithItsLegendEntryAndTheViewMenu() throws Exception {
        final LegendModel legend = processor.getProcessorSettings().getLegendModel();
        final Object line = OverlayLinesProcessor.LineId.SPEC_LINE_ID;
        // Kept so the finally block can restore it.
        final Color colour = onFx(() -> legend.getColor(line));
        // The View menu item whose action toggles the spectrum.
        final CheckMenuItem show = onFx(() -> ((MenuBar) processor.getWindow().getScene().getRoot().lookup(".menu-bar")).getMenus()
                .stream().flatMap(m -> m.getItems().stream()).filter(i -> i instanceof ToggleMenuItem
                        && ((ToggleMenuItem) i).getAction() == processor.getMenu().toggleSpectrumAction)
                .map(i -> (CheckMenuItem) i).findFirst().get());
        // The spectrum renderers among the chart's layers, read on the FX thread by the waits
        // below.
        final Callable<List<SpectrumPathRenderer>> lines = () -> processor.getProcessingPanel().getLayers().stream()
                .filter(w -> w instanceof SpectrumPathRenderer).map(w -> (SpectrumPathRenderer) w).collect(Collectors.toList());
        try {
            onFx(() -> { legend.setColor(line, Color.RED); legend.setVisible(line, false); return null; }); // as the legend's box does
            // Each renderer must take the colour red and hide.
            await(() -> onFx(() -> lines.call().stream().allMatch(l -> Color.RED.equals(l.getColor()) && !l.isVisible())));
            await(() -> onFx(() -> !show.isSelected())); // View > Show Spectrum follows the check box
            // Firing the menu item shows the spectrum again and must also make the legend entry
            // visible.
            onFx(() -> { show.fire(); return null; });
            await(() -> onFx(() -> legend.isVisible(line) && show.isSelected() && lines.call().stream().allMatch(SpectrumPathRenderer::isVisible)));
        } finally {
            // Restores the colour and visibility, so later tests see the line as it was before.
            onFx(() -> { legend.setColor(line, colour); legend.setVisible(line, true); return null; });
        }
    }

}
