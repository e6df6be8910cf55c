/*
 * Drives the shared Profiler window through editing jobs and checks their effect on the document
 * and the compound table, and checks that gated features show a dialog in evaluation mode. Tests
 * seed the document with a ChannelMap through setMetaprofile, then act on the FX thread through
 * onFx. They poll with short sleeps where the application finishes work on later pulses or in the
 * background. Undo is checked by running a task's next task directly, and the two dialog helpers
 * fire a job and close whatever new Stage it opens.
 */
package bratenia.ccma.profiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.binning.BatchEditTask;
import bratenia.ccma.binning.CompoundTableExport;
import bratenia.ccma.binning.PDataExport;
import bratenia.ccma.binning.SpectralBinningTask;
import bratenia.ccma.client.ui.table.column.StandardColumns;
import bratenia.ccma.common.ui.table.columns.CommonColumnKey;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.compound.AnalysisMethod;
import bratenia.ccma.compoundsets.ListCompoundSet;
import bratenia.ccma.core.model.profile.CompoundAnnotations;
import bratenia.ccma.profiler.cache.commands.edit.SetConcentrationCommand;
import bratenia.ccma.profiler.compoundtable.columns.ColumnKey;
import bratenia.ccma.profiler.tasks.edit.metaprofile.PinTask;
import bratenia.ccma.profiler.tasks.edit.metaprofile.ScaleConcTask;
import bratenia.ccma.ui.widgets.FileChooserField;
import bratenia.utils.task.AbstractTask;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Profiler jobs: scale concentrations, a concentration edit and a compound version shown in the table, a compound joining the profile marked in its sets, and the licence gate of table export, profile export, batch edit and binning. */
class ProfilerJobsTest {
    /**
     * Shared with the other test classes through ProfilerTestApp.get, so each test installs its
     * own profile and does not rely on what an earlier test left.
     */
    private static ProfilerApplication app;

    static <T> T onFx(final Callable<T> task) throws Exception {
        return ProfilerTestApp.onFx(task);
    }

    @BeforeAll
    static void start() throws Exception {
        app = ProfilerTestApp.get();
    }

    @Test
    void scaleConcentrationsMultipliesSelectedValuesAndUndoes() throws Exception {
        final Compound glucose = new Compound(UUID.randomUUID(), 0L, "Glucose");
        final Compound lactate = new Compound(UUID.randomUUID(), 0L, "Lactate");
        final ChannelMap map = new ChannelMap();
        map.setConcentration(glucose, Concentration.of(2.0));
        map.setConcentration(lactate, Concentration.of(0.5));
        onFx(() -> { app.getOverlayLines().setMetaprofile(map); return null; });
        onFx(() -> null); // the document takes the profile on a later pulse
        // Only glucose is selected, so the scale must change glucose and leave lactate alone.
        onFx(() -> { app.getOverlayLines().setSelectedCompounds(Set.of(glucose)); return null; });
        // The factor 3.0 turns glucose's 2.0 mM into the 6.0 checked below.
        final ScaleConcTask task = ScaleConcTask.create(app, 3.0);
        onFx(() -> { app.execute(task); return null; });
        final ChannelMap now = onFx(() -> app.getOverlayLines().getChannelMap());
        // Waits up to 100 × 50 ms = 5 s while glucose still reads its old 2.0. The loop reads now,
        // the map the document returned, so it expects the task to change that map in place.
        for (int i = 0; i < 100 && now.getConcentration(glucose).getMillimolar() == 2.0; i++) {
            Thread.sleep(50); // the task runs from the application's queue
        }
        assertEquals(6.0, now.getConcentration(glucose).getMillimolar(), 1e-9);
        assertEquals(0.5, onFx(() -> now.getConcentration(lactate).getMillimolar()), 1e-9); // not selected
        // The task's next task is run directly on the FX thread and takes effect at once, so
        // glucose is back to 2.0 without polling.
        onFx(() -> { ((AbstractTask) task.getNextTask()).run(); return null; });
        assertEquals(2.0, now.getConcentration(glucose).getMillimolar(), 1e-9);
    }

