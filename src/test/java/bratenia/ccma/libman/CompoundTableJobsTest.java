/*
 * Drives the Library Manager's compound table through a live JavaFX toolkit, with one LibmanTool
 * built and launched once for the whole class over a profile holding a single compound, Alanine.
 * The test thread does the waiting and the dialog pressing, while onFx and FxThreads.runAndWait
 * carry each read or change of a node onto the FX thread, and waitFor polls a check there until it
 * holds. Because the tool and its library are shared, a test that changes the active set or leaves
 * an edit open puts them back before it ends. cellOf and centre find the on-screen cell and the
 * points a Robot drag moves between.
 */
package bratenia.ccma.libman;

import bratenia.ccma.action.MenuAction;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.commands.parsing.CommandParser;
import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.application.modules.Module;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.compoundsets.ListCompoundSet;
import bratenia.ccma.core.data.compound.ref.CompoundId;
import bratenia.ccma.d.b.a.undo.RenameCompCommand;
import bratenia.ccma.dialog.DialogsOffFxThreadTest;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.legacyuuid.SetLibrary;
import bratenia.ccma.legacyuuid.TestProfile;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.profiler.ProfilerTestApp;
import bratenia.ccma.table.cell.ValueTableCell;
import bratenia.utils.events.FxThreads;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.robot.Robot;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The Library Manager's compound table: Choose Columns, Copy from a cell's context menu, drag out onto the set list; and File > Settings. */
class CompoundTableJobsTest {
    /**
     * Built in openWithACompound and shut down in close; every test in the class works on this
     * same instance.
     */
    private static LibmanTool tool;

    @BeforeAll
    static void openWithACompound() throws Exception {
        TestProfile.start();
        // Keeps the JavaFX runtime running when the last window closes, since tests here close
        // windows such as the preferences window.
        javafx.application.Platform.setImplicitExit(false);
        // The compound whose name cell cellOf looks for later, made in a fresh temporary
        // directory.
        ProfilerTestApp.libraryCompound("Alanine", 100200L, Files.createTempDirectory("comptable"));
        tool = onFx(LibmanTool::new);
        // A null request launches the module with no documents to open; its welcome dialog is
        // answered on the next line from the test thread.
        FxThreads.runAndWait(() -> tool.launch(null));
        DialogsOffFxThreadTest.press(CommonMessages.welcomeDialogOKButton$, root -> null);
    }

    @AfterAll
    static void close() {
        FxThreads.runAndWait(tool::shutdown);
    }

    /**
     * Runs the supplier on the FX thread and hands its value back to the calling thread; the
     * AtomicReference is the holder the lambda writes into, read once runAndWait has returned.
     */
    private static <T> T onFx(Supplier<T> call) {
        final AtomicReference<T> result = new AtomicReference<>();
        FxThreads.runAndWait(() -> result.set(call.get()));
        return result.get();
    }

    private static void waitFor(Supplier<Boolean> check) throws InterruptedException {
        // Polls up to 600 times with 50 ms sleeps, about 30 seconds, and returns quietly on
        // timeout, so callers assert the condition themselves afterwards.
        for (int i = 0; i < 600 && !onFx(check); i++) {
            Thread.sleep(50);
        }
    }

    /**
     * The compound table is the object the tool's getFileHandler returns.
     */
    private static bratenia.ccma.libman.compoundtable.CompoundTable table() {
        return tool.getFileHandler();
    }

