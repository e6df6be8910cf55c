/*
 * Second stage of SceneAttachListener: waits for the overlay's scene to get a window, then
 * requests focus on the overlay's focus target and starts its animation. This happens at once if
 * the window is showing, otherwise on its first shown event. Once a window arrives it removes
 * itself from the scene's window property and removes the scene listener from the overlay's scene
 * property, so neither fires again.
 */
package bratenia.ccma.ui.window;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

class WindowAttachListener implements ChangeListener {
    public void windowChanged(ObservableValue<? extends Window> observable, Window oldValue, Window newValue) {
        // A window going back to null is ignored and the listener stays registered.
        if (newValue != null) {
            // Focus and animation wait until the window is actually shown, or start at once if it
            // already is; the handler removes itself after it runs once.
            final EventHandler<WindowEvent> onShown = e -> {
                this.sceneHandler.overlay.focusTarget.requestFocus();
                this.sceneHandler.overlay.animation.start();
                newValue.setOnShown(null);
            };
            if (newValue.isShowing()) {
                // The handler ignores its event, so null is passed when calling it directly.
                onShown.handle(null);
            } else {
                newValue.setOnShown(onShown);
            }
            scene.windowProperty().removeListener(this);
            this.sceneHandler.overlay.sceneProperty().removeListener(sceneListener);
        }
    }

    public void changed(ObservableValue observable, Object oldValue, Object newValue) {
        windowChanged((ObservableValue<? extends Window>)observable, (Window)oldValue, (Window)newValue);
    }

    /**
     * SceneAttachListener passes itself as both sceneHandler and sceneListener. The first gives
     * access to the overlay, and the second is what gets removed from the scene property.
     */
    WindowAttachListener(SceneAttachListener sceneHandler, Scene scene, ChangeListener sceneListener) {
        this.sceneHandler = sceneHandler;
        this.scene = scene;
        this.sceneListener = sceneListener;
    }

    final Scene scene;
    final ChangeListener sceneListener;
    final SceneAttachListener sceneHandler;
}