    @Test
    void pinChangesOnlyUnpinnedCompoundsAndUndoes() throws Exception {
        final Compound glucose = new Compound(UUID.randomUUID(), 0L, "Glucose");
        final Compound lactate = new Compound(UUID.randomUUID(), 0L, "Lactate");
        final ChannelMap map = new ChannelMap();
        // Lactate starts with annotations (true, true, null) and is expected to stay pinned, so
        // the pin must leave it unchanged and its undo must not unpin it.
        map.setAnnotations(lactate, new CompoundAnnotations(true, true, null));
        onFx(() -> { app.getOverlayLines().setMetaprofile(map); return null; });
        onFx(() -> null);
        final ChannelMap now = onFx(() -> app.getOverlayLines().getChannelMap());
        final PinTask task = PinTask.create(app, Set.of(glucose, lactate), true);
        // Run directly on the FX thread rather than through execute, so its effect is checked at
        // once.
        onFx(() -> { task.run(); return null; });
        assertTrue(now.getAnnotations(glucose).isPinned());
        assertEquals(new CompoundAnnotations(true, true, null), now.getAnnotations(lactate));
        // Undo: glucose goes back to unpinned, while lactate, pinned before the pin, keeps its
        // pin.
        onFx(() -> { ((AbstractTask) task.getNextTask()).run(); return null; });
        assertFalse(now.getAnnotations(glucose).isPinned());
        assertTrue(now.getAnnotations(lactate).isPinned());
    }

    @Test
    void pasteProfileAppliesTheCopiedStarsPinsAndColours() throws Exception {
        final Compound glucose = new Compound(UUID.randomUUID(), 0L, "Glucose");
        final ChannelMap copied = new ChannelMap();
        copied.setAnnotations(glucose, new CompoundAnnotations(true, true, Color.RED));
        onFx(() -> { app.getOverlayLines().setMetaprofile(copied); return null; });
        onFx(() -> { app.getSettings().copyProfileAction.fire(); return null; });
        final ChannelMap map = new ChannelMap();
        // The target gives glucose the opposite annotations, so a paste that did nothing would
        // fail the check.
        map.setAnnotations(glucose, new CompoundAnnotations(false, false, null));
        onFx(() -> { app.getOverlayLines().setMetaprofile(map); return null; });
        final CompletableFuture<Object> pasted = new CompletableFuture<>();
        onFx(() -> { app.getSettings().pasteProfileAction.fire(); return null; });
        // The future is completed from whenReady's callback, and the test thread waits for it for
        // at most 30 s before reading the map.
        onFx(() -> { app.whenReady(() -> pasted.complete(null)); return null; }); // after the edits the paste queued
        pasted.get(30, TimeUnit.SECONDS);
        assertEquals(new CompoundAnnotations(true, true, Color.RED), onFx(() -> map.getAnnotations(glucose)));
    }

    @Test
    void compoundTableExportWritesTheVisibleColumnsAsCsv() throws Exception {
        final Path dir = Files.createTempDirectory("table-export");
        // Imported into the library through an .xcpd file in a fresh temporary folder, which also
        // receives the CSV below.
        final Compound alanine = ProfilerTestApp.libraryCompound("Alanine", -1L, dir);
        final ChannelMap map = new ChannelMap();
        map.setConcentration(alanine, Concentration.of(1.25));
        map.setFitStyle(alanine, AnalysisMethod.PEAK_BASED);
        showInTable(map, alanine, "Export");
        int rows = 0;
        // Polls up to 200 × 50 ms = 10 s until the table has any row; rows is then the count the
        // CSV must match.
        for (int i = 0; i < 200 && rows == 0; i++) {
            Thread.sleep(50); // the table loads the set's compounds in the background
            rows = onFx(() -> app.getCompoundsPane().getItems().size());
        }
        assertTrue(rows > 0, "the compound table has rows");
        final Path csv = dir.resolve("table.csv");
        // exportTable takes the target path and is reached by reflection; the assertion below
        // expects Boolean.TRUE from it.
        final Method export = CompoundTableExport.class.getDeclaredMethod("exportTable", Path.class);
        export.setAccessible(true); // run() stops at the licence gate in evaluation mode
        // The call runs on a common-pool thread, neither the test thread nor the FX thread, and
        // gets 60 s. An exception from invoke is wrapped, so get rethrows it and the test fails.
        assertEquals(Boolean.TRUE, CompletableFuture.supplyAsync(() -> {
            try { return export.invoke(new CompoundTableExport(app), csv); } catch (Exception e) { throw new IllegalStateException(e); }
        }).get(60, TimeUnit.SECONDS));
        final List<String> lines = Files.readAllLines(csv);
        // One header line plus one line per table row, so one row gives two lines.
        assertEquals(rows + 1, lines.size(), String.join("\n", lines));
        assertTrue(lines.get(0).contains(","), lines.get(0));
        // The first data line must carry the compound's name and its 1.25 concentration as text.
        assertTrue(lines.get(1).contains("Alanine") && lines.get(1).contains("1.25"), lines.get(1));
    }