    @Test
    void chosenColumnsAreShownAndKept() throws Exception {
        // Takes the first visible column after index 0, matching the dialog, which lists only the
        // columns after the first; orElseThrow fails the test if none of them is shown.
        final TableColumn<?, ?> column = onFx(() -> ((java.util.List<TableColumn<?, ?>>) table().getColumns()).stream().skip(1)
            .filter(TableColumn::isVisible).findFirst().orElseThrow());
        final MenuAction action = tool.getActions().changeColumnsAction;
        // The action can be disabled while the table loads, and firing it then would open nothing.
        waitFor(() -> !action.isDisabled());
        FxThreads.runAndWait(action::fire);
        // the dialog lists the columns after the first, ticked as shown: untick this one and press OK
        final Boolean wasTicked = DialogsOffFxThreadTest.press("OK", root -> root.lookupAll(".check-box").stream()
            .map(n -> (CheckBox) n).filter(b -> column.getText().equals(b.getText())).findFirst()
            .map(b -> { final boolean ticked = b.isSelected(); b.setSelected(false); return ticked; }).orElse(null));
        // TRUE shows the dialog ticked the shown column; null would mean no box carried the
        // column's text.
        assertEquals(Boolean.TRUE, wasTicked);
        waitFor(() -> !column.isVisible());
        assertFalse(onFx(column::isVisible));
        // the layout the table saves lists the shown columns only
        waitFor(() -> !Preferences.get("libman.compoundtable.columns").toLowerCase().contains(column.getId().toLowerCase()));
        assertFalse(Preferences.get("libman.compoundtable.columns").toLowerCase().contains(column.getId().toLowerCase()));

        // ticked again, it is shown again
        FxThreads.runAndWait(action::fire);
        // On the second opening the box must come up unticked, since the column is now hidden, and
        // it is ticked again before OK.
        assertEquals(Boolean.FALSE, DialogsOffFxThreadTest.press("OK", root -> root.lookupAll(".check-box").stream()
            .map(n -> (CheckBox) n).filter(b -> column.getText().equals(b.getText())).findFirst()
            .map(b -> { final boolean ticked = b.isSelected(); b.setSelected(true); return ticked; }).orElse(null)));
        waitFor(column::isVisible);
        assertTrue(onFx(column::isVisible));
    }

    /** The table's cell showing that text, once the table shows it. */
    private static ValueTableCell cellOf(String text) throws InterruptedException {
        // Each poll scans the cell nodes again; a match stays recorded across polls, and with
        // several matches the last one scanned wins.
        final AtomicReference<ValueTableCell> found = new AtomicReference<>();
        waitFor(() -> {
            for (final Node n : table().lookupAll(".table-cell")) {
                if (n instanceof ValueTableCell && text.equals(((ValueTableCell) n).getCellText())) {
                    found.set((ValueTableCell) n);
                }
            }
            return found.get() != null;
        });
        // The text is the failure message, so a timeout names the text that never appeared.
        assertNotNull(found.get(), text);
        return found.get();
    }

    /**
     * With a negative up the point is the node's centre; otherwise it lies up pixels above the
     * bottom edge, in screen coordinates. For bounds spanning y 100 to 300, up 10 gives y 290 and
     * up -1 gives 200.
     */
    private static Point2D centre(Node node, double up) {
        final Bounds b = node.localToScreen(node.getBoundsInLocal());
        return new Point2D(b.getCenterX(), up < 0 ? b.getCenterY() : b.getMaxY() - up);
    }

    private static Set<UUID> uuids(Set<?> compounds) {
        return compounds.stream().map(c -> ((CompoundId) c).getUuid()).collect(Collectors.toSet());
    }

    @Test
    @Tag("display") // a real mouse drag: runs alone on the display (pom.xml)
    void dragOutOfTheTableOntoTheSetListMakesASetOfTheDraggedCompounds() throws Exception {
        final ValueTableCell cell = cellOf("Alanine");
        FxThreads.runAndWait(() -> table().getSelectionModel().clearAndSelect(cell.getIndex()));
        waitFor(() -> tool.getSelection().getSelectedCompounds().size() == 1);
        // The expected members: the UUIDs of every library compound named Alanine, read before the
        // drag.
        final Set<UUID> dragged = onFx(() -> Arrays.stream(LibraryDatabase.getCompoundLibrary().getCompounds())
            .filter(c -> "Alanine".equals(c.getName())).map(c -> c.getUuid()).collect(Collectors.toSet()));
        final SetLibrary sets = LibraryDatabase.getSetLibrary();
        final int before = onFx(sets::count);
        // the mouse drags the row onto the empty space below the set list, as a user does
        final Robot robot = onFx(Robot::new);
        // Up to three attempts, stopping once the set count changes, so a drag the toolkit missed
        // is tried again.
        for (int attempt = 0; attempt < 3 && onFx(sets::count) == before; attempt++) {
            FxThreads.runAndWait(() -> tool.getDialog().toFront());
            final Point2D from = onFx(() -> centre(cell, -1));
            // Ten pixels above the bottom of the set panel, the empty area below its list.
            final Point2D to = onFx(() -> centre(tool.getCompoundSetPanel(), 10));
            FxThreads.runAndWait(() -> { robot.mouseMove(from); robot.mousePress(MouseButton.PRIMARY); });
            for (int i = 1; i <= 10; i++) { // the drag runs in the toolkit's own loop: each step is its own event
                // f runs 0.1, 0.2 up to 1.0; from x 100 to x 300, step 3 puts the pointer at x 160
                // and step 10 at x 300.
                final double f = i / 10.0;
                Thread.sleep(50);
                // runLater posts the move without the test thread waiting for it, so the test is
                // not held while the toolkit runs the drag.
                Platform.runLater(() -> robot.mouseMove(from.getX() + (to.getX() - from.getX()) * f, from.getY() + (to.getY() - from.getY()) * f));
            }
            Thread.sleep(300);
            Platform.runLater(() -> robot.mouseRelease(MouseButton.PRIMARY));
            // Up to 100 polls of 50 ms, about 5 seconds, for the drop to add the set.
            for (int i = 0; i < 100 && onFx(sets::count) == before; i++) {
                Thread.sleep(50);
            }
        }
        // Exactly one new set, not one per attempt.
        assertEquals(before + 1, (int) onFx(sets::count));
        final ListCompoundSet made = (ListCompoundSet) onFx(() -> Arrays.stream(sets.getAllSets())
            .filter(set -> set.getName().startsWith(RenameCompCommand.DEFAULT_NAME)).findFirst().orElse(null));
        assertNotNull(made);
        assertEquals(dragged, onFx(() -> uuids(made.getMembers())));
        Thread.sleep(300); // the new set's name edit starts 100 ms after it is shown; end it as the user would
        // Ends the name edit and makes all sets active again, since the tool is shared with the
        // other tests.
        FxThreads.runAndWait(() -> { tool.getCompoundSetPanel().edit(-1); tool.getSelection().setActiveCompoundSet(CompoundSet.ALL_SETS); });
    }

