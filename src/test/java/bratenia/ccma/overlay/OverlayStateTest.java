/*
 * Checks that reset() of an OverlayState empties its OverlayModel and tells a listener of each
 * overlay it drops, in the order they were added.
 */
package bratenia.ccma.overlay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bratenia.ccma.convert.SpectralAxis;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OverlayStateTest
{
    @BeforeAll
    static void startFx()
    {
        try
        {
            Platform.startup(() -> {});
        }
        catch (IllegalStateException alreadyStarted)
        {
            // started by another test
        }
    }

    @Test
    void resetForANewDocumentRemovesEveryOverlay()
    {
        final OverlayState state = new OverlayState(true, "test") {};
        final OverlayModel overlays = state.getOverlays();
        final List<String> removed = new ArrayList<>();
        // The listener records names as overlayRemoved fires, so the final assertion checks both
        // which overlays went and in what order.
        overlays.addListener(new OverlayListener()
        {
            @Override
            public void overlayAdded(Overlay overlay, String name, SpectralAxis axis, Path path) {}

            @Override
            public void overlayRemoved(Overlay overlay)
            {
                removed.add(overlay.getName());
            }
        });
        final Overlay first = overlays.addOverlay("first", new SpectralAxis(), Path.of("first.cnx"));
        // The second overlay has no path, so reset must also drop an overlay that has no file.
        overlays.addOverlay("second", new SpectralAxis(), null);
        assertEquals(Path.of("first.cnx"), overlays.getPath(first));
        // The first overlay added comes first in the model's list.
        assertEquals(List.of(first), List.copyOf(overlays.getOverlays()).subList(0, 1));

        state.reset();
        assertEquals(0, overlays.count());
        assertEquals(List.of("first", "second"), removed);
    }
}
