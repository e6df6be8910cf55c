package bratenia.ccma.libman;

import bratenia.ccma.action.MenuAction;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.commands.parsing.CommandParser;
import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.application.modules.Module;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.dialog.DialogsOffFxThreadTest;
import bratenia.ccma.legacyuuid.TestProfile;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.profiler.ProfilerTestApp;
import bratenia.ccma.table.cell.ValueTableCell;
import bratenia.utils.events.FxThreads;

import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ContextMenuEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The Library Manager's compound table: Choose Columns, Copy from a cell's context menu; and File > Settings. */
class CompoundTableJobsTest {
    private static LibmanTool tool;

    @BeforeAll
    static void openWithACompound() throws Exception {
        TestProfile.start();
        javafx.application.Platform.setImplicitExit(false);
        ProfilerTestApp.libraryCompound("Alanine", 100200L, Files.createTempDirectory("comptable"));
        tool = onFx(LibmanTool::new);
        FxThreads.runAndWait(() -> tool.launch(null));
        DialogsOffFxThreadTest.press(CommonMessages.welcomeDialogOKButton$, root -> null);
    }

    @AfterAll
    static void close() {
        FxThreads.runAndWait(tool::shutdown);
    }

    private static <T> T onFx(Supplier<T> call) {
        final AtomicReference<T> result = new AtomicReference<>();
        FxThreads.runAndWait(() -> result.set(call.get()));
        return result.get();
    }

    private static void waitFor(Supplier<Boolean> check) throws InterruptedException {
        for (int i = 0; i < 600 && !onFx(check); i++) {
            Thread.sleep(50);
        }
    }

    private static bratenia.ccma.libman.compoundtable.CompoundTable table() {
        return tool.getFileHandler();
    }

    @Test
    void chosenColumnsAreShownAndKept() throws Exception {
        final TableColumn<?, ?> column = onFx(() -> ((java.util.List<TableColumn<?, ?>>) table().getColumns()).stream().skip(1)
            .filter(TableColumn::isVisible).findFirst().orElseThrow());
        final MenuAction action = tool.autosaveTick().changeColumnsAction;
        waitFor(() -> !action.isDisabled());
        FxThreads.runAndWait(action::fire);
        // the dialog lists the columns after the first, ticked as shown: untick this one and press OK
        final Boolean wasTicked = DialogsOffFxThreadTest.press("OK", root -> root.lookupAll(".check-box").stream()
            .map(n -> (CheckBox) n).filter(b -> column.getText().equals(b.getText())).findFirst()
            .map(b -> { final boolean ticked = b.isSelected(); b.setSelected(false); return ticked; }).orElse(null));
        assertEquals(Boolean.TRUE, wasTicked);
        waitFor(() -> !column.isVisible());
        assertFalse(onFx(column::isVisible));
        // the layout the table saves lists the shown columns only
        waitFor(() -> !Preferences.get("libman.compoundtable.columns").toLowerCase().contains(column.getId().toLowerCase()));
        assertFalse(Preferences.get("libman.compoundtable.columns").toLowerCase().contains(column.getId().toLowerCase()));

        // ticked again, it is shown again
        FxThreads.runAndWait(action::fire);
        assertEquals(Boolean.FALSE, DialogsOffFxThreadTest.press("OK", root -> root.lookupAll(".check-box").stream()
            .map(n -> (CheckBox) n).filter(b -> column.getText().equals(b.getText())).findFirst()
            .map(b -> { final boolean ticked = b.isSelected(); b.setSelected(true); return ticked; }).orElse(null)));
        waitFor(column::isVisible);
        assertTrue(onFx(column::isVisible));
    }

    @Test
    void settingsOpensThePreferencesWindow() throws Exception {
        final ActivationDialogs dialogs = ActivationDialogs.getInstance();
        CommandParser.parse(new String[0]); // as the start does: makes known what opens each module
        FxThreads.runAndWait(tool.autosaveTick().settingsAction::fire);
        for (int i = 0; i < 200 && !dialogs.isActivated(ModuleId.PREFMAN); i++) {
            Thread.sleep(50);
        }
        final Module preferences = dialogs.getModules().stream().filter(m -> m.getDescriptor() == ModuleId.PREFMAN).findFirst().orElseThrow();
        assertTrue(onFx(() -> preferences.getWindow().isShowing()));
        FxThreads.runAndWait(() -> preferences.getWindow().close());
        waitFor(() -> !dialogs.isActivated(ModuleId.PREFMAN));
        assertFalse(dialogs.isActivated(ModuleId.PREFMAN));
    }

    @Test
    void cellContextMenuCopiesTheCellText() throws Exception {
        // the compound's name cell, once the table shows the library's compound
        final AtomicReference<ValueTableCell> found = new AtomicReference<>();
        waitFor(() -> {
            for (final Node n : table().lookupAll(".table-cell")) {
                if (n instanceof ValueTableCell && "Alanine".equals(((ValueTableCell) n).getCellText())) {
                    found.set((ValueTableCell) n);
                }
            }
            return found.get() != null;
        });
        final ValueTableCell cell = found.get();
        assertNotNull(cell);
        final String copy = CommonMessages.printf(CommonMessages.cmpTableCopyToClipboardActionName$,
            ((bratenia.ccma.client.ui.table.column.ColumnMeta) cell.getTableColumn().getUserData()).getName(false));
        final MenuItem item = onFx(() -> {
            table().getSelectionModel().clearAndSelect(cell.getIndex());
            Clipboard.getSystemClipboard().clear();
            final Bounds b = cell.localToScreen(cell.getBoundsInLocal());
            // a right click on the cell
            cell.fireEvent(new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 2, 2,
                b.getMinX() + 2, b.getMinY() + 2, false, null));
            return table().getRowContextMenu().getItems().stream().filter(i -> copy.equals(i.getText())).findFirst().orElse(null);
        });
        assertNotNull(item, "the menu offers " + copy);
        assertFalse(onFx(item::isDisable));
        FxThreads.runAndWait(() -> { item.fire(); table().getRowContextMenu().hide(); });
        assertEquals("Alanine", onFx(() -> Clipboard.getSystemClipboard().getString()));
    }
}
