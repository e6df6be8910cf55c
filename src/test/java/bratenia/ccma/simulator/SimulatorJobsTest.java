/*
 * Drives the Spin Simulator's SimulatorTool through its store, actions, command queue and dialogs.
 * The store holds the simulation, the spectral axis, selections, the legend, overlays and the
 * file. Actions push commands or queue tasks on the tool, and views follow the store on later FX
 * turns. Most tests build a tool around a coupled pair, fire an action on the FX thread, call
 * drain to wait for the queued tasks, and then read the simulation or store on the FX thread.
 * Dialogs are looked for among windows owned by the tool's window and answered from the test
 * thread. The class sets a profile location and evaluation mode once.
 */
package bratenia.ccma.simulator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.application.documents.requests.SimulationRequest;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.document.state.DocumentState.DocumentFile;
import bratenia.ccma.j.b.a.undo.AddSpinSystemAction;
import bratenia.ccma.j.b.a.undo.EditFrequencyCommand;
import bratenia.ccma.jcoupling.export.SubtractionLineExport;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.model.Simulation;
import bratenia.ccma.simulation.io.SimulationReader;
import bratenia.ccma.simulator.commands.general.file.SampleSimulation;
import bratenia.ccma.simulator.overlay.IndexPair;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.ccma.ui.scene.DialogStage;
import bratenia.utils.events.FxThreads;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Spin Simulator's jobs, run through its own tool, actions and tasks. */
class SimulatorJobsTest {

