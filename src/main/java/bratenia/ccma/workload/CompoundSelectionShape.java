package bratenia.ccma.workload;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.graph.view.GraphView;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The line of a compound on a spectrum: the sum of the Lorentzian peaks of its clusters (or of the
 * selected peaks only), in the points of the spectral axis. Each peak is read as the compound's
 * integral reads it: its value in ppm is the centre, its error times the axis' points per SI the
 * height and its weight times the axis' points per standard width the full width at half height.
 * The errors are those at the compound's concentration (its unit), so the line, scaled or not, is
 * at that concentration.
 */
public class CompoundSelectionShape extends PeakShapes {
    private final SpectralAxis axis;
    private final AcwrValue[] peaks;

    /**
     * @param selection the peaks to draw; null draws them all, an empty set none
     * @param scaled whether the line is the compound's at its concentration, as it always is
     */
    public CompoundSelectionShape(final Compound compound, final SpectralAxis axis, final Collection<ClusterIndex> selection,
            final boolean scaled) {
        this(compound, axis, selection, -1.0, scaled);
    }

    /**
     * @param systemWidth a width (points) for every peak instead of its own, when positive
     */
    public CompoundSelectionShape(final Compound compound, final SpectralAxis axis, final Collection<ClusterIndex> selection,
            final double systemWidth, final boolean scaled) {
        this(axis, buildPeaks(compound, axis, selection, systemWidth, scaled));
    }

    /** The scaled line of the compound on the spectrum the graph shows. */
    public CompoundSelectionShape(final Compound compound, final Collection<ClusterIndex> selection, final GraphView graph) {
        this(compound, graph.getGraphModelProvider().getSpectrum(), selection, true);
    }

    private CompoundSelectionShape(final SpectralAxis axis, final AcwrValue[] peaks) {
        super(peaks);
        this.axis = axis;
        this.peaks = peaks;
    }

    private static AcwrValue[] buildPeaks(final Compound compound, final SpectralAxis axis,
            final Collection<ClusterIndex> selection, final double systemWidth, final boolean scaled) {
        final List<AcwrValue> result = new ArrayList<>();
        if (compound == null || axis == null) {
            return new AcwrValue[0];
        }
        for (int cluster = 0; cluster < compound.getClusterCount(); cluster++) {
            for (int peak = 0; peak < compound.getPeakCount(cluster); peak++) {
                if (selection != null && !selection.contains(new ClusterIndex(cluster, peak))) {
                    continue;
                }
                final double width = systemWidth > 0 ? systemWidth : axis.getSizePpsw() * compound.getCellWeight(cluster, peak);
                result.add(AcwrValue.of(axis.getSizeSw() * compound.getCellError(cluster, peak),
                        axis.convertUnit(Unit.PPM, Unit.PTS, compound.getCellValue(cluster, peak)),
                        width));
            }
        }
        return result.toArray(new AcwrValue[0]);
    }

    /** The height of the line at its highest peak centre, in points; 0 with no peaks. */
    public double getPosition() {
        double max = 0.0;
        for (AcwrValue p : peaks) {
            max = Math.max(max, evaluate(p.center));
        }
        return max;
    }

    /** The span of the peaks, each with its width either side, in points; 0 with no peaks. */
    public double getWidth() {
        double low = Double.POSITIVE_INFINITY, high = Double.NEGATIVE_INFINITY;
        for (AcwrValue p : peaks) {
            low = Math.min(low, p.center - p.width);
            high = Math.max(high, p.center + p.width);
        }
        return peaks.length == 0 ? 0.0 : high - low;
    }

    /** The mean height of the peaks, weighted by their areas, in points. */
    public double getPhaseWidth() {
        return getAverage();
    }

    /**
     * The root mean square of this line over the points the peaks span (the size of the line that
     * autofit compares with the noise); 0 when there is no data or no peak.
     */
    public double residual() {
        final double[] data = axis == null ? null : axis.getFreqData();
        if (data == null || peaks.length == 0) {
            return 0.0;
        }
        double low = Double.POSITIVE_INFINITY, high = Double.NEGATIVE_INFINITY;
        for (AcwrValue p : peaks) {
            low = Math.min(low, p.center - p.width);
            high = Math.max(high, p.center + p.width);
        }
        final int from = (int) Math.max(0, Math.floor(low));
        final int to = (int) Math.min(data.length - 1, Math.ceil(high));
        double sum = 0.0;
        int n = 0;
        for (int i = from; i <= to; i++) {
            final double d = evaluate(i);
            sum += d * d;
            n++;
        }
        return n == 0 ? 0.0 : Math.sqrt(sum / n);
    }

    /** Adds the line to (or, with subtract, takes it from) each of the given data arrays, point by point. */
    public void apply(final boolean subtract, final double[][] data) {
        final double sign = subtract ? -1.0 : 1.0;
        for (double[] values : data) {
            for (int i = 0; i < values.length; i++) {
                values[i] += sign * evaluate(i);
            }
        }
    }

    /** The lowest and highest points of the line between start and end (see {@link Curve#findExtrema}). */
    public void computeExtrema(final double start, final double end, final double[] x, final double[] y) {
        Preconditions.checkArgument(x.length >= 2 && y.length >= 2);
        findExtrema(start, end, x, y);
    }
}
