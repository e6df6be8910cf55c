package bratenia.ccma.workload;

import bratenia.ccma.common.DistributionFactory;
import bratenia.ccma.core.common.peaks.PeakSet;
import bratenia.ccma.core.data.fit.FitConfig;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * The simulated spectrum of spin systems as a curve over the points of the axis: each line of the
 * given PeakSets (positions and widths in points, intensities as heights) is a Lorentzian, times the
 * factor given for its PeakSet.
 */
public final class FitFunction implements Curve
{
    /** Each line: {centre, height, squared width (full width at half height)}. */
    private final List<double[]> lines = Lists.newArrayList();
    private final FitConfig config;
    /** The view or pane the curve is drawn in, or null. */
    private final Object owner;

    /** A curve without lines. */
    public FitFunction()
    {
        this.config = FitConfig.EXACT;
        this.owner = null;
    }

    /** The lines of some groups of one PeakSet, times the scale. */
    public FitFunction(final PeakSet lines, final int[] groups, final double scale, final Object owner)
    {
        this.config = FitConfig.EXACT;
        this.owner = owner;
        for (final int group : groups)
            add(lines, group, scale);
    }

    /** All lines of each PeakSet, times its factor. */
    public FitFunction(final Map<?, ?> scales, final Object owner)
    {
        this(scales, FitConfig.EXACT, owner);
    }

    /** All lines of each PeakSet, times its factor, evaluated as the config says (null: exactly). */
    public FitFunction(final Map<?, ?> scales, final FitConfig config)
    {
        this(scales, config, null);
    }

    private FitFunction(final Map<?, ?> scales, final FitConfig config, final Object owner)
    {
        this.config = config == null ? FitConfig.EXACT : config;
        this.owner = owner;
        for (final Map.Entry<?, ?> entry : scales.entrySet())
        {
            final PeakSet set = (PeakSet) entry.getKey();
            for (int group = 0; group < set.getSpinDefCount(); group++)
                add(set, group, ((Number) entry.getValue()).doubleValue());
        }
    }

    private void add(final PeakSet set, final int group, final double scale)
    {
        final double width = set.getLineWidth(group);
        if (!(width > 0))
            return;
        for (int p = 0; p < set.getPeakCount(group); p++)
        {
            final double height = scale * set.getIntensity(group, p);
            lines.add(new double[] { set.getPeakPosition(group, p), height, width * width });
        }
    }

    public Object getOwner()
    {
        return owner;
    }

    @Override
    public double evaluate(final double x)
    {
        final double cutoff = config.getCutoffWidths();
        double sum = 0;
        for (final double[] line : lines)
            if (Math.abs(x - line[0]) <= cutoff * Math.sqrt(line[2]))
                sum += DistributionFactory.lorentzianSquaredWidth(x, line[1], line[0], line[2]);
        return sum;
    }

    @Override
    public void findExtrema(final double start, final double end, final double[] x, final double[] y)
    {
        Curves.scanExtrema(this, start, end, x, y);
    }

    /** Same as findExtrema: the lowest and highest points between start and end. */
    public void computeBounds(final double start, final double end, final double[] x, final double[] y)
    {
        findExtrema(start, end, x, y);
    }

    /** @return the highest value of the curve at the centre of one of its lines, 0 without lines */
    public double getHeight()
    {
        double height = 0;
        for (final double[] line : lines)
            height = Math.max(height, evaluate(line[0]));
        return height;
    }

    @Override
    public boolean isEmpty()
    {
        return lines.isEmpty();
    }
}