    @Test
    void concentrationEditShowsInTheCompoundTable() throws Exception {
        final Compound alanine = ProfilerTestApp.libraryCompound("Alanine", -1L, Files.createTempDirectory("table-edit"));
        final ChannelMap map = new ChannelMap();
        map.setConcentration(alanine, Concentration.of(1.25));
        map.setFitStyle(alanine, AnalysisMethod.PEAK_BASED);
        showInTable(map, alanine, "Edit");
        // Reads row 0 of the column whose user data is the CONCENTRATION key; orElseThrow fails
        // the test if no such column exists.
        final Callable<Object> shown = () -> ((List<TableColumn<?, ?>>) app.getCompoundsPane().getColumns()).stream()
            .filter(c -> c.getUserData() == ColumnKey.CONCENTRATION).findFirst().orElseThrow().getCellData(0);
        // Polls up to 10 s until the cell holds the Double 1.25. The comparison uses equals, so a
        // null cell keeps the loop going.
        for (int i = 0; i < 200 && !Double.valueOf(1.25).equals(onFx(shown)); i++) {
            Thread.sleep(50); // the table loads the set's compounds in the background
        }
        assertEquals(1.25, onFx(shown));
        // The edit runs synchronously on the FX thread, and the read on the next round trip must
        // already see 2.5 without polling.
        onFx(() -> { SetConcentrationCommand.create(app, alanine, Concentration.of(2.5), true).run(); return null; });
        assertEquals(2.5, onFx(shown));
    }

    @Test
    void anotherVersionOfACompoundInTheProfileShowsInItsTableStatus() throws Exception {
        final Compound valine = ProfilerTestApp.libraryCompound("Valine", -1L, Files.createTempDirectory("table-version"));
        final ChannelMap map = new ChannelMap();
        map.setConcentration(valine, Concentration.of(1.25));
        showInTable(map, valine, "Version");
        // Joins the name and status cells of row 0. Sorting makes the column order irrelevant, and
        // "Valine" sorts before "[]" because 'V' comes before '['.
        final Callable<String> row = () -> ((List<TableColumn<?, ?>>) app.getCompoundsPane().getColumns()).stream()
            .filter(c -> c.getUserData() == CommonColumnKey.NAME || c.getUserData() == StandardColumns.STATUS)
            .map(c -> String.valueOf(c.getCellData(0))).sorted().collect(Collectors.joining(" "));
        for (int i = 0; i < 200 && !"Valine []".equals(onFx(row)); i++) {
            Thread.sleep(50); // the table loads the set's compounds in the background
        }
        assertEquals("Valine []", onFx(row));
        // Same uuid as the library compound but a version one lower, so the command adds a
        // different version rather than the same compound.
        final Compound older = new Compound(valine.getUuid(), valine.getVersion() - 1, "Valine");
        final String after = onFx(() -> { // read before a later pulse drops the set, which is in no library, from the active sets
            SetConcentrationCommand.create(app, older, Concentration.of(2.5), true).run();
            return row.call();
        });
        assertTrue(after.contains("The compound was updated on"), after); // the profile holds two versions of it now
    }