    @Test
    void settingsOpensThePreferencesWindow() throws Exception {
        final ActivationDialogs dialogs = ActivationDialogs.getInstance();
        CommandParser.parse(new String[0]); // as the start does: makes known what opens each module
        FxThreads.runAndWait(tool.getActions().settingsAction::fire);
        // Up to 200 polls of 50 ms, about 10 seconds, for the preferences module to be reported
        // open.
        for (int i = 0; i < 200 && !dialogs.isOpen(ModuleId.PREFMAN); i++) {
            Thread.sleep(50);
        }
        // orElseThrow fails the test if no registered module has the PREFMAN descriptor.
        final Module preferences = dialogs.getModules().stream().filter(m -> m.getDescriptor() == ModuleId.PREFMAN).findFirst().orElseThrow();
        assertTrue(onFx(() -> preferences.getWindow().isShowing()));
        FxThreads.runAndWait(() -> preferences.getWindow().close());
        waitFor(() -> !dialogs.isOpen(ModuleId.PREFMAN));
        assertFalse(dialogs.isOpen(ModuleId.PREFMAN));
    }

    @Test
    void cellContextMenuCopiesTheCellText() throws Exception {
        final ValueTableCell cell = cellOf("Alanine"); // the compound's name cell
        // The expected menu label: the copy message filled with the column's name from the
        // ColumnMeta held in the column's user data.
        final String copy = CommonMessages.printf(CommonMessages.cmpTableCopyToClipboardActionName$,
            ((bratenia.ccma.client.ui.table.column.ColumnMeta) cell.getTableColumn().getUserData()).getName(false));
        // Selecting, clearing, firing the menu event and looking up the item happen in one FX
        // call, so nothing runs in between.
        final MenuItem item = onFx(() -> {
            table().getSelectionModel().clearAndSelect(cell.getIndex());
            // Emptying the clipboard first means the final check cannot pass on text left from
            // before.
            Clipboard.getSystemClipboard().clear();
            // The event is placed 2 pixels inside the cell's top-left corner, in local and screen
            // coordinates, as a mouse request rather than a keyboard one, with no pick result.
            final Bounds b = cell.localToScreen(cell.getBoundsInLocal());
            // a right click on the cell
            cell.fireEvent(new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 2, 2,
                b.getMinX() + 2, b.getMinY() + 2, false, null));
            return table().getRowContextMenu().getItems().stream().filter(i -> copy.equals(i.getText())).findFirst().orElse(null);
        });
        assertNotNull(item, "the menu offers " + copy);
        assertFalse(onFx(item::isDisable));
        // Firing the item does the copy; the menu is then hidden so it does not stay open for the
        // next test.
        FxThreads.runAndWait(() -> { item.fire(); table().getRowContextMenu().hide(); });
        // The system clipboard is read on the FX thread, as JavaFX requires.
        assertEquals("Alanine", onFx(() -> Clipboard.getSystemClipboard().getString()));
    }
}
