/*
 * Builds a compound with three clusters and shows the cluster ID dialog from a pool thread, over a
 * freshly shown stage. The test thread repeatedly posts a search to the FX thread until the
 * dialog's list appears. That pass selects the last cluster, records whether OK is disabled, fires
 * the first button with empty text and then OK. The test expects OK to have been disabled before
 * the move and the result to list the third cluster one place higher.
 */
package bratenia.ccma.dialog.clusterids;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.messages.CommonMessages;
import bratenia.utils.expr.Expression;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ListView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ManageClusterIdsDialogTest {

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
        Platform.setImplicitExit(false);
    }

    /**
     * Returns the first button whose text matches exactly, or null when there is none. The cast
     * assumes every node with the ".button" style class is a ButtonBase.
     */
    private static ButtonBase button(Node root, String text) {
        for (Node n : root.lookupAll(".button")) {
            if (text.equals(((ButtonBase) n).getText())) return (ButtonBase) n;
        }
        return null;
    }

    @Test
    void movingAClusterUpEnablesOkAndReturnsTheNewOrder() throws Exception {
        Compound compound = new Compound();
        for (int c = 0; c < 3; c++) {
            compound.addCluster();
            // Each cluster gets a line at its own position, 1.0, 2.0 and 3.0, so the three
            // clusters differ.
            compound.insertExpression(c, 0, Expression.of(1.0 + c), Expression.of(1.0), Expression.of(1.0));
        }
        CompletableFuture<Stage> owner = new CompletableFuture<>();
        Platform.runLater(() -> {
            Stage stage = new Stage();
            stage.show();
            owner.complete(stage);
        });
        // This waits up to 10 s for the stage that is created and shown on the FX thread, because
        // the dialog needs it as its owner.
        ManageClusterIdsDialog dialog = new ManageClusterIdsDialog(owner.get(10, TimeUnit.SECONDS), compound);
        // show runs off the FX thread and blocks until OK closes the dialog, and only then does
        // closed complete.
        CompletableFuture<Void> closed = CompletableFuture.runAsync(dialog::show);
        CompletableFuture<Boolean> okDisabledBeforeMove = new CompletableFuture<>();
        // Several posted searches may already be queued when the first one finds the dialog. The
        // isDone check inside the search makes the later ones skip the dialog instead of pressing
        // its buttons again.
        for (int i = 0; i < 200 && !okDisabledBeforeMove.isDone(); i++) {
            Thread.sleep(50);
            Platform.runLater(() -> {
                for (Window w : Window.getWindows()) {
                    Node root = w.isShowing() && w.getScene() != null ? w.getScene().getRoot() : null;
                    if (root == null || root.lookup(".list-view") == null || okDisabledBeforeMove.isDone()) continue;
                    ((ListView<?>) root.lookup(".list-view")).getSelectionModel().clearAndSelect(2); // as a click selects
                    ButtonBase ok = button(root, CommonMessages.buttonDialogOKButtonText$);
                    okDisabledBeforeMove.complete(ok.isDisabled());
                    button(root, "").fire(); // the up arrow comes first
                    ok.fire();
                }
            });
        }
        closed.get(10, TimeUnit.SECONDS);
        assertEquals(true, okDisabledBeforeMove.get());
        // Moving index 2 up one place swaps the last two clusters, so the order 0, 1, 2 becomes 0,
        // 2, 1.
        assertEquals(List.of(0, 2, 1), dialog.getResult());
    }
}
