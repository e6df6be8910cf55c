/*
 * Shows a task's overlay in a transparent, window-modal stage owned by a parent dialog and centred
 * over it once shown. The user cannot close it; only onClose hides it and stops the overlay's
 * progress refresh.
 */
package bratenia.ccma.ui.window;

import bratenia.ccma.ui.scene.DialogStage;
import bratenia.utils.events.BackgroundTask;
import bratenia.utils.events.FxThreads;

import com.google.common.base.Preconditions;

import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.StageStyle;

/**
 * A {@link DelayedWindow} shown as a modal child of a parent stage, centred over it.
 */
final class ChildWindow extends OverlayWindow {

    private final DialogStage stage;

    ChildWindow(String title, DialogStage parent, CloseMode closeMode, boolean active, Object icon) {
        super(title, closeMode, active, icon);
        Preconditions.checkNotNull(parent);
        stage = new BackgroundTask<DialogStage>() {
            @Override
            protected DialogStage create() {
                DialogStage s = new DialogStage(StageStyle.TRANSPARENT);
                s.initOwner(parent);
                s.initModality(Modality.WINDOW_MODAL);
                return s;
            }
        }.get();
        // This call comes last because showStage reads the stage field, which is set only by the
        // line above.
        showStage();
    }

    @Override
    protected void showStage() {
        FxThreads.runOnFxThread(() -> {
            stage.getIcons().add(getIcon());
            stage.getContentPane().setContent(getOverlay());
            stage.getScene().setFill(Color.TRANSPARENT);
            // Consuming each close request keeps the user from closing the window.
            stage.setOnCloseRequest(e -> e.consume());
            stage.sizeToScene();
            DialogStage parent = (DialogStage) stage.getOwner();
            // Centring waits for the shown event, when the sized stage has its final width and
            // height. A 200-wide stage over a parent at x 100, 800 wide, goes to x 100 + (800 -
            // 200) / 2 = 400.
            stage.setOnShown(e -> {
                stage.setX(parent.getX() + (parent.getWidth() - stage.getWidth()) / 2);
                stage.setY(parent.getY() + (parent.getHeight() - stage.getHeight()) / 2);
            });
            stage.show();
        });
    }

    @Override
    protected void onClose() {
        FxThreads.runOnFxThread(() -> {
            if (stage.isShowing()) {
                stage.setOnCloseRequest(null);
                stage.hide();
            }
            getOverlay().stop();
        });
    }
}
