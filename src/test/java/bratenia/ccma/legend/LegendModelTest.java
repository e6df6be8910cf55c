/*
 * Checks that LegendModel tells a line's listener once when that line is hidden, even when the
 * same value is set twice. It also checks that automatic colouring skips the palette colours
 * already used by lines. A second case checks that a line whose visibility is fixed cannot be
 * hidden and that a key cannot be added twice. Each check runs on the FX thread through
 * FxThreads.runAndWait.
 */
package bratenia.ccma.legend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.common.AppResources;
import bratenia.utils.events.FxThreads;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The legend tells its listeners on the FX thread, so each test runs there. */
class LegendModelTest
{
    /**
     * The toolkit must run before FxThreads can dispatch to the FX thread, and a start after
     * another test's start is ignored.
     */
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

    /**
     * The events list is filled on the FX thread by the listener and read on the FX thread
     * afterwards.
     */
    @Test
    void hidingALineTellsItsListenerAndAutoColorSkipsTakenColors()
    {
        final List<String> events = new ArrayList<>();
        // The legend is built and changed in this first FX task, and the listener's call arrives
        // only in a later one.
        FxThreads.runAndWait(() -> hideAndAutoColor(events));
        // Listeners hear of the change on a later pass of the FX thread.
        FxThreads.runAndWait(() -> assertEquals(List.of("spectrum=false"), events));
    }

    /**
     * Builds a legend with two lines in the overlay group, listens on one of them, and hides it.
     */
    private static void hideAndAutoColor(final List<String> events)
    {
        final LegendModel legend = new LegendModel();
        final List<Color> palette = AppResources.getColorPalette();
        // The spectrum line starts visible with the first palette colour, and the overlay line
        // starts hidden with the second.
        legend.addLine("spectrum", BaseGraphModel.OVERLAY_GROUP, "Spectrum", null, palette.get(0), true);
        legend.addLine("overlay", BaseGraphModel.OVERLAY_GROUP, "Overlay", null, palette.get(1), false);

        // The listener is attached only to "spectrum", so changes to "overlay" would not reach it.
        legend.addLineListener("spectrum", new ColorChangeAdapter()
        {
            @Override
            public void visibilityChanged(Object key, Object group, boolean visible)
            {
                events.add(key + "=" + visible);
            }
        });
        // Setting false twice is expected to give one event, so a set that does not change the
        // value does not notify again.
        legend.setVisible("spectrum", false);
        legend.setVisible("spectrum", false);
        assertFalse(legend.isVisible("spectrum"));

        // The two first palette colors belong to the lines, so a new line gets the third.
        assertEquals(palette.get(2), legend.getColorCycler().nextColor());
    }

    /**
     * The legend is built and checked inside one FX task.
     */
    @Test
    void lineOfFixedVisibilityCannotBeHidden()
    {
        FxThreads.runAndWait(LegendModelTest::fixedVisibility);
    }

    private static void fixedVisibility()
    {
        final LegendModel legend = new LegendModel();
        // A null visibility makes the line's visibility fixed, and it then reports itself as
        // visible.
        legend.addLine("sum", BaseGraphModel.OVERLAY_GROUP, "Sum", "", Color.RED, null);
        assertTrue(legend.isVisibilityFixed("sum"));
        assertTrue(legend.isVisible("sum"));
        // Hiding a fixed line is refused with UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> legend.setVisible("sum", false));
        // Adding a second line under the existing key "sum" is refused with
        // IllegalArgumentException, even with a different label and colour.
        assertThrows(IllegalArgumentException.class,
            () -> legend.addLine("sum", BaseGraphModel.OVERLAY_GROUP, "Again", "", Color.BLUE, true));
    }
}
