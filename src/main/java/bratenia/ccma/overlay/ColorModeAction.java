package bratenia.ccma.overlay;

import bratenia.ccma.legend.ColorCycler;
import bratenia.ccma.legend.LegendModel;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

import java.util.List;

import javafx.scene.paint.Color;

/**
 * Colours the overlays of a graph either all alike (the colour of the first) or each in its own
 * colour from the legend's colour cycle, and keeps that mode for overlays added later.
 */
public final class ColorModeAction extends AbstractTask {
    private final OverlayContext context;
    private final boolean singleColor;

    public ColorModeAction(final OverlayContext context, final boolean singleColor) {
        super(true, false);
        Preconditions.checkArgument(context != null);
        this.context = context;
        this.singleColor = singleColor;
    }

    @Override
    public void run() {
        super.run();
        final OverlayState state = context.getState();
        final LegendModel legend = state.getLegend();
        if (legend.hasGroup(OverlayState.COLOR_KEY)) {
            final List<Object> lines = legend.getLines(OverlayState.COLOR_KEY);
            final ColorCycler cycler = legend.getColorCycler();
            cycler.reset();
            final Color first = legend.getColor(lines.get(0));
            for (Object line : lines) {
                legend.setColor(line, singleColor ? first : cycler.nextColor());
            }
        }
        state.setAutoColor(!singleColor);
    }
}
