/*
 * Starts a modal overlay's focus and animation once the overlay sits in a scene whose window is
 * showing. Registered on the overlay's scene property, it checks each new scene. If the scene has
 * no window yet, it hands off to a WindowAttachListener on that scene's window property. If the
 * window is hidden, it waits for the shown event. If the window is showing, it acts at once.
 * Afterwards the listener is detached, by itself or by the WindowAttachListener.
 */
package bratenia.ccma.ui.window;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Scene;
import javafx.stage.Window;

class SceneAttachListener implements ChangeListener {
    public void sceneChanged(ObservableValue<? extends Scene> observable, Scene oldValue, Scene newValue) {
        // A null scene, as when the overlay leaves its scene, is ignored and the listener stays
        // registered.
        if (newValue != null) {
            final Window window = newValue.getWindow();
            if (window == null) {
                // scene is not added to a window, so handle when it is
                newValue.windowProperty().addListener(new WindowAttachListener(this, newValue, this));
            } else if (!window.isShowing()) {
                // window is not displayed, so handle when it is
                window.setOnShown(e -> {
                    overlay.focusTarget.requestFocus();
                    overlay.animation.start();
                    // The handler runs once: it clears itself from the window and detaches this
                    // listener, so later scene changes do nothing.
                    window.setOnShown(null);
                    this.overlay.sceneProperty().removeListener(this);
                });
            } else if (window.isShowing()) {
                // the window is already showing
                overlay.focusTarget.requestFocus();
                overlay.animation.start();
                this.overlay.sceneProperty().removeListener(this);
            } else {
                throw new UnsupportedOperationException();
            }

        }
    }

    /**
     * Raw ChangeListener entry point; the casts mean it must only be registered on a Scene-valued
     * property such as the overlay's scene property.
     */
    public void changed(ObservableValue observable, Object oldValue, Object newValue) {
        sceneChanged((ObservableValue<? extends Scene>)observable, (Scene)oldValue, (Scene)newValue);
    }

    SceneAttachListener(ModalOverlay overlay) {
        this.overlay = overlay;
    }

    final ModalOverlay overlay;
}