    @Test
    void aCompoundJoiningTheProfileMakesAllCompoundsBlink() throws Exception {
        final ChannelMap map = new ChannelMap();
        map.setConcentration(new Compound(UUID.randomUUID(), 0L, "Serine"), Concentration.of(1.0));
        onFx(() -> { app.getOverlayLines().setMetaprofile(map); return null; });
        final StackPane shown = onFx(() -> {
            // Walks up from the compound selector to its topmost ancestor, so the whole tree can
            // be put in a scene.
            Parent top = app.getCompoundsSelector();
            while (top.getParent() != null) top = top.getParent();
            final StackPane root = new StackPane(top); // the test window shows no sidebar
            // Giving the root a Scene lets applyCss and layout create the list cells that
            // lookupAll searches.
            new Scene(root, 300, 400);
            return root;
        });
        // Each call reapplies CSS and lays out the tree. It then finds the list cell whose text
        // starts with "All Compounds", or returns null while the sets are not yet built.
        final Callable<Labeled> all = () -> {
            shown.applyCss();
            shown.layout();
            return (Labeled) app.getCompoundsSelector().lookupAll(".list-cell").stream()
                .filter(n -> ((Labeled) n).getText() != null && ((Labeled) n).getText().startsWith("All Compounds")).findFirst().orElse(null);
        };
        for (int i = 0; i < 100 && onFx(all) == null; i++) {
            Thread.sleep(50); // the sets are built on a later pulse
        }
        assertEquals(1.0, onFx(() -> all.call().lookup(".image-view").getOpacity()));
        onFx(() -> { SetConcentrationCommand.create(app, new Compound(UUID.randomUUID(), 0L, "Glycine"), Concentration.of(2.0), true).run(); return null; });
        // Keeps the lowest opacity seen over at most 60 × 50 ms = 3 s; any value under 1 shows
        // that the fade happened.
        double least = 1;
        for (int i = 0; i < 60 && least == 1; i++) {
            Thread.sleep(50); // the icon fades in and out
            least = Math.min(least, onFx(() -> all.call().lookup(".image-view").getOpacity()));
        }
        // The test scene is emptied before the assertion, so it is torn down whether or not the
        // blink was seen.
        onFx(() -> { shown.getChildren().clear(); return null; });
        assertTrue(least < 1, "the icon of All Compounds blinks");
    }

    /** Runs the task off the FX thread, closes the licence dialog it shows and returns the task. */
    private static <T extends AbstractTask> T runClosingFeatureDialog(final T task) throws Exception {
        // Snapshot of the windows before the task, so only windows the task opens are closed.
        final List<Window> before = onFx(() -> List.copyOf(Window.getWindows()));
        // Running the task on a common-pool thread lets this loop poll and close windows while the
        // task is still running.
        final CompletableFuture<Void> done = CompletableFuture.runAsync(task);
        boolean dialogSeen = false;
        // Runs up to 200 × 50 ms = 10 s and stops early once the task finishes. Each pass closes
        // every new showing Stage and records whether it closed one.
        for (int i = 0; i < 200 && !done.isDone(); i++) {
            Thread.sleep(50);
            dialogSeen |= onFx(() -> {
                boolean closed = false;
                for (final Window w : List.copyOf(Window.getWindows())) {
                    if (!before.contains(w) && w.isShowing() && w instanceof Stage) {
                        ((Stage) w).close();
                        closed = true;
                    }
                }
                return closed;
            });
        }
        // Rethrows any exception the task threw, and fails if the task has not finished within 10
        // s after the loop.
        done.get(10, TimeUnit.SECONDS);
        assertTrue(dialogSeen, "the feature dialog was shown");
        return task;
    }

