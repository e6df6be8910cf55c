/*
 * Draws a translucent gray rectangle over the plot's full height, spanning the x range of the
 * effect selected in the processor's history. It refreshes on spectrum, screen-space and zoom
 * changes and when the selected effect changes. Each refresh reads the range again from the
 * settings and converts it to screen x. Both the node and the shade ignore the mouse, so clicks
 * reach the graph beneath.
 */
package bratenia.ccma.processing;

import bratenia.ccma.chart.overlaybase.LayoutRefreshingNode;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.effect.Correction;
import bratenia.ccma.effect.RegionDeletion;
import bratenia.ccma.effect.ShimCorrection;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;

import javafx.geometry.Rectangle2D;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * Shades, behind the spectrum, the part of the spectrum that the effect selected in the history
 * acts on: the region of a region deletion, the range of a shim correction.
 */
public final class ProcessorOverlay extends LayoutRefreshingNode {

    private final ProcessorController controller;
    private final Rectangle shade = new Rectangle();
    /**
     * This only requests a refresh; onRefresh reads the range again.
     */
    private final StateListener selectionListener = what -> requestRefresh();

    public ProcessorOverlay(ProcessorController controller) {
        super(controller);
        this.controller = controller;
        setRefreshTriggers(RefreshTrigger.SPECTRUM, RefreshTrigger.SCREEN_SPACE, RefreshTrigger.ZOOM);
        shade.setFill(Color.GRAY);
        shade.setOpacity(0.15);
        shade.setMouseTransparent(true);
        setMouseTransparent(true);
        getChildren().add(shade);
        controller.getProcessorSettings().addListener(selectionListener, OverlayLinesProcessor.DirtyFlag.SELECTED_EFFECT);
    }

    @Override
    public void dispose() {
        controller.getProcessorSettings().removeListener(selectionListener);
        setRefreshTriggers(new RefreshTrigger[0]);
        super.dispose();
    }

    /** @return the x range in points the selected effect acts on, or null */
    private double[] selectedRange() {
        final OverlayLinesProcessor settings = controller.getProcessorSettings();
        final SpectralAxis axis = settings.getSpectralAxis();
        final int index = settings.getSelectedIndex();
        // With no spectrum, or no selection (a negative index), there is no shade.
        if (axis == null || index < 0) {
            return null;
        }
        final Correction effect = axis.getEffectHistory().getEffect(index);
        if (effect instanceof RegionDeletion) {
            final RegionDeletion rd = (RegionDeletion) effect;
            return new double[] { rd.getRegion().getMin(), rd.getRegion().getMax() };
        }
        if (effect instanceof ShimCorrection) {
            final ShimCorrection sc = (ShimCorrection) effect;
            // A shim correction spans its range on each side of its center. For example, center
            // 5.0 and range 0.5 give 4.5 to 5.5.
            return new double[] { sc.getCenter() - sc.getRange(), sc.getCenter() + sc.getRange() };
        }
        // Any other kind of effect returns null, and the shade is hidden.
        return null;
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        final double[] range = selectedRange();
        // The shade is hidden when there is no range, so a rectangle from an earlier selection is
        // not left showing.
        shade.setVisible(range != null);
        if (range != null) {
            final SpectrumPlotCanvas canvas = controller.getProcessingPanel();
            final Rectangle2D plot = canvas.getPlotBounds();
            final double x1 = canvas.valueToScreen(range[0], true);
            final double x2 = canvas.valueToScreen(range[1], true);
            // If the axis maps larger values to smaller x, the left edge is the smaller screen x
            // and the width is the absolute difference. For example, x1 300 and x2 120 give x 120
            // and width 180.
            shade.setX(Math.min(x1, x2));
            shade.setWidth(Math.abs(x2 - x1));
            shade.setY(plot.getMinY());
            shade.setHeight(plot.getHeight());
        }
    }
}
