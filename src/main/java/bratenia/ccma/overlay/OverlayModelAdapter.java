package bratenia.ccma.overlay;

import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.convert.Spectrum;

import java.nio.file.Path;

/**
 * An {@link OverlayListener} that also takes each added overlay's spectrum as a plain
 * {@link Spectrum}; subclasses override the form they need.
 */
public class OverlayModelAdapter implements OverlayListener {
    @Override
    public void overlayAdded(final Overlay overlay, final String name, final SpectralAxis axis, final Path path) {
        overlayAdded(overlay, name, (Spectrum) axis, path);
    }

    public void overlayAdded(final Overlay overlay, final String name, final Spectrum spectrum, final Path path) {
        onOverlayLoaded(overlay, name, (SpectralAxis) spectrum, path);
    }
}
