/*
 * Shows a DelayedWindow's overlay in a transparent stage of its own, centered on screen, for when
 * there is no parent stage. The stage is built when the object is created and shown from the
 * constructor. All stage work runs through FxThreads.runOnFx. Close requests from the window are
 * swallowed while it is up, so only onClose hides it.
 */
package bratenia.ccma.ui.window;

import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.ui.scene.DialogStage;
import bratenia.utils.events.BackgroundTask;
import bratenia.utils.events.FxThreads;

import javafx.scene.paint.Color;
import javafx.stage.StageStyle;

/**
 * A {@link DelayedWindow} shown in its own transparent stage.
 */
class TransparentWindow extends OverlayWindow {
    /**
     * This field initializer runs before the constructor body, so the stage exists when showStage
     * is called.
     */
    private final DialogStage stage = new BackgroundTask<DialogStage>() {
        @Override protected DialogStage create() {
            return new DialogStage(StageStyle.TRANSPARENT);
        }}.get();

    public TransparentWindow(String title, CloseMode closeMode, boolean active, Object icon) {
        super(title, closeMode, active, icon);
        showStage();
    }

    @Override protected void showStage() {
        FxThreads.runOnFx(() -> {
            ModalOverlay overlay = getOverlay();
            stage.getIcons().add(IconLoader.load((Object) null));
            stage.getContentPane().setContent(overlay);
            stage.getScene().setFill(Color.TRANSPARENT);
            stage.setTitle(BuildInfo.getMarketingName());
            stage.setOnCloseRequest(e -> {
                // consume the close request so that the stage stays open
                e.consume();
            });
            stage.centerOnScreen();
            stage.show();
        });
    }

    @Override protected void onClose() {
        FxThreads.runOnFx(() -> {
            // The consuming close handler is dropped before hiding, and the isShowing check makes
            // a second close do nothing.
            if (stage.isShowing()) {
                stage.setOnCloseRequest(null);
                stage.hide();
                getOverlay().stop();
            }
        });
    }
}