    /** Fires the action on the FX thread and closes the licence dialog that shows within 10 s; false if none did. */
    private static boolean featureDialogShows(final Runnable action) throws Exception {
        final List<Window> before = onFx(() -> List.copyOf(Window.getWindows()));
        onFx(() -> { action.run(); return null; });
        for (int i = 0; i < 200; i++) {
            Thread.sleep(50);
            final boolean closed = onFx(() -> {
                for (final Window w : List.copyOf(Window.getWindows())) {
                    // Only a new, showing Stage whose scene holds a node with the button style
                    // class counts, and the first such Stage is closed.
                    if (!before.contains(w) && w.isShowing() && w instanceof Stage && w.getScene().getRoot().lookup(".button") != null) {
                        ((Stage) w).close();
                        return true;
                    }
                }
                return false;
            });
            if (closed) {
                return true;
            }
        }
        return false;
    }

    @Test
    void saveAndAutofitOfSeveralCompoundsShowTheFeatureDialogInEvaluationMode() throws Exception {
        ProfilerTestApp.open(ProfilerTestApp.cnx("gated", Files.createTempDirectory("gated")));
        assertTrue(featureDialogShows(app.getSettings().saveAction::fire), "save");
        final Compound glucose = new Compound(UUID.randomUUID(), 0L, "Glucose");
        final Compound lactate = new Compound(UUID.randomUUID(), 0L, "Lactate");
        final ChannelMap map = new ChannelMap();
        map.setFitStyle(glucose, AnalysisMethod.PEAK_BASED);
        map.setFitStyle(lactate, AnalysisMethod.PEAK_BASED);
        onFx(() -> { app.getOverlayLines().setMetaprofile(map); return null; });
        onFx(() -> { app.getOverlayLines().setSelectedCompounds(Set.of(glucose, lactate)); return null; });
        assertTrue(featureDialogShows(app.getSettings().autoFitAction::fire), "autofit of more than one compound");
        // Glucose never had a concentration in the map, so an empty one after the dialog means the
        // autofit did not run.
        assertTrue(onFx(() -> app.getOverlayLines().getChannelMap().getConcentration(glucose).isEmpty()), "nothing fitted");
    }

    @Test
    void exportsAndBatchEditStayClosedInEvaluationMode() throws Exception {
        assertFalse(AppContext.getInstance().isActivated());
        assertFalse(AppContext.getInstance().isLicensed());
        // Each task runs to its end with its dialog closed. The exports must then report
        // cancelled, and batch edit must report aborted for both flag values.
        assertTrue(runClosingFeatureDialog(new CompoundTableExport(app)).isCancelled());
        assertTrue(runClosingFeatureDialog(new PDataExport(app, false)).isCancelled());
        assertTrue(runClosingFeatureDialog(new BatchEditTask(app, false)).isAborted());
        assertTrue(runClosingFeatureDialog(new BatchEditTask(app, true)).isAborted());
        // For binning only the dialog is checked, since runClosingFeatureDialog fails if it closed
        // none.
        runClosingFeatureDialog(new SpectralBinningTask(app)); // binning: the feature dialog instead of the wizard
    }

    @Test
    void theFilesSidebarShowsItsFolderByItsPathAndNotOnlyItsName() throws Exception {
        // "FileChooserField" is a type selector, matched against each node's type name rather than
        // a style class.
        final FileChooserField field = onFx(() -> (FileChooserField) app.getFilesPanePreferences().lookup("FileChooserField"));
        final Path folder = onFx(field::getFirstPath).toAbsolutePath();
        final String shown = onFx(() -> field.getPathField().getText());
        // The text must span the whole absolute path. For a folder /tmp/data it starts with the
        // root "/" and ends with "data"; the name alone would not start with "/".
        assertTrue(shown.startsWith(folder.getRoot().toString()) && shown.endsWith(folder.getFileName().toString()), shown);
    }

    /** Opens the profile and makes a set of the compound the active set, so the compound table lists it. */
    private static void showInTable(final ChannelMap map, final Compound compound, final String set) throws Exception {
        onFx(() -> { app.getOverlayLines().setMetaprofile(map); return null; });
        onFx(() -> null); // a new profile clears the active sets on a later pulse
        onFx(() -> {
            // A new ListCompoundSet with a random id, named by the caller and holding only the
            // compound, becomes the sole active set.
            app.getOverlayLines().setActiveCsets(Set.of(new ListCompoundSet(UUID.randomUUID(), set, Set.of(compound))));
            return null;
        });
    }
}
