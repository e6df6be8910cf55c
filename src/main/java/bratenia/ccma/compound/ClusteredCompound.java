package bratenia.ccma.compound;

import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.compound.event.CompoundListener;
import bratenia.ccma.core.units.PH;
import bratenia.utils.expr.Expression;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * A compound whose signal is made of clusters of peaks. Each peak (a cell of its cluster) has a
 * center (ppm), a width and a height, each an {@link Expression}, plus phase, ratio and area
 * expressions; each cluster has the bounds its transform may move within. Listeners hear
 * {@link CompoundListener#peakDataChanged()} after every change. Access is synchronized on the
 * instance.
 */
public abstract class ClusteredCompound extends AbstractCompound
{
    /**
     * The values expressions are evaluated with, taken from a spectral axis: points per standard
     * width (ppsw, the unit peak widths are given in: {@link SpectralAxis#getHzWidth()}), per Hz
     * (pphz) and per ppm (ppppm), the sweep width in Hz (sw) and the magnet frequency in MHz (freq).
     * Without an axis all conversions are 1.
     */
    public static final class Params extends HashMap<String, Double>
    {
        private static final long serialVersionUID = 1L;

        public Params()
        {
            put("ppsw", 1.0);
            put("pphz", 1.0);
            put("ppppm", 1.0);
            put("sw", 1.0);
            put("freq", 1.0);
            put("ph", PH.DEFAULT.getValue());
        }

        public Params(final SpectralAxis axis)
        {
            final double pphz = axis.pointsPerHz();
            put("ppsw", axis.getHzWidth());
            put("pphz", pphz);
            put("ppppm", pphz * axis.getMagnetFreq());
            put("sw", axis.getSpectralWidth());
            put("freq", axis.getMagnetFreq());
            put("ph", axis.getPh().getValue()); // read by pH-sensitive peaks (phcurve)
        }

        /** @return the named value; NaN if there is none */
        public double getParameter(final String name)
        {
            final Double v = get(name);
            return v == null ? Double.NaN : v;
        }
    }

    /** One peak of a cluster. */
    public static final class Peak
    {
        Expression value;
        Expression weight;
        Expression error;
        Expression phase = Expression.EMPTY;
        Expression ratio = Expression.EMPTY;
        Expression area = Expression.EMPTY;
        Object state;

        Peak(final Expression value, final Expression weight, final Expression error)
        {
            this.value = Objects.requireNonNull(value);
            this.weight = Objects.requireNonNull(weight);
            this.error = Objects.requireNonNull(error);
        }

        Peak(final Peak p)
        {
            this(p.value, p.weight, p.error);
            phase = p.phase;
            ratio = p.ratio;
            area = p.area;
            state = p.state;
        }

        /** @return true if one of the peak's expressions uses the named parameter */
        public boolean hasParameter(final String name)
        {
            for (final Expression e : new Expression[] { value, weight, error, phase, ratio, area })
                if (e.usesVariable(name))
                    return true;
            return false;
        }

        @Override
        public boolean equals(final Object o)
        {
            if (!(o instanceof Peak))
                return false;
            final Peak p = (Peak) o;
            return value.equals(p.value) && weight.equals(p.weight) && error.equals(p.error) && phase.equals(p.phase)
                && ratio.equals(p.ratio) && area.equals(p.area) && Objects.equals(state, p.state);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(value, weight, error);
        }
    }

    /** One cluster: its peaks and the bounds of its transform. */
    static final class Group
    {
        final List<Peak> peaks = new ArrayList<>();
        Expression lower = Expression.MINIMUM;
        Expression upper = Expression.MAXIMUM;
        Expression height = Expression.of(1.0);
        Expression width = Expression.of(1.0);
        LineShape lineShape;
        boolean visible = true;
        Object data;

        Group copy()
        {
            final Group g = new Group();
            peaks.forEach(p -> g.peaks.add(new Peak(p)));
            g.lower = lower;
            g.upper = upper;
            g.height = height;
            g.width = width;
            g.lineShape = lineShape;
            g.visible = visible;
            g.data = data;
            return g;
        }

        @Override
        public boolean equals(final Object o)
        {
            return o instanceof Group && peaks.equals(((Group) o).peaks) && lower.equals(((Group) o).lower)
                && upper.equals(((Group) o).upper) && height.equals(((Group) o).height)
                && width.equals(((Group) o).width);
        }

        @Override
        public int hashCode()
        {
            return peaks.hashCode();
        }
    }

    private final List<Group> groups = new ArrayList<>();
    private Expression scale = Expression.of(1.0);

    protected ClusteredCompound()
    {
        super();
    }

    protected ClusteredCompound(final ClusteredCompound source)
    {
        super(source);
        synchronized (source)
        {
            source.groups.forEach(g -> groups.add(g.copy()));
            scale = source.scale;
        }
    }

    /** @return the profile's reference to this compound: its UUID, version and name */
    public abstract bratenia.ccma.app.data.compound.model.Compound getCompound();

    /** Tells the listeners that the clusters or peaks changed. */
    @SuppressWarnings("unchecked")
    protected final void firePeakDataChanged()
    {
        getDispatcher().publish(l -> ((CompoundListener) l).peakDataChanged());
    }

    final synchronized Group group(final int cluster)
    {
        return groups.get(cluster);
    }

    final synchronized Peak peak(final int cluster, final int peak)
    {
        return groups.get(cluster).peaks.get(peak);
    }

    // ---- clusters ------------------------------------------------------------------------------

    public synchronized int getClusterCount()
    {
        return groups.size();
    }

    /** @return the number of peaks of the cluster */
    public synchronized int getExpressionCount(final int cluster)
    {
        return groups.get(cluster).peaks.size();
    }

    public int getPeakCount(final int cluster) { return getExpressionCount(cluster); }

    public int peakCount(final int cluster) { return getExpressionCount(cluster); }

    public int getClusterSize(final int cluster) { return getExpressionCount(cluster); }

    public int getLineCount(final int cluster) { return getExpressionCount(cluster); }

    public int getHandleCount(final int cluster) { return getExpressionCount(cluster); }

    public int getCount(final int cluster) { return getExpressionCount(cluster); }

    public int getValueCount(final int cluster) { return getExpressionCount(cluster); }

    public int getClusterPeakCount(final int cluster) { return getExpressionCount(cluster); }

    /** @return the cluster's name as shown: its number, counted from 1 */
    public String getClusterLabel(final int cluster)
    {
        return Integer.toString(cluster + 1);
    }

    /** Inserts an empty cluster at the index, drawn with the line shape (null: the default). */
    protected void insertCluster(final int cluster, final LineShape lineShape)
    {
        checkWritable();
        synchronized (this)
        {
            final Group g = new Group();
            g.lineShape = lineShape;
            groups.add(cluster, g);
        }
        firePeakDataChanged();
    }

    public void removeCluster(final int cluster)
    {
        checkWritable();
        synchronized (this)
        {
            groups.remove(cluster);
        }
        firePeakDataChanged();
    }

    /** Appends an empty cluster, which the generate-cluster job then fills and its undo removes again. */
    public void clear()
    {
        insertCluster(getClusterCount(), null);
    }

    /** Drops what a subclass derived from the clusters; called, holding the lock, after they were replaced. */
    void invalidateCaches()
    {
    }

    /** @return a copy of the cluster, which {@link #insertClusterState} puts back */
    public Object copyClusterState(final int cluster)
    {
        return group(cluster).copy();
    }

    public void insertClusterState(final int cluster, final Object state)
    {
        checkWritable();
        synchronized (this)
        {
            insertCluster(cluster, null);
            groups.set(cluster, ((Group) state).copy());
            invalidateCaches();
        }
        firePeakDataChanged();
    }

    /** Puts a copy of a cluster taken by {@link #copyClusterState} in place of the cluster at the index. */
    public void replaceClusterState(final int cluster, final Object state)
    {
        checkWritable();
        synchronized (this)
        {
            groups.set(cluster, ((Group) state).copy());
            invalidateCaches();
        }
        firePeakDataChanged();
    }

    /** Removes clusters from the end, or adds empty ones, until there are count. */
    public void setClusterCount(final int count)
    {
        checkWritable();
        synchronized (this)
        {
            while (groups.size() > count)
                removeCluster(groups.size() - 1);
            while (groups.size() < count)
                insertCluster(groups.size(), null);
        }
        firePeakDataChanged();
    }

    /** @return a copy of all clusters and peaks, which {@link #setPeakData} puts back */
    public synchronized List<Object> getPeakData()
    {
        final List<Object> data = new ArrayList<>();
        groups.forEach(g -> data.add(g.copy()));
        return data;
    }

    /** Replaces all clusters and peaks and tells the listeners. */
    public void setPeakData(final List<?> data)
    {
        checkWritable();
        synchronized (this)
        {
            setClusterCount(data.size());
            for (int c = 0; c < data.size(); c++)
                groups.set(c, ((Group) data.get(c)).copy());
            invalidateCaches();
        }
        firePeakDataChanged();
    }

    public Expression getLowerBoundExpression(final int cluster) { return group(cluster).lower; }

    public Expression getUpperBoundExpression(final int cluster) { return group(cluster).upper; }

    public void setLowerBoundExpression(final int cluster, final Expression min)
    {
        checkWritable();
        synchronized (this)
        {
            group(cluster).lower = Objects.requireNonNull(min);
        }
        firePeakDataChanged();
    }

    public void setUpperBoundExpression(final int cluster, final Expression max)
    {
        checkWritable();
        synchronized (this)
        {
            group(cluster).upper = Objects.requireNonNull(max);
        }
        firePeakDataChanged();
    }

    /** @return the expression that scales the heights of all peaks */
    public synchronized Expression getScaleExpression()
    {
        return scale;
    }

    public void setScaleExpression(final Expression scale)
    {
        checkWritable();
        synchronized (this)
        {
            this.scale = Objects.requireNonNull(scale);
        }
        firePeakDataChanged();
    }

    // ---- peaks ---------------------------------------------------------------------------------

    /** @return the peak, whose {@link Peak#hasParameter} tells which parameters it depends on */
    public Peak getPeak(final int cluster, final int peak)
    {
        return peak(cluster, peak);
    }

    /** Inserts a peak with the given center, width and height into the cluster. */
    public void insertExpression(final int cluster, final int expression, final Expression value,
        final Expression weight, final Expression error)
    {
        checkWritable();
        synchronized (this)
        {
            groups.get(cluster).peaks.add(expression, new Peak(value, weight, error));
        }
        firePeakDataChanged();
    }

    public void removeExpression(final int cluster, final int expression)
    {
        checkWritable();
        synchronized (this)
        {
            groups.get(cluster).peaks.remove(expression);
        }
        firePeakDataChanged();
    }

    /** @return the peak's center in ppm, as an expression */
    public Expression getValueExpression(final int cluster, final int expression) { return peak(cluster, expression).value; }

    /** @return the peak's width, as an expression */
    public Expression getWeightExpression(final int cluster, final int expression) { return peak(cluster, expression).weight; }

    /** @return the peak's height, as an expression */
    public Expression getErrorExpression(final int cluster, final int expression) { return peak(cluster, expression).error; }

    /** @return the peak's width in the form {@link bratenia.ccma.common.PhaseUtils} writes it: the same expression */
    public Expression getPhaseExpression(final int cluster, final int expression) { return getWeightExpression(cluster, expression); }

    /** @return the peak's height in the form PhaseUtils writes it (relative to the width): the same expression */
    public Expression getRatioExpression(final int cluster, final int expression) { return getErrorExpression(cluster, expression); }

    public void setValueExpression(final int cluster, final int expression, final Expression value)
    {
        checkWritable();
        synchronized (this)
        {
            peak(cluster, expression).value = Objects.requireNonNull(value);
        }
        firePeakDataChanged();
    }

    public void setWeightExpression(final int cluster, final int expression, final Expression weight)
    {
        checkWritable();
        synchronized (this)
        {
            peak(cluster, expression).weight = Objects.requireNonNull(weight);
        }
        firePeakDataChanged();
    }

    public void setErrorExpression(final int cluster, final int expression, final Expression error)
    {
        checkWritable();
        synchronized (this)
        {
            peak(cluster, expression).error = Objects.requireNonNull(error);
        }
        firePeakDataChanged();
    }

    public void setPhaseExpression(final int cluster, final int expression, final Expression phase)
    {
        setWeightExpression(cluster, expression, phase);
    }

    public void setRatioExpression(final int cluster, final int expression, final Expression ratio)
    {
        setErrorExpression(cluster, expression, ratio);
    }

    @Override
    public boolean equals(final Object o)
    {
        if (!super.equals(o) || !(o instanceof ClusteredCompound))
            return false;
        final ClusteredCompound c = (ClusteredCompound) o;
        // The other compound's clusters and scale are copied under its own lock, one lock at a time.
        final List<Object> otherGroups = c.getPeakData();
        final Expression otherScale = c.getScaleExpression();
        synchronized (this)
        {
            return groups.equals(otherGroups) && scale.equals(otherScale);
        }
    }

    @Override
    public int hashCode()
    {
        return super.hashCode();
    }

}
