package bratenia.ccma.overlay;

import bratenia.ccma.convert.SpectralAxis;

import java.nio.file.Path;

/**
 * Hears overlays being added to or removed from an {@link OverlayModel}. Listeners override either
 * the overlayAdded/overlayRemoved or the onOverlayLoaded/onOverlayRemoved form.
 */
public interface OverlayListener {
    default void overlayAdded(Overlay overlay, String name, SpectralAxis axis, Path path) {
        onOverlayLoaded(overlay, name, axis, path);
    }

    default void overlayRemoved(Overlay overlay) {
        onOverlayRemoved(overlay);
    }

    default void onOverlayLoaded(Overlay overlay, String name, SpectralAxis axis, Path path) {
    }

    default void onOverlayRemoved(Overlay overlay) {
    }
}
