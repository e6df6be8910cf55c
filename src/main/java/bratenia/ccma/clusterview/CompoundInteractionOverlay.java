/*
 * Turns the mouse position over the compound graph into a peak tip. The pixel's x is mapped to
 * chart points, then to ppm, and the compound's nearest peak is looked up. That peak's center is
 * then mapped back to pixels, and text is returned only when it lies within REACH pixels
 * horizontally; otherwise the result is null and no tip is shown.
 */
package bratenia.ccma.clusterview;

import bratenia.ccma.common.PhaseUtils;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.graph.view.interaction.InteractionOverlay;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;

import java.text.NumberFormat;

import javafx.geometry.Point2D;

/**
 * The tip over the Compound Builder's graph: the cluster, peak and center of the peak under the
 * mouse.
 */
final class CompoundInteractionOverlay extends InteractionOverlay
{
    /** how near the mouse must be to a peak's center, in pixels */
    private static final double REACH = 6.0;

    private final MainWindow owner;
    private final NumberFormat ppmFormat = NumberFormat.getNumberInstance();

    CompoundInteractionOverlay(final MainWindow owner)
    {
        super(owner);
        this.owner = owner;
        // Fixed four decimals in the default locale, so a center of 7.26 shows as 7.2600, written
        // with the locale's decimal sign.
        ppmFormat.setMinimumFractionDigits(4);
        ppmFormat.setMaximumFractionDigits(4);
    }

    @Override
    protected String describe(final Point2D pixel)
    {
        final OverlayLinesCustomizer customizer = owner.getCustomizer();
        final Compound compound = customizer.getCompound();
        final SpectralAxis axis = customizer.getSpectralAxis();
        if (compound == null || axis == null || compound.getClusterCount() == 0)
        {
            return null;
        }
        final double pts = getChartData().toDataPoint(pixel).getX();
        final double ppm = axis.convert(Unit.PTS, Unit.PPM, pts);
        final ClusterIndex peak = PhaseUtils.findNearestPeak(compound, ppm, Double.MAX_VALUE, null);
        if (peak == null)
        {
            return null;
        }
        final double center = compound.getPpm(peak);
        final double peakPixel = getChartData().toPixelX(axis.convert(Unit.PPM, Unit.PTS, center), true);
        // The reach is checked in pixels, not ppm, so it stays the same at any zoom: a peak 4
        // pixels away gets a tip, one 7 pixels away does not.
        if (Math.abs(peakPixel - pixel.getX()) > REACH)
        {
            return null;
        }
        // Peak indices start at 0, so the first peak of a cluster shows as 1.
        return Messages.printf(Messages.peakTipText$, compound.getClusterLabel(peak.getCluster()), peak.getPeak() + 1,
            ppmFormat.format(center));
    }
}
