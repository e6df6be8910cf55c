/*
 * Draws each cluster's label as a Text child centered over the cluster's peak center, just under
 * the plot's top edge. All labels are rebuilt on each refresh. A refresh comes from spectrum, zoom
 * or screen-space changes, and from compound changes or resets reported by the listener the
 * constructor registers, which dispose removes.
 */
package bratenia.ccma.clusterview;

import bratenia.ccma.chart.overlaybase.LayoutRefreshingNode;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.data.compound.event.PeakDataAdapter;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Rectangle2D;
import javafx.scene.text.Text;

/**
 * The labels of the compound's clusters, drawn at the top of the plot over each cluster's center.
 */
final class LabelOverlay extends LayoutRefreshingNode
{
    private static final double MARGIN = 4.0;

    private final MainWindow owner;
    private final PeakDataAdapter compoundListener;

    LabelOverlay(final MainWindow owner)
    {
        super(owner, false);
        this.owner = owner;
        getStyleClass().add("cluster-labels");
        // Labels ignore the mouse, so events reach the plot beneath.
        setMouseTransparent(true);
        setRefreshTriggers(RefreshTrigger.SPECTRUM, RefreshTrigger.ZOOM, RefreshTrigger.SCREEN_SPACE);
        compoundListener = new PeakDataAdapter()
        {
            @Override
            public void compoundChanged()
            {
                requestRefresh();
            }

            @Override
            public void onCompoundReset()
            {
                requestRefresh();
            }
        };
        owner.getCustomizer().getOverlay().addListener(false, compoundListener);
    }

    @Override
    public void dispose()
    {
        // Removing the listener added in the constructor stops compound changes from requesting
        // refreshes of a disposed overlay.
        owner.getCustomizer().getOverlay().removeListener(compoundListener);
        super.dispose();
    }

    @Override
    protected void onRefresh()
    {
        final OverlayLinesCustomizer customizer = owner.getCustomizer();
        final Compound compound = customizer.getCompound();
        final SpectralAxis axis = customizer.getSpectralAxis();
        final List<Text> labels = new ArrayList<>();
        if (compound != null && axis != null)
        {
            final SpectrumPlotCanvas canvas = getChartData();
            final Rectangle2D plot = canvas.getPlotArea();
            for (int c = 0, n = compound.getClusterCount(); c < n; c++)
            {
                if (compound.getPeakCount(c) == 0)
                {
                    continue;
                }
                final double x = canvas.toPixelX(axis.convert(Unit.PPM, Unit.PTS, compound.getPeakCenter(c)), true);
                // Clusters whose center falls left or right of the plot area, as after zooming in,
                // get no label.
                if (x < plot.getMinX() || x > plot.getMaxX())
                {
                    continue;
                }
                final Text label = new Text(compound.getClusterLabel(c));
                label.getStyleClass().add("cluster-label");
                // Shifting left by half the label's width centers it on x: a 30-pixel label at x =
                // 200 starts at 185.
                label.setX(x - label.getLayoutBounds().getWidth() / 2.0);
                // Places the label MARGIN plus its own height below the plot's top edge: a top of
                // 20 and a height of 14 give y = 38.
                label.setY(plot.getMinY() + MARGIN + label.getLayoutBounds().getHeight());
                labels.add(label);
            }
        }
        // Replacing all children at once drops labels of clusters that were removed, emptied or
        // moved out of view; with no compound or axis, the overlay is left empty.
        getChildren().setAll(labels);
    }
}
