/*
 * Listens to the container's scene property and, once the scene has a window, hands off to a
 * WindowShownHandler. Nothing is done for a null scene or after the dividers have been restored.
 */
package bratenia.ccma.sidebar;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Scene;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/** Follows the split container into a scene and its window, to restore the dividers once the window shows. */
final class SceneChangeListener implements ChangeListener<Scene> {
    final SideBarSplitContainer container;

    SceneChangeListener(SideBarSplitContainer container) {
        this.container = container;
    }

    @Override
    public void changed(ObservableValue<? extends Scene> observable, Scene oldScene, Scene scene) {
        if (scene == null || container.dividersRestored)
            return;
        if (scene.getWindow() != null) {
            watch(scene);
        } else {
            // Without a window yet, a one-shot listener waits for the first non-null window and
            // then removes itself.
            scene.windowProperty().addListener(new ChangeListener<Window>() {
                @Override
                public void changed(ObservableValue<? extends Window> o, Window oldWindow, Window window) {
                    if (window != null) {
                        scene.windowProperty().removeListener(this);
                        watch(scene);
                    }
                }
            });
        }
    }

    private void watch(Scene scene) {
        WindowShownHandler handler = new WindowShownHandler(this, scene);
        // An already showing window gets the handler called at once with a null event, because the
        // WINDOW_SHOWN event it would wait for has already passed.
        if (scene.getWindow().isShowing())
            handler.onWindowShown(null);
        else
            scene.getWindow().addEventHandler(WindowEvent.WINDOW_SHOWN, handler);
    }
}
