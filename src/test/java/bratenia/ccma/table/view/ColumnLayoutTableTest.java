/*
 * Checks that ColumnLayoutTable stores a column's width under a key and that a later table built
 * with the same key restores it. A table built with a null key still shows its columns. Every
 * table is created and read on the FX thread through onFx. Each onFx call waits for the previous
 * FX work to finish, which orders the width change, the save and the second table one after
 * another.
 */
package bratenia.ccma.table.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import bratenia.ccma.client.graph.control.TableOwner;
import bratenia.ccma.client.ui.table.column.StandardColumns;

import javafx.application.Platform;
import javafx.scene.control.TableColumn;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ColumnLayoutTableTest {

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
    }

    /**
     * Runs work on the FX thread and blocks for its value for up to 10 seconds. If work throws,
     * the future is never completed, so the failure shows up as a TimeoutException.
     */
    private static <T> T onFx(java.util.function.Supplier<T> work) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> result.complete(work.get()));
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    void savedColumnWidthIsRestoredByTheNextTable() throws Exception {
        // An empty anonymous body is enough because every TableOwner method has a default.
        TableOwner owner = new TableOwner() { };
        // Both tables must use the same key; the second one reads what the first one saved.
        String key = "test.columnlayout.columns";
        onFx(() -> {
            // There is only one column, STATUS, so index 0 is it.
            TableColumn column = (TableColumn) new ColumnLayoutTable(owner, Set.of(StandardColumns.STATUS), key).getColumns().get(0);
            column.setVisible(true);
            // 151 is an arbitrary width that is unlikely to equal the column's default, so
            // restoring it is observable.
            column.setPrefWidth(151);
            return null;
        });
        // the layout is saved by a task queued on the FX thread behind the width change
        double restored = onFx(() -> ((TableColumn) new ColumnLayoutTable(owner, Set.of(StandardColumns.STATUS), key)
                .getColumns().get(0)).getPrefWidth());
        // A small tolerance allows for floating-point rounding of the stored width.
        assertEquals(151, restored, 0.01);
    }

    @Test
    void aTableWithNoSavedLayoutShowsItsColumns() throws Exception {
        // A null key means no layout is read or saved, so the column keeps its default visibility.
        TableOwner owner = new TableOwner() { };
        assertTrue(onFx(() -> ((TableColumn) new ColumnLayoutTable(owner, Set.of(StandardColumns.STATUS), null)
                .getColumns().get(0)).isVisible()));
    }
}
