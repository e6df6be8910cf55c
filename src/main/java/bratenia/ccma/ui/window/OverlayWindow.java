package bratenia.ccma.ui.window;

import bratenia.utils.events.BackgroundTask;
import bratenia.utils.events.FxThreads;

/**
 * A {@link DelayedWindow} whose content is a {@link ModalOverlay}; subclasses put the overlay in
 * a stage and show it.
 */
abstract class OverlayWindow extends DelayedWindow {

    private final ModalOverlay overlay;

    protected OverlayWindow(String title, CloseMode closeMode, boolean active, Object icon) {
        super(closeMode, active, icon);
        overlay = new BackgroundTask<ModalOverlay>() {
            @Override
            protected ModalOverlay create() {
                return new ModalOverlay(title, closeMode, active, getIcon(), getCancelToken(), getGauge());
            }
        }.get();
    }

    protected final ModalOverlay getOverlay() {
        return overlay;
    }

    /** Puts the overlay in the window's stage and shows it. */
    protected abstract void showStage();

    @Override
    public void setTitle(String title) {
        FxThreads.runOnFxThread(() -> overlay.setTitle(title));
    }

    @Override
    protected void onActiveChange(boolean active) {
        FxThreads.runOnFxThread(() -> overlay.setActive(active));
    }
}