    @BeforeAll
    static void start() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
        Platform.setImplicitExit(false); // a tool's window is not shown here: closing a dialog closes the last window
        // A temporary profile is created only when none is set, so a run that supplies a profile
        // location keeps it.
        if (System.getProperty("platform.profile.location") == null) {
            System.setProperty("platform.profile.location", Files.createTempDirectory("profile").toString());
            ProfilePaths.initProfile();
        }
        AppContext.getInstance().activate(AppContext.NO_LICENSE, true); // evaluation mode, as the program starts without a licence
    }

    private static <T> T onFx(Supplier<T> call) {
        final AtomicReference<T> result = new AtomicReference<>();
        FxThreads.runAndWait(() -> result.set(call.get()));
        return result.get();
    }

    /** Waits until the tasks queued on the tool so far have run. */
    static void drain(SimulatorTool tool) throws Exception {
        FxThreads.runAndWait(() -> { }); // a fired action's handlers run on the FX thread after it
        // The probe is queued behind every task already on the tool, so its completion means those
        // have run. get throws TimeoutException after 30 s.
        final CompletableFuture<Void> done = new CompletableFuture<>();
        tool.execute(() -> done.complete(null));
        done.get(30, TimeUnit.SECONDS);
    }

    /** A tool showing a simulation of two coupled definitions (7 Hz), over a 600 MHz axis. */
    private static SimulatorTool toolWith(Simulation sim) throws Exception {
        // The tool is built on the FX thread, and its store is filled in one FX call.
        final SimulatorTool tool = onFx(SimulatorTool::new);
        FxThreads.runAndWait(() -> {
            OverlayLinesSettings store = tool.getStore();
            // A 600 MHz axis; the tests that change the frequency set it to 400 MHz afterwards.
            store.setSpectrum(SpectralAxis.createDefault(600.0));
            store.setSpinSystem(sim);
            store.setSelectedSpinSystem(0);
        });
        return tool;
    }

    /**
     * 3 protons at 1.2 ppm and 2 protons at 3.6 ppm, both width 1.0, coupled by 7 Hz. Many
     * assertions below rest on these numbers.
     */
    private static Simulation coupledPair() {
        Simulation sim = new Simulation();
        sim.insertDefinition(0, 0, 3, 1.2, 1.0);
        sim.insertDefinition(0, 1, 2, 3.6, 1.0);
        sim.addPair(0, 0, 1, 7.0);
        return sim;
    }

    @Test
    void openingShowsTheWelcomeDialogWhoseSampleLoads() throws Exception {
        final SimulatorTool tool = onFx(SimulatorTool::new);
        FxThreads.runAndWait(() -> tool.open(null));
        Button yes = null;
        // Polls the open dialog stages for the welcome Yes button, at most 600 × 100 ms, 60 s.
        for (int i = 0; i < 600 && yes == null; i++) {
            Thread.sleep(100);
            yes = onFx(() -> DialogStage.getOpenStages().stream()
                .flatMap(s -> s.getScene().getRoot().lookupAll(".button").stream())
                .filter(n -> n instanceof Button && CommonMessages.welcomeDialogYesButton$.equals(((Button) n).getText()))
                .map(n -> (Button) n).findFirst().orElse(null));
        }
        assertTrue(yes != null, "welcome dialog offering the sample");
        final Button accept = yes;
        FxThreads.runAndWait(accept::fire);
        Simulation shown = null;
        // shown may be null, or still empty, early on; the loop waits until system 0 has
        // definitions.
        for (int i = 0; i < 600 && (shown == null || shown.getSpinDefCount(0) == 0); i++) {
            Thread.sleep(100);
            shown = onFx(() -> tool.getStore().getSpinSystem());
        }
        assertTrue(onFx(() -> tool.getWindow().isShowing()));
        // The sample is expected to hold two definitions coupled by 7 Hz.
        assertEquals(2, shown.getSpinDefCount(0));
        assertEquals(7.0, shown.getCouplingHz(0, 1, 0), 0.0);
    }

    /** Runs the job on the tool's shown window; what would reach the error dialog is kept. */
    private static java.util.List<Throwable> errorsOf(SimulatorTool tool, Runnable job) throws Exception {
        // Exceptions uncaught on the FX thread are collected. The window is shown and CSS applied
        // so the views build their skins, and errors from them surface. After the job, the queue
        // is drained, the window hidden and the handler set back to null for later tests.
        final java.util.List<Throwable> errors = new java.util.concurrent.CopyOnWriteArrayList<>();
        FxThreads.runAndWait(() -> {
            Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> errors.add(e));
            tool.getWindow().show();
            tool.getWindow().getScene().getRoot().applyCss(); // the views' skins, as on screen
        });
        job.run();
        drain(tool);
        FxThreads.runAndWait(() -> tool.getWindow().hide());
        FxThreads.runAndWait(() -> Thread.currentThread().setUncaughtExceptionHandler(null));
        return errors;
    }

    @Test
    void newReplacesASelectedDefinitionWithOneEmptySystemAndCloseClosesIt() throws Exception {
        final SimulatorTool tool = toolWith(coupledPair());
        assertEquals(Collections.emptyList(), errorsOf(tool, () -> FxThreads.runAndWait(() -> {
            // Definition 1 stays selected while New runs; New must still produce one empty system
            // without errors.
            tool.getStore().setSelectedSpinDefs(Collections.singleton(1));
            tool.getSimulatorActions().newAction.fire();
        })));
        Simulation shown = onFx(() -> tool.getStore().getSpinSystem());
        assertEquals(1, shown.getSpinSystemCount());
        assertEquals(0, shown.getSpinDefCount(0));
        assertEquals(Collections.emptyList(), errorsOf(tool, () -> FxThreads.runAndWait(() -> tool.getSimulatorActions().closeAction.fire())));
        // After Close the store holds no simulation.
        assertNull(onFx(() -> tool.getStore().getSpinSystem()));
    }

    @Test
    void aNewSimulationCanBeSavedUnderAName() throws Exception {
        final SimulatorTool tool = toolWith(coupledPair());
        FxThreads.runAndWait(() -> tool.getSimulatorActions().newAction.fire());
        drain(tool);
        // New leaves the simulation untitled, and Save As must be enabled for it.
        assertTrue(onFx(() -> tool.getStore().isUntitled()));
        assertFalse(onFx(tool.getSimulatorActions().saveAsAction::isDisabled)); // File > Save As gives it a name
    }

    @Test
    void openingAnXssFileShowsItsSimulation(@TempDir Path dir) throws Exception {
        final Path file = dir.resolve("written.xss");
        assertTrue(new SimulationReader().writeFile(coupledPair(), file));
        final SimulatorTool tool = toolWith(new Simulation());
        // The file is opened through the same task a document request uses.
        tool.execute(new SampleSimulation(tool, new SimulationRequest(file)));
        drain(tool);
        Simulation shown = onFx(() -> tool.getStore().getSpinSystem());
        assertEquals(2, shown.getSpinDefCount(0));
        assertEquals(3.6, shown.getCenterPpm(0, 1), 0.0);
        // The store must remember the opened file's path.
        assertEquals(file, onFx(() -> tool.getStore().getFile().getPath()));
    }

    @Test
    void openingAFileOfMoreSpinsThanCanBeSimulatedTellsTheLimit(@TempDir Path dir) throws Exception {
        final Path file = dir.resolve("twelve.xss");
        final Simulation twelve = new Simulation();
        // 6 + 6 = 12 spins; the test relies on that exceeding Simulation.MAX_SPINS.
        twelve.insertDefinition(0, 0, 6, 1.0, 1.0);
        twelve.insertDefinition(0, 1, 6, 3.0, 1.0);
        assertTrue(new SimulationReader().writeFile(twelve, file));
        final Simulation before = new Simulation();
        final SimulatorTool tool = toolWith(before);
        tool.execute(new SampleSimulation(tool, new SimulationRequest(file)));
        // The expected text is formatted the same way from the file name and the limit.
        final String limit = CommonMessages.printf(CommonMessages.openDocumentTooManySpinsText$, "twelve.xss", Simulation.MAX_SPINS);
        Button ok = null;
        for (int i = 0; i < 300 && ok == null; i++) {
            Thread.sleep(100);
            // A dialog matches when all its Text nodes, joined and with runs of white space
            // collapsed to one space, contain the limit text; its first button is taken.
            ok = onFx(() -> DialogStage.getOpenStages().stream()
                .filter(s -> s.getScene().getRoot().lookupAll("*").stream().filter(n -> n instanceof javafx.scene.text.Text)
                    .map(n -> ((javafx.scene.text.Text) n).getText()).collect(java.util.stream.Collectors.joining()).replaceAll("\\s+", " ").contains(limit))
                .flatMap(s -> s.getScene().getRoot().lookupAll(".button").stream()).map(n -> (Button) n).findFirst().orElse(null));
        }
        assertTrue(ok != null, "the limit is told");
        FxThreads.runAndWait(ok::fire);
        drain(tool);
        // An identity check: the same Simulation instance must still be shown, not a replacement.
        assertTrue(before == onFx(() -> tool.getStore().getSpinSystem()), "the shown simulation is kept");
    }

    @Test
    void anOpenedFileIsOfferedAgainUnderOpenRecent(@TempDir Path dir) throws Exception {
        final Path file = dir.resolve("recent.xss");
        assertTrue(new SimulationReader().writeFile(coupledPair(), file));
        final SimulatorTool tool = toolWith(new Simulation());
        tool.execute(new SampleSimulation(tool, new SimulationRequest(file)));
        drain(tool);
        FxThreads.runAndWait(() -> tool.getSimulatorActions().newAction.fire());
        drain(tool);
        // After New, system 0 is empty, so the two definitions seen below can only come from the
        // recent file.
        assertEquals(0, onFx(() -> tool.getStore().getSpinSystem().getSpinDefCount(0)));
        final AtomicReference<javafx.scene.control.MenuItem> recent = new AtomicReference<>();
        // Searches the menu bar for a RecentFilesMenu and, in it, an item named recent.xss,
        // polling up to 10 s while the list is updated.
        for (int i = 0; i < 100 && recent.get() == null; i++) { // File > Open Recent > the file
            Thread.sleep(100);
            FxThreads.runAndWait(() -> {
                for (Node bar : tool.getWindow().getScene().getRoot().lookupAll(".menu-bar"))
                    for (javafx.scene.control.Menu menu : ((javafx.scene.control.MenuBar) bar).getMenus())
                        for (javafx.scene.control.MenuItem item : menu.getItems())
                            if (item instanceof bratenia.ccma.ui.widgets.RecentFilesMenu)
                                ((javafx.scene.control.Menu) item).getItems().stream()
                                    .filter(r -> "recent.xss".equals(r.getText())).findFirst().ifPresent(recent::set);
            });
        }
        FxThreads.runAndWait(() -> recent.get().fire());
        drain(tool);
        // The reopened simulation arrives after the drain, so it is polled for up to 10 s.
        for (int i = 0; i < 100 && onFx(() -> tool.getStore().getSpinSystem().getSpinDefCount(0)) == 0; i++)
            Thread.sleep(100);
        assertEquals(2, onFx(() -> tool.getStore().getSpinSystem().getSpinDefCount(0)));
    }

    @Test
    void uncouplingAJCouplingTurnsItIntoSplits() throws Exception {
        final Simulation sim = coupledPair();
        final SimulatorTool tool = toolWith(sim);
        FxThreads.runAndWait(() -> {
            // Uncoupling definition 0's 7 Hz coupling to definition 1 must remove the partner and
            // leave one 7 Hz split instead.
            tool.getStore().setSelectedSpinDefs(Collections.singleton(0));
            tool.getStore().setSelectedCouplings(Collections.singleton(new IndexPair(0, 1)));
            tool.getSimulatorActions().uncoupleJModifierAction.fire();
        });
        drain(tool);
        assertArrayEquals(new int[0], onFx(() -> sim.getCouplingPartners(0, 0)));
        assertEquals(1, onFx(() -> sim.getSplitCount(0, 0)));
        assertEquals(7.0, onFx(() -> sim.getSplitHz(0, 0, 0)), 1e-9);
    }

    /** A node of a style class in the dialog the tool opened, once it shows. */
    private static <T extends Node> T inDialog(SimulatorTool tool, String styleClass, int index) throws Exception {
        for (int i = 0; i < 200; i++) {
            // Polls up to 200 × 100 ms for showing stages owned by the tool's window. It returns
            // the index-th node of the style class and throws AssertionError if none arrives. The
            // cast to T is unchecked.
            final java.util.List<Node> found = onFx(() -> javafx.stage.Window.getWindows().stream()
                .filter(w -> w.isShowing() && w instanceof javafx.stage.Stage && ((javafx.stage.Stage) w).getOwner() == tool.getWindow())
                .flatMap(st -> st.getScene().getRoot().lookupAll(styleClass).stream()).collect(java.util.stream.Collectors.toList()));
            if (found.size() > index)
                return (T) found.get(index);
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog with " + styleClass);
    }

    /** Selects the definition; the store applies a selection on a later turn of the FX thread. */
    private static void select(SimulatorTool tool, int definition) {
        FxThreads.runAndWait(() -> tool.getStore().setSelectedSpinDefs(Collections.singleton(definition)));
        // The second, empty round trip lets the later turn on which the store applies the
        // selection run first.
        FxThreads.runAndWait(() -> { });
    }

    private static void pressOk(SimulatorTool tool) throws Exception {
        // The first button only locates the dialog's scene. The OK button is then picked by its
        // text and must be enabled before it is fired.
        final Button ok = inDialog(tool, ".button", 0);
        Button found = null;
        for (Node n : onFx(() -> ok.getScene().getRoot().lookupAll(".button")))
            if ("OK".equals(((Button) n).getText()))
                found = (Button) n;
        final Button press = found;
        assertFalse(onFx(press::isDisabled));
        FxThreads.runAndWait(press::fire);
    }

    @Test
    void addingAJModifierInItsDialogSplitsTheDefinition() throws Exception {
        final Simulation sim = coupledPair();
        final SimulatorTool tool = toolWith(sim);
        select(tool, 0);
        FxThreads.runAndWait(() -> tool.getSimulatorActions().addJModifierAction.fire());
        // The first radio button is taken as the uncoupled option, and the first text field takes
        // the value in Hz.
        final RadioButton uncoupled = inDialog(tool, ".radio-button", 0);
        final TextField value = inDialog(tool, ".text-field", 0);
        FxThreads.runAndWait(() -> {
            uncoupled.fire();
            value.setText("5.5");
        });
        pressOk(tool);
        drain(tool);
        assertEquals(1, onFx(() -> sim.getSplitCount(0, 0)));
        assertEquals(5.5, onFx(() -> sim.getSplitHz(0, 0, 0)), 1e-9);
    }

    @Test
    void editingAJModifierInItsDialogChangesItsValue() throws Exception {
        final Simulation sim = coupledPair();
        // The split starts at 4.0 Hz; the dialog sets it to 6.5, undo brings back 4.0 and redo
        // brings back 6.5.
        sim.addSplit(0, 0, -1, 1, 4.0);
        final SimulatorTool tool = toolWith(sim);
        select(tool, 0);
        FxThreads.runAndWait(() -> tool.getStore().setSelectedSplits(new java.util.TreeSet<>(Collections.singleton(0))));
        FxThreads.runAndWait(() -> tool.getSimulatorActions().editJModifierAction.fire());
        final TextField value = inDialog(tool, ".text-field", 0);
        FxThreads.runAndWait(() -> value.setText("6.5"));
        pressOk(tool);
        drain(tool);
        assertEquals(6.5, onFx(() -> sim.getSplitHz(0, 0, 0)), 1e-9);
        assertUndoRedoOffered(tool, true, false);
        stepBy(tool, tool.getSimulatorActions().undoAction, true);
        assertEquals(4.0, onFx(() -> sim.getSplitHz(0, 0, 0)), 1e-9);
        stepBy(tool, tool.getSimulatorActions().redoAction, false);
        assertEquals(6.5, onFx(() -> sim.getSplitHz(0, 0, 0)), 1e-9);
    }

    /** Whether Undo and Redo are offered, once the queued edits have run. */
    private static void assertUndoRedoOffered(SimulatorTool tool, boolean undo, boolean redo) throws Exception {
        // Drains first, because the edits are queued and the actions' enabled states follow them.
        drain(tool);
        assertEquals(undo, !onFx(tool.getSimulatorActions().undoAction::isDisabled), "Undo offered");
        assertEquals(redo, !onFx(tool.getSimulatorActions().redoAction::isDisabled), "Redo offered");
    }

    /** Fires Undo or Redo as its button does (only while it is offered); the other is offered then. */
    private static void stepBy(SimulatorTool tool, bratenia.ccma.action.MenuAction action, boolean undoing) throws Exception {
        // Precondition: the action must be enabled. After an undo, redo must be offered, and after
        // a redo, undo must be.
        assertFalse(onFx(action::isDisabled));
        FxThreads.runAndWait(action::fire);
        drain(tool);
        assertFalse(onFx((undoing ? tool.getSimulatorActions().redoAction : tool.getSimulatorActions().undoAction)::isDisabled));
    }

    @Test
    void groupingTwoEqualSplitsMakesOneOfTwiceTheFactor() throws Exception {
        final Simulation sim = coupledPair();
        sim.addSplit(0, 0, -1, 1, 4.0);
        sim.addSplit(0, 0, -1, 1, 4.0);
        final SimulatorTool tool = toolWith(sim);
        select(tool, 0);
        // Two equal 4.0 Hz splits of factor 1 are grouped into one of factor 2; undo brings back
        // both.
        FxThreads.runAndWait(() -> tool.getStore().setSelectedSplits(new java.util.TreeSet<>(java.util.Arrays.asList(0, 1))));
        FxThreads.runAndWait(() -> tool.getSimulatorActions().groupJModifierAction.fire());
        drain(tool);
        assertEquals(1, onFx(() -> sim.getSplitCount(0, 0)));
        assertEquals(2, onFx(() -> sim.getSplitFactor(0, 0, 0)));
        FxThreads.runAndWait(() -> tool.getSimulatorActions().undoAction.fire());
        drain(tool);
        assertEquals(2, onFx(() -> sim.getSplitCount(0, 0)));
    }

    @Test
    void removingAJModifierDropsTheSplitAndUndoBringsItBack() throws Exception {
        final Simulation sim = coupledPair();
        sim.addSplit(0, 0, -1, 1, 4.0);
        final SimulatorTool tool = toolWith(sim);
        select(tool, 0);
        FxThreads.runAndWait(() -> tool.getStore().setSelectedCouplings(null)); // as the J list selects: not the coupling
        // With only the definition selected, removal is disabled; it must be enabled once split 0
        // is selected.
        assertTrue(onFx(tool.getSimulatorActions().removeJModifierAction::isDisabled));
        FxThreads.runAndWait(() -> tool.getStore().setSelectedSplits(new java.util.TreeSet<>(Collections.singleton(0)))); // the split
        assertFalse(onFx(tool.getSimulatorActions().removeJModifierAction::isDisabled));
        FxThreads.runAndWait(() -> tool.getSimulatorActions().removeJModifierAction.fire());
        drain(tool);
        assertEquals(0, onFx(() -> sim.getSplitCount(0, 0)));
        stepBy(tool, tool.getSimulatorActions().undoAction, true);
        assertEquals(4.0, onFx(() -> sim.getSplitHz(0, 0, 0)), 1e-9);
    }

    @Test
    void removingASpinDefinitionDropsItAndItsCoupling() throws Exception {
        final Simulation sim = coupledPair();
        final SimulatorTool tool = toolWith(sim);
        select(tool, 1);
        FxThreads.runAndWait(() -> tool.getSimulatorActions().removeSpinDefinitionAction.fire());
        drain(tool);
        // Removing definition 1 leaves one definition, and its 7 Hz coupling goes with it, so
        // definition 0 has no partners.
        assertEquals(1, onFx(() -> sim.getSpinDefCount(0)));
        assertArrayEquals(new int[0], onFx(() -> sim.getCouplingPartners(0, 0)));
    }

    @Test
    void aRemovedSpinDefinitionIsUndoneRedoneAndUndoneAndTheEditBeforeItStillUndoes() throws Exception {
        final SimulatorTool tool = toolWith(coupledPair());
        // An earlier edit setting the 0–1 coupling to 9.5 Hz is pushed first, so the history holds
        // two edits. Undo, redo and undo of the removal bring back 9.5; one more undo returns to
        // 7.0.
        FxThreads.runAndWait(() -> tool.getUndoStack().push(
            new bratenia.ccma.jcoupling.uncouple.EditModifierValueCommand(tool, 0, 0, new IndexPair(0, 1), 9.5, true)));
        select(tool, 1);
        FxThreads.runAndWait(() -> tool.getSimulatorActions().removeSpinDefinitionAction.fire());
        final Supplier<Integer> definitions = () -> tool.getStore().getSpinSystem().getSpinDefCount(0);
        assertUndoRedoOffered(tool, true, false);
        assertEquals(1, onFx(definitions));
        stepBy(tool, tool.getSimulatorActions().undoAction, true);
        assertEquals(2, onFx(definitions));
        stepBy(tool, tool.getSimulatorActions().redoAction, false);
        assertEquals(1, onFx(definitions));
        stepBy(tool, tool.getSimulatorActions().undoAction, true);
        assertEquals(9.5, onFx(() -> tool.getStore().getSpinSystem().getCouplingHz(0, 0, 1)), 1e-9);
        stepBy(tool, tool.getSimulatorActions().undoAction, true);
        assertEquals(7.0, onFx(() -> tool.getStore().getSpinSystem().getCouplingHz(0, 0, 1)), 1e-9);
        // Closing the simulation must leave neither undo nor redo offered.
        tool.execute(new bratenia.ccma.simulator.commands.general.file.CloseSimulationCommand(tool, false));
        assertUndoRedoOffered(tool, false, false);
    }

    @Test
    void reassigningASpinDefinitionMovesItToANewSpinSystem() throws Exception {
        final Simulation sim = coupledPair();
        // A third definition at 5.0 ppm with 1 proton. It is moved into a new system 1, which
        // becomes the selected system, while system 0 keeps two definitions.
        sim.insertDefinition(0, 2, 1, 5.0, 1.0);
        final SimulatorTool tool = toolWith(sim);
        select(tool, 2);
        FxThreads.runAndWait(() -> tool.getSimulatorActions().reassignSpinDefAction.fire());
        pressOk(tool); // one spin system: the dialog offers a new one
        drain(tool);
        assertEquals(2, onFx(sim::getSpinSystemCount));
        assertEquals(2, onFx(() -> sim.getSpinDefCount(0)));
        assertEquals(5.0, onFx(() -> sim.getCenterPpm(1, 0)), 0.0);
        assertEquals(1, onFx(() -> tool.getStore().getSelectedSpinSystem()));
    }

    @Test
    void aReassignmentIsUndoneAndRedoneThoughTheUndoClearedTheSelection() throws Exception {
        final Simulation sim = coupledPair();
        sim.insertDefinition(0, 2, 1, 5.0, 1.0);
        final SimulatorTool tool = toolWith(sim);
        select(tool, 2);
        FxThreads.runAndWait(() -> tool.getSimulatorActions().reassignSpinDefAction.fire());
        pressOk(tool);
        drain(tool);
        stepBy(tool, tool.getSimulatorActions().undoAction, true);
        assertEquals(1, onFx(() -> tool.getStore().getSpinSystem().getSpinSystemCount()));
        // The undo clears the selected definitions, and redo must still restore system 1 with its
        // definition at 5.0 ppm.
        assertTrue(onFx(() -> tool.getStore().getSelectedSpinDefs().isEmpty()));
        stepBy(tool, tool.getSimulatorActions().redoAction, false);
        assertEquals(2, onFx(() -> tool.getStore().getSpinSystem().getSpinSystemCount()));
        assertEquals(5.0, onFx(() -> tool.getStore().getSpinSystem().getCenterPpm(1, 0)), 0.0);
    }

    /** The nodes of a class under a node, depth first. */
    private static <T> java.util.List<T> nodesOf(Node root, Class<T> type) {
        // Collects matches depth first with the root first; a SplitPane is searched through its
        // items rather than its children.
        final java.util.List<T> found = new java.util.ArrayList<>();
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof javafx.scene.Parent) // a split pane holds its items as children only once shown
            for (Node child : root instanceof javafx.scene.control.SplitPane ? ((javafx.scene.control.SplitPane) root).getItems()
                    : ((javafx.scene.Parent) root).getChildrenUnmodifiable())
                found.addAll(nodesOf(child, type));
        return found;
    }

    @Test
    void editingASpinDefinitionInItsPaneChangesProtonsAndCentre() throws Exception {
        final Simulation sim = coupledPair();
        final SimulatorTool tool = toolWith(sim);
        select(tool, 1);
        FxThreads.runAndWait(() -> tool.getSideBarContainer().selectSideBarItem(bratenia.ccma.j.spinui.SpinDefPane2.PANE_ITEM));
        // Fields are taken from the first SpinDefPane2 in the side bar, in tree order.
        final java.util.List<bratenia.ccma.ui.field.NumberField> fields = onFx(() -> nodesOf(
            nodesOf(tool.getSideBarContainer(), bratenia.ccma.j.spinui.SpinDefPane2.class).get(0), bratenia.ccma.ui.field.NumberField.class));
        FxThreads.runAndWait(() -> { // protons, centre, width; a field commits as Enter does
            fields.get(0).setText("3");
            fields.get(0).commit();
        });
        drain(tool);
        // Definition 1's protons go from 2 to 3; its centre then goes from 3.6 to 4.25.
        assertEquals(3, onFx(() -> sim.getProtons(0, 1)));
        FxThreads.runAndWait(() -> {
            fields.get(1).setText("4.25");
            fields.get(1).commit();
        });
        drain(tool);
        assertEquals(4.25, onFx(() -> sim.getCenterPpm(0, 1)), 1e-9);
    }

    @Test
    void aDefinitionClickedInTheListStaysSelectedForTheJModifiersAcrossAFrequencyChange() throws Exception {
        final SimulatorTool tool = toolWith(coupledPair());
        assertEquals(Collections.emptyList(), errorsOf(tool, () -> {
            // The SpinSystemList is found in the scene; selecting row 0 and then changing the
            // frequency must keep definition 0 selected and the J-modifier action enabled.
            final javafx.scene.control.ListView<?> list = onFx(() -> nodesOf(tool.getWindow().getScene().getRoot(),
                bratenia.ccma.j.spinsystem.SpinSystemList.class).get(0));
            FxThreads.runAndWait(() -> list.getSelectionModel().clearAndSelect(0)); // what a click on the first row does
            tool.execute(new EditFrequencyCommand(tool, 400.0)); // tells the views that the simulation changed
        }));
        assertEquals(Collections.singleton(0), onFx(() -> tool.getStore().getSelectedSpinDefs()));
        assertFalse(onFx(tool.getSimulatorActions().addJModifierAction::isDisabled));
    }

    @Test
    void aClickInAddingModeAddsASpinDefinitionThere() throws Exception {
        final Simulation sim = coupledPair();
        final SimulatorTool tool = toolWith(sim);
        final Node pane = tool.getSimulatorPane();
        // The click is fired straight at the pane's centre, in scene coordinates, with one click
        // and marked still since press, as a click without a drag.
        assertEquals(Collections.emptyList(), errorsOf(tool, () -> FxThreads.runAndWait(() -> {
            tool.getStore().setAddingMode(true);
            final javafx.geometry.Point2D at = pane.localToScene(pane.getLayoutBounds().getCenterX(), pane.getLayoutBounds().getCenterY());
            pane.fireEvent(new javafx.scene.input.MouseEvent(javafx.scene.input.MouseEvent.MOUSE_CLICKED, at.getX(), at.getY(), 0, 0,
                javafx.scene.input.MouseButton.PRIMARY, 1, false, false, false, false, false, false, false, false, false, true, null));
        })));
        // The click adds a third definition, whose centre must lie within the visible ppm range.
        assertEquals(3, onFx(() -> sim.getSpinDefCount(0)));
        final bratenia.utils.range.Range view = onFx(() -> tool.getStore().getVisibleRange(bratenia.ccma.core.units.Unit.PPM));
        assertTrue(view.contains(onFx(() -> sim.getCenterPpm(0, 2))));
        FxThreads.runAndWait(() -> tool.getStore().setAddingMode(false));
        // When adding mode ends, the new definition 2 must be the selected one.
        assertEquals(Collections.singleton(2), onFx(() -> tool.getStore().getSelectedSpinDefs())); // the new one, for its J-modifiers
        assertFalse(onFx(tool.getSimulatorActions().addJModifierAction::isDisabled));
    }

    @Test
    void addSpinSystemSelectsTheNewSystemWhichThePlotLaysOut(@TempDir Path dir) throws Exception {
        final Path file = dir.resolve("two.xss");
        final Simulation two = coupledPair();
        // The file holds two systems; adding one more must make three and select index 2.
        two.addSpinSystem(-1);
        two.insertDefinition(1, 0, 3, 2.15, 1.0);
        assertTrue(new SimulationReader().writeFile(two, file));
        final SimulatorTool tool = toolWith(new Simulation());
        tool.execute(new SampleSimulation(tool, new SimulationRequest(file)));
        drain(tool);
        final List<Throwable> thrown = new CopyOnWriteArrayList<>();
        // The action is queued from inside a task, and the layout forced right after it runs
        // before the events it queued. Throwables from the layout are kept in thrown and asserted
        // empty separately.
        assertEquals(Collections.emptyList(), errorsOf(tool, () -> tool.execute(() -> {
            tool.execute(new AddSpinSystemAction(tool)); // as the menu does; runs within this task
            try {
                tool.getWindow().getScene().getRoot().layout(); // a pulse's layout before the events it queued
            } catch (Throwable t) {
                thrown.add(t);
            }
        })));
        assertEquals(Collections.emptyList(), thrown);
        assertEquals(3, onFx(() -> tool.getStore().getSpinSystem().getSpinSystemCount()));
        assertEquals(2, onFx(() -> tool.getStore().getSelectedSpinSystem()));
    }

    @Test
    void anImportedSpectrumCanTakeTheSubtractionLineExport(@TempDir Path dir) throws Exception {
        final Path file = dir.resolve("ab.xss");
        assertTrue(new SimulationReader().writeFile(coupledPair(), file));
        final SimulatorTool tool = toolWith(new Simulation());
        tool.execute(new SampleSimulation(tool, new SimulationRequest(file)));
        // The overlay path is relative and resolves against the working directory.
        tool.execute(new bratenia.ccma.overlay.AddOverlayTask(tool, Path.of("resources/welcome/overlay.cnx")));
        drain(tool);
        assertFalse(onFx(tool.getSimulatorActions().exportSubtractionLineAction::isDisabled));
    }

    /** Waits until the condition, read on the FX thread, holds, at most 20 s. */
    private static boolean await(Supplier<Boolean> condition) throws Exception {
        // Polls up to 200 × 100 ms and returns one final reading, so the caller asserts the actual
        // outcome.
        for (int i = 0; i < 200 && !onFx(condition); i++)
            Thread.sleep(100);
        return onFx(condition);
    }

    /** Whether the difference line is drawn from the overlay, in the colour of its legend line, "Difference". */
    private static Supplier<Boolean> differenceDrawnIn(SimulatorTool tool) {
        // True when any line is a SubLineDiff whose subtractee is an OverlayLine, whose colour is
        // the legend's for SUBLINE_KEY and whose extrema are not empty.
        return () -> tool.getSimulatorPane().getLines().stream()
            .anyMatch(line -> line instanceof bratenia.ccma.app.sublinecache.SubLineDiff
                && ((bratenia.ccma.app.sublinecache.SubLineDiff) line).getSubtractee() instanceof bratenia.ccma.overlay.OverlayLine
                && ((bratenia.ccma.app.sublinecache.SubLineDiff) line).getColor().equals(
                    tool.getStore().getLegend().getColor(bratenia.ccma.app.sublinecache.ObservableDocument.SUBLINE_KEY))
                && !((bratenia.ccma.app.sublinecache.SubLineDiff) line).getExtrema(bratenia.utils.range.Range.ALL).isEmpty()); // a curve, not the flat line of an empty one
    }

    @Test
    void anImportedSpectrumGetsItsDifferenceLineDrawnFromItAndTheSimulationLine(@TempDir Path dir) throws Exception {
        final Path file = dir.resolve("ab.xss");
        assertTrue(new SimulationReader().writeFile(coupledPair(), file));
        final SimulatorTool tool = toolWith(new Simulation());
        tool.execute(new SampleSimulation(tool, new SimulationRequest(file)));
        drain(tool);
        // Waiting for the file makes the import follow the open rather than race it.
        assertTrue(await(() -> tool.getStore().getFile() != null)); // the file is shown (on the FX thread, after its task) before the import
        tool.execute(new bratenia.ccma.overlay.AddOverlayTask(tool, Path.of("resources/welcome/overlay.cnx")));
        drain(tool);
        // The failure message supplier runs only on failure; it lists the subtractee, the
        // subtractor and the pane's lines.
        assertTrue(await(differenceDrawnIn(tool)),
            () -> onFx(() -> tool.getStore().getSubtractee() + " - " + tool.getStore().getSubtractor() + " in " + tool.getSimulatorPane().getLines()));
    }

    @Test
    void theNewSimulationTheModuleStartsWithGetsTheDifferenceLineOfAnImportedSpectrum() throws Exception { // no definitions: the overlay itself
        final SimulatorTool tool = onFx(SimulatorTool::new);
        // The default simulation has no definitions, so the difference is taken against the
        // overlay alone.
        tool.execute(SampleSimulation.createDefault(tool)); // as the module starts: a new simulation, no file
        drain(tool);
        assertTrue(await(() -> tool.getStore().getSpinSystem() != null && tool.getStore().getSpectrum() != null));
        tool.execute(new bratenia.ccma.overlay.AddOverlayTask(tool, Path.of("resources/welcome/overlay.cnx")));
        drain(tool);
        assertTrue(await(differenceDrawnIn(tool)));
    }

    @Test
    void anOverlaidSpectrumGivesTheSimulationItsMagnetFrequency() throws Exception {
        final SimulatorTool tool = toolWith(coupledPair());
        tool.execute(new EditFrequencyCommand(tool, 400.0));
        tool.execute(new bratenia.ccma.overlay.AddOverlayTask(tool, Path.of("resources/welcome/overlay.cnx")));
        drain(tool);
        // The first overlay's spectrum frequency must differ from 400 so that the change is
        // visible. The magnet frequency and the spectral axis must then both take that frequency.
        final double overlaid = onFx(() -> tool.getStore().getOverlays().getSpectrum(tool.getStore().getOverlays().getOverlays().first()).getFrequency());
        assertTrue(overlaid != 400.0);
        assertTrue(await(() -> tool.getStore().getMagnetFreq() == overlaid && tool.getStore().getSpectralAxis().getFrequency() == overlaid));
    }

    /** A shown Simulator window with a coupled pair opened from the file, written for it. */
    private static SimulatorTool shownFromFile(Path file) throws Exception {
        // Writes the coupled pair to the file, shows the window and opens the file, draining
        // before it returns.
        assertTrue(new SimulationReader().writeFile(coupledPair(), file));
        final SimulatorTool tool = toolWith(new Simulation());
        FxThreads.runAndWait(() -> tool.getWindow().show());
        tool.execute(new SampleSimulation(tool, new SimulationRequest(file)));
        drain(tool);
        return tool;
    }

    /** Answers No to the question Close asks: save the changes? */
    private static void answerNo(SimulatorTool tool) throws Exception {
        // Finds the dialog by its first button, then presses the one labelled NO_BUTTON_NAME and
        // drains.
        final Button asked = inDialog(tool, ".button", 0);
        Button no = null;
        for (Node n : onFx(() -> asked.getScene().getRoot().lookupAll(".button")))
            if (bratenia.ccma.dialog.MessageDialog.NO_BUTTON_NAME.equals(((Button) n).getText()))
                no = (Button) n;
        final Button dontSave = no;
        FxThreads.runAndWait(dontSave::fire);
        drain(tool);
    }

    @Test
    void newAsksToSaveAModifiedSimulationAndKeepsTheLegend(@TempDir Path dir) throws Exception {
        final SimulatorTool tool = shownFromFile(dir.resolve("shown.xss"));
        final Node legend = onFx(() -> nodesOf(tool.getWindow().getScene().getRoot(), bratenia.ccma.legend.ui.Legend.class).get(0));
        assertTrue(await(legend::isVisible));
        FxThreads.runAndWait(() -> {
            // The dirty flag is set directly so that New asks about saving. Answering No must give
            // an empty simulation with no file, and the legend must stay visible.
            tool.getStore().setDirty(true);
            tool.getSimulatorActions().newAction.fire();
        });
        answerNo(tool);
        assertTrue(await(() -> tool.getStore().getSpinSystem().getSpinDefCount(0) == 0 && tool.getStore().getFile() == null));
        drain(tool);
        FxThreads.runAndWait(() -> { }); // the document's listeners hear of it on a later turn
        assertTrue(onFx(legend::isVisible));
        FxThreads.runAndWait(() -> tool.getWindow().hide());
    }

    @Test
    void anOpenedSimulationIsShownAtThePreferencesInitialZoomAndWithoutItAtTheFullAxis(@TempDir Path dir) throws Exception {
        final Path file = dir.resolve("zoomed.xss");
        final SimulatorTool tool = shownFromFile(file);
        final bratenia.ccma.zoom.ZoomController zoom = tool.getSpectrumView().getZoomController();
        // The zoom coordinates are a Double[] of two ends in either order, formatted low to high
        // to two decimals. For example, 9.0 and 1.5 give "1.50-9.00"; any other value is shown
        // with String.valueOf.
        final Supplier<String> shown = () -> { // the ppm range in view, low to high
            final Object at = zoom.getZoomCoordinates();
            return at instanceof Double[] ? String.format("%.2f-%.2f", Math.min(((Double[]) at)[0], ((Double[]) at)[1]),
                Math.max(((Double[]) at)[0], ((Double[]) at)[1])) : String.valueOf(at);
        };
        try {
            FxThreads.runAndWait(() -> { // as Preferences › Spin Simulator saves 1.5–9 ppm
                bratenia.ccma.application.preferences.Preferences.setDouble("simulator.initial.zoom.left", 1.5);
                bratenia.ccma.application.preferences.Preferences.setDouble("simulator.initial.zoom.right", 9.0);
                bratenia.ccma.application.preferences.Preferences.setBoolean("simulator.initial.zoom.enabled", true);
            });
            for (int open = 0; open < 2; open++) { // also when it is shown at the range already
                tool.execute(new SampleSimulation(tool, new SimulationRequest(file)));
                drain(tool);
                // Each open must settle at 1.5–9 ppm once any zoom animation ends.
                assertTrue(await(() -> !zoom.isAnimating() && "1.50-9.00".equals(shown.get())), () -> onFx(shown));
            }
            FxThreads.runAndWait(() -> bratenia.ccma.application.preferences.Preferences.setBoolean("simulator.initial.zoom.enabled", false));
            tool.execute(new SampleSimulation(tool, new SimulationRequest(file)));
            // With the preference off, a new open must end at the full axis.
            assertTrue(await(() -> !zoom.isAnimating() && zoom.isFullView()), () -> onFx(shown));
        } finally {
            // The preference is switched off even on failure, so later opens use the full axis.
            FxThreads.runAndWait(() -> {
                bratenia.ccma.application.preferences.Preferences.setBoolean("simulator.initial.zoom.enabled", false);
                tool.getWindow().hide();
            });
        }
    }

    @Test
    void newAfterCloseShowsTheLegendAgain(@TempDir Path dir) throws Exception {
        final SimulatorTool tool = shownFromFile(dir.resolve("closed.xss"));
        final Node legend = onFx(() -> nodesOf(tool.getWindow().getScene().getRoot(), bratenia.ccma.legend.ui.Legend.class).get(0));
        assertTrue(await(legend::isVisible));
        FxThreads.runAndWait(() -> tool.getSimulatorActions().closeAction.fire());
        drain(tool);
        // After Close the legend hides; New must show it again. shown is read before the window is
        // hidden and asserted after.
        assertTrue(await(() -> tool.getStore().getSpinSystem() == null && !legend.isVisible()));
        FxThreads.runAndWait(() -> tool.getSimulatorActions().newAction.fire());
        drain(tool);
        final boolean shown = await(() -> tool.getStore().getSpinSystem() != null && legend.isVisible());
        FxThreads.runAndWait(() -> tool.getWindow().hide());
        assertTrue(shown);
    }

    @Test
    void theSimulationLineTakesItsLegendColourAndHidesWithItsLegendCheckBox() throws Exception {
        final SimulatorTool tool = toolWith(coupledPair());
        final bratenia.ccma.legend.LegendModel legend = tool.getStore().getLegend();
        final Object line = OverlayLinesSettings.LineId.SIM_LINE_ID;
        // Every CursorSupport line must match the legend's colour and visibility for the
        // simulation line; with no such line, the result is false.
        final Supplier<Boolean> drawnAsItsEntry = () -> tool.getSimulatorPane().getLines().stream() // the graph's spectrum layer draws it too
            .filter(l -> l instanceof bratenia.ccma.chart.pathoverlay.CursorSupport)
            .map(l -> ((bratenia.ccma.chart.pathoverlay.CursorSupport) l).getColor().equals(legend.getColor(line)) && l.isVisible() == legend.isVisible(line))
            .reduce(Boolean::logicalAnd).orElse(false);
        assertTrue(await(() -> legend.containsLine(line) && drawnAsItsEntry.get()));
        try {
            FxThreads.runAndWait(() -> legend.setVisible(line, false)); // as its check box does
            assertTrue(await(() -> !legend.isVisible(line) && drawnAsItsEntry.get()));
        } finally {
            FxThreads.runAndWait(() -> legend.setVisible(line, true));
        }
    }

    @Test
    void oneDragOfADefinitionIsUndoneByOneUndo() throws Exception {
        final Simulation sim = coupledPair();
        final SimulatorTool tool = toolWith(sim);
        select(tool, 0);
        // Three steps of one drag, each from x 100 to 120, with only the first flagged as first.
        // One undo must restore 1.2 ppm and leave nothing more to undo.
        for (int step = 0; step < 3; step++) { // the steps of one drag, as the definition's axis line gives them
            final boolean first = step == 0;
            FxThreads.runAndWait(() -> tool.execute(bratenia.ccma.j.b.a.undo.AdjustCentersAction.fromDrag(tool,
                new javafx.geometry.Point2D(100, 0), new javafx.geometry.Point2D(120, 0), first)));
            drain(tool);
        }
        assertTrue(onFx(() -> sim.getCenterPpm(0, 0)) != 1.2);
        FxThreads.runAndWait(() -> tool.getSimulatorActions().undoAction.fire());
        drain(tool);
        assertEquals(1.2, onFx(() -> sim.getCenterPpm(0, 0)), 1e-12);
        assertFalse(onFx(() -> tool.getUndoSupport().canUndo()));
    }

    @Test
    void aQuickDragOfTheDefinitionShownInItsPaneEndsAtTheMouseAndIsUndoneByOneUndo() throws Exception {
        final Simulation sim = coupledPair();
        final SimulatorTool tool = toolWith(sim);
        select(tool, 0);
        FxThreads.runAndWait(() -> tool.getSideBarContainer().selectSideBarItem(bratenia.ccma.j.spinui.SpinDefPane2.PANE_ITEM));
        // A 20-point span converted to ppm. Each of the three queued steps lowers the centre by
        // it, ending at 1.2 − 3·step.
        final double step = onFx(() -> tool.getModel().getSpectrum().convertDelta(bratenia.ccma.core.units.Unit.PTS, bratenia.ccma.core.units.Unit.PPM, 20.0));
        FxThreads.runAndWait(() -> { // the mouse moves on faster than the steps run
            for (int i = 0; i < 3; i++)
                tool.execute(bratenia.ccma.j.b.a.undo.AdjustCentersAction.fromDrag(tool,
                    new javafx.geometry.Point2D(100, 0), new javafx.geometry.Point2D(120, 0), i == 0));
        });
        drain(tool);
        // The sleep and second drain let any step the pane gives back be applied before the centre
        // is read.
        Thread.sleep(500);
        drain(tool); // and whatever the pane showing each step might give back
        assertEquals(1.2 - 3 * step, onFx(() -> sim.getCenterPpm(0, 0)), 1e-9);
        FxThreads.runAndWait(() -> tool.getSimulatorActions().undoAction.fire());
        drain(tool);
        assertEquals(1.2, onFx(() -> sim.getCenterPpm(0, 0)), 1e-12);
        assertFalse(onFx(() -> tool.getUndoSupport().canUndo()));
    }

    @Test
    void theSliceOfADraggedDefinitionAndTheOverviewFollowTheDrag() throws Exception {
        final SimulatorTool tool = toolWith(coupledPair());
        select(tool, 0);
        // The x of the first .spindef-slice line, or NaN when none is drawn.
        final Supplier<Double> slice = () -> tool.getSimulatorPane().lookupAll(".spindef-slice").stream() // the black line at the definition's centre
            .mapToDouble(line -> ((javafx.scene.shape.Line) line).getStartX()).findFirst().orElse(Double.NaN);
        try {
            final java.util.concurrent.atomic.AtomicInteger drawn = overviewDraws(tool);
            final double before = onFx(slice);
            FxThreads.runAndWait(() -> tool.execute(bratenia.ccma.j.b.a.undo.AdjustCentersAction.fromDrag(tool, // a drag's step
                new javafx.geometry.Point2D(100, 0), new javafx.geometry.Point2D(120, 0), true)));
            // The first wait below ends when the slice moves or the overview draws. The slice must
            // then have moved with zero overview draws, which means it moved before any overview
            // redraw.
            drain(tool);
            // the slice moves at once, not when the overview's capture lays the plot out again
            assertTrue(await(() -> slice.get() != before || drawn.get() > 0) && onFx(() -> drawn.get() == 0 && slice.get() != before), "the slice follows");
            assertTrue(await(() -> drawn.get() > 0), "the overview follows");
        } finally {
            FxThreads.runAndWait(() -> tool.getWindow().hide());
        }
    }

    @Test
    void theOverviewFollowsAnotherSelectedDefinition() throws Exception {
        final SimulatorTool tool = toolWith(coupledPair());
        select(tool, 0);
        try {
            final java.util.concurrent.atomic.AtomicInteger drawn = overviewDraws(tool);
            select(tool, 1); // the plot draws the other definition in the selection's colour
            assertTrue(await(() -> drawn.get() > 0), "the overview follows the selection");
        } finally {
            FxThreads.runAndWait(() -> tool.getWindow().hide());
        }
    }

    /** Shows the tool's window and counts its overview's draws from now on, once what was asked before has been drawn (2.5 s). */
    private static java.util.concurrent.atomic.AtomicInteger overviewDraws(final SimulatorTool tool) throws Exception {
        // The window is shown first, so the overview has something to draw.
        FxThreads.runAndWait(() -> tool.getWindow().show());
        return bratenia.ccma.profiler.ProfilerTestApp.overviewDraws(tool.getGraphOverview());
    }

    @Test
    void openingAFileAsksToSaveAnUntitledSimulationWithAnAddedDefinition(@TempDir Path dir) throws Exception {
        final Path file = dir.resolve("opened.xss");
        assertTrue(new SimulationReader().writeFile(coupledPair(), file));
        final SimulatorTool tool = onFx(SimulatorTool::new);
        FxThreads.runAndWait(() -> tool.getWindow().show());
        tool.execute(SampleSimulation.createDefault(tool));
        drain(tool);
        assertTrue(await(() -> tool.getStore().getSpinSystem() != null));
        // A definition added at 2.0 ppm makes the untitled simulation dirty, so opening a file
        // asks about saving first.
        tool.execute(new bratenia.ccma.j.b.a.undo.AddSpinDefinitionAction(tool, 2.0));
        drain(tool);
        assertTrue(await(() -> tool.getStore().isDirty()));
        tool.execute(new SampleSimulation(tool, new SimulationRequest(file)));
        answerNo(tool);
        // Compares with null while the store has no file yet, and otherwise with the opened file's
        // path.
        final boolean opened = await(() -> file.equals(tool.getStore().getFile() == null ? null : tool.getStore().getFile().getPath()));
        FxThreads.runAndWait(() -> tool.getWindow().hide());
        assertTrue(opened);
    }

    @Test
    @Tag("display") // real keys to the native chooser: runs alone on the display (pom.xml)
    void anUntitledSimulationOffersItsSubtractionLineUnderAnUntitledName() throws Exception {
        final SimulatorTool tool = onFx(SimulatorTool::new);
        tool.execute(SampleSimulation.createDefault(tool));
        tool.execute(new bratenia.ccma.overlay.AddOverlayTask(tool, Path.of("resources/welcome/overlay.cnx")));
        drain(tool);
        assertTrue(await(() -> tool.getStore().getSpinSystem() != null && tool.getStore().getOverlays().count() == 1));
        final SubtractionLineExport export = new SubtractionLineExport(tool);
        final AtomicReference<Throwable> failed = new AtomicReference<>();
        // The export runs on its own thread because the native chooser blocks. It is polled up to
        // 10 s until its stack shows chooseSaveFile.
        final Thread exporting = new Thread(() -> { // as the module's queue runs it
            try {
                export.run();
            } catch (Throwable t) {
                failed.set(t);
            }
        });
        exporting.start();
        for (int i = 0; i < 100 && exporting.isAlive() && !java.util.Arrays.toString(exporting.getStackTrace()).contains("chooseSaveFile"); i++)
            Thread.sleep(100);
        final boolean chooserShown = exporting.isAlive();
        final java.awt.Robot robot = new java.awt.Robot(); // the native chooser holds the FX thread: keys come from outside
        // Moves the mouse and presses Escape every 200 ms, up to 50 times, while the export thread
        // is alive.
        for (int i = 0; i < 50 && exporting.isAlive(); i++) { // the chooser (it suggests untitled.cnx) is cancelled
            Thread.sleep(200);
            robot.mouseMove(100, 100); // over the chooser, which takes the keys there
            robot.keyPress(java.awt.event.KeyEvent.VK_ESCAPE);
            robot.keyRelease(java.awt.event.KeyEvent.VK_ESCAPE);
        }
        // Waits up to 5 s for the thread. The export must have shown the chooser, thrown nothing
        // and ended cancelled.
        exporting.join(5000);
        assertNull(failed.get());
        assertTrue(chooserShown);
        assertTrue(export.isCancelled());
    }

    @Test
    void theSticksTakeTheSimulationsLegendColourAndHideWithItsCheckBox() throws Exception {
        final SimulatorTool tool = toolWith(coupledPair());
        FxThreads.runAndWait(() -> tool.getWindow().show());
        final bratenia.ccma.legend.LegendModel legend = tool.getStore().getLegend();
        final Object line = OverlayLinesSettings.LineId.SIM_LINE_ID;
        // Lines inside visible PeakViews count as sticks. All must use the legend's colour, and
        // none may remain once the entry is hidden.
        final Supplier<java.util.List<javafx.scene.shape.Line>> sticks = () -> nodesOf(tool.getWindow().getScene().getRoot(),
            bratenia.ccma.core.graph.view.tools.PeakView.class).stream().filter(Node::isVisible)
            .flatMap(view -> nodesOf(view, javafx.scene.shape.Line.class).stream()).collect(java.util.stream.Collectors.toList());
        try {
            assertTrue(await(() -> legend.containsLine(line) && !sticks.get().isEmpty()
                && sticks.get().stream().allMatch(stick -> legend.getColor(line).equals(stick.getStroke()))));
            FxThreads.runAndWait(() -> legend.setVisible(line, false)); // as its check box does
            assertTrue(await(() -> sticks.get().isEmpty()));
        } finally {
            FxThreads.runAndWait(() -> {
                legend.setVisible(line, true);
                tool.getWindow().hide();
            });
        }
    }

    @Test
    void aJValueDraggedInTheGridShowsInTheSpinDefinitionsJList() throws Exception {
        final SimulatorTool tool = toolWith(coupledPair());
        select(tool, 0);
        FxThreads.runAndWait(() -> {
            tool.getSideBarContainer().selectSideBarItem(bratenia.ccma.j.spinui.SpinDefPane2.PANE_ITEM);
            tool.getWindow().show();
        });
        // The J list is the ListView whose simple class name is SpinDefPane; its cells' texts are
        // joined with "|".
        final javafx.scene.control.ListView<?> list = onFx(() -> nodesOf(tool.getSideBarContainer(), javafx.scene.control.ListView.class)
            .stream().filter(view -> view.getClass().getSimpleName().equals("SpinDefPane")).findFirst().get()); // its J list
        final Supplier<String> shown = () -> list.lookupAll(".list-cell").stream()
            .map(cell -> String.valueOf(((javafx.scene.control.ListCell<?>) cell).getText())).collect(java.util.stream.Collectors.joining("|"));
        assertTrue(await(() -> shown.get().contains("7")), "the coupling's 7 Hz listed");
        // The same 9.5 Hz edit the earlier test pushes; it must replace the 7 in the list.
        FxThreads.runAndWait(() -> tool.getUndoStack().push( // as the J grid's drag does
            new bratenia.ccma.jcoupling.uncouple.EditModifierValueCommand(tool, 0, 0, new IndexPair(0, 1), 9.5, true)));
        drain(tool);
        final boolean listed = await(() -> shown.get().contains("9.5"));
        // The text is read before the window hides, so a failure message shows what was listed.
        final String text = onFx(shown);
        FxThreads.runAndWait(() -> tool.getWindow().hide());
        assertTrue(listed, text);
    }

    @Test
    void importingASpectrumOverlaysIt() throws Exception {
        final SimulatorTool tool = toolWith(coupledPair());
        tool.execute(new bratenia.ccma.overlay.AddOverlayTask(tool, Path.of("resources/welcome/overlay.cnx")));
        drain(tool);
        assertEquals(1, onFx(() -> tool.getStore().getOverlays().count()));
    }

    @Test
    void theSimulationLineIsADoubletOfJAtTheMagnetFrequency() throws Exception {
        // At 400 MHz, a 7 Hz doublet spans 7 / 400 = 0.0175 ppm, so its lines sit near 0.99125 and
        // 1.00875 ppm.
        final Simulation sim = new Simulation(); // an AX system: 1.0 and 3.0 ppm, J = 7 Hz
        sim.insertDefinition(0, 0, 1, 1.0, 1.0);
        sim.insertDefinition(0, 1, 1, 3.0, 1.0);
        sim.addPair(0, 0, 1, 7.0);
        final SimulatorTool tool = toolWith(sim);
        tool.execute(new EditFrequencyCommand(tool, 400.0));
        drain(tool);
        final double[] ppm = onFx(() -> {
            final bratenia.ccma.core.common.peaks.PeakSet line = tool.getStore().getLineCache().getLine(0);
            final SpectralAxis axis = tool.getStore().getSpectralAxis();
            // Lines at or below intensity 0.01 become NaN and are dropped before sorting.
            final double[] at = new double[line.getPeakCount(0)];
            for (int i = 0; i < at.length; i++) // the lines the definition carries; the partner's it shares but faintly
                at[i] = line.getIntensity(0, i) > 0.01 ? axis.ptsToPpm(line.getPeakPosition(0, i)) : Double.NaN;
            return java.util.Arrays.stream(at).filter(p -> !Double.isNaN(p)).sorted().toArray();
        });
        assertEquals(2, ppm.length);
        // The spacing in ppm times 400 MHz must give back 7 Hz, and the midpoint must be at 1.0
        // ppm.
        assertEquals(7.0, (ppm[1] - ppm[0]) * 400.0, 1e-3);
        assertEquals(1.0, (ppm[0] + ppm[1]) / 2, 1e-4);
    }

    @Test
    void theMagnetFrequencyIsSetByItsCommand() throws Exception {
        final SimulatorTool tool = toolWith(coupledPair());
        tool.execute(new EditFrequencyCommand(tool, 400.0));
        drain(tool);
        assertEquals(400.0, onFx(() -> tool.getStore().getMagnetFreq()), 0.0);
    }

    @Test
    void aSubtractionExportWithoutAnOverlayIsCancelled() throws Exception {
        final SimulatorTool tool = toolWith(coupledPair());
        final SubtractionLineExport export = new SubtractionLineExport(tool);
        // Run on the tool's queue with no overlay added; it must end cancelled.
        tool.execute(export);
        drain(tool);
        assertTrue(export.isCancelled());
    }

    @Test
    void savingIsRefusedInEvaluationMode(@TempDir Path dir) throws Exception {
        final Path file = dir.resolve("unsaved.xss");
        final SimulatorTool tool = toolWith(coupledPair());
        FxThreads.runAndWait(() -> {
            tool.getStore().setFile(new DocumentFile(file, false));
            tool.getStore().setDirty(true);
            tool.getSimulatorActions().saveAction.fire();
        });
        drain(tool);
        // In evaluation mode createSaveTask returns null. No file is written and the simulation
        // stays dirty.
        assertNull(tool.createSaveTask());
        assertFalse(Files.exists(file));
        assertTrue(onFx(() -> tool.getStore().isDirty()));
    }
}
