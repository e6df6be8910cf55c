/*
 * Checks that ContextMenuBase opens only when it has items after its preparation hooks run. One
 * subclass clears its items in populate and must stay closed. The other adds an item in canShow
 * and must open. Everything runs in one runLater block on the FX thread. The two showing flags are
 * passed out through a future before cleanup.
 */
package bratenia.ccma.ui.menu;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ContextMenuBaseTest {

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
    }

    @Test
    void menuOpensOnlyWhenItsPreparationLeavesItems() throws Exception {
        CompletableFuture<boolean[]> result = new CompletableFuture<>();
        // Stages and menus must be created and shown on the FX thread.
        Platform.runLater(() -> {
            Label owner = new Label("cell");
            // The owner is placed in a shown stage so the menu has a window to open from.
            Stage stage = new Stage();
            stage.setScene(new Scene(new StackPane(owner), 100, 50));
            stage.show();
            ContextMenuBase empty = new ContextMenuBase() {
                @Override
                protected boolean populate(Node anchor) {
                    // Clearing before delegating leaves the base class with no items, so show()
                    // must not open the menu.
                    getItems().clear();
                    return super.populate(anchor);
                }
            };
            ContextMenuBase filled = new ContextMenuBase() {
                @Override
                protected boolean canShow(Node anchor) {
                    // Adding an item before the base check gives the menu something to show.
                    getItems().setAll(new MenuItem("Copy"));
                    return super.canShow(anchor);
                }
            };
            empty.show(owner, 10, 10);
            filled.show(owner, 10, 10);
            // The flags are read before hide() so they reflect the result of show().
            result.complete(new boolean[] {empty.isShowing(), filled.isShowing()});
            filled.hide();
            stage.hide();
        });
        // If the block throws before completing the future, this wait fails with a timeout after
        // 10 seconds.
        boolean[] shown = result.get(10, TimeUnit.SECONDS);
        assertFalse(shown[0]);
        assertTrue(shown[1]);
    }
}
