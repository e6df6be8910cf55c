package bratenia.ccma.launcher;

import bratenia.ccma.action.MenuAction;
import bratenia.utils.events.FxThreads;

import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Rectangle;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The launcher's hotspots fire their action on a click inside their shape. */
class LauncherButtonPaneTest {

    private static void mouse(Node node, javafx.event.EventType<MouseEvent> type, double sceneX, double sceneY) {
        Event.fireEvent(node, new MouseEvent(type, sceneX, sceneY, sceneX, sceneY, MouseButton.PRIMARY, 1,
            false, false, false, false, type == MouseEvent.MOUSE_PRESSED, false, false, true, false, true, null));
    }

    @Test
    void aClickInsideAHotspotFiresItsActionWhenThePaneIsNotAtTheSceneOrigin() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
        final AtomicInteger fired = new AtomicInteger();
        FxThreads.runAndWait(() -> {
            final MenuAction action = new MenuAction();
            action.setOnAction(e -> fired.incrementAndGet());
            final LauncherButtonPane pane = new LauncherButtonPane(new WritableImage(200, 200));
            pane.addButton(new Rectangle(10, 10, 50, 50), action, null);
            final Pane root = new Pane(pane);
            pane.relocate(40, 40); // as under a menu bar: the pane starts 40 px into the scene
            new Scene(root);
            root.applyCss();
            root.layout();
            final Node hotspot = ((Parent) pane.getChildrenUnmodifiable().get(0)).getChildrenUnmodifiable().get(1);
            mouse(hotspot, MouseEvent.MOUSE_PRESSED, 75, 75); // the hotspot's middle: (35, 35) in the pane
            mouse(hotspot, MouseEvent.MOUSE_RELEASED, 75, 75);
        });
        FxThreads.runAndWait(() -> { }); // the action's handlers run after the click, on the FX thread
        assertEquals(1, fired.get());
    }
}
