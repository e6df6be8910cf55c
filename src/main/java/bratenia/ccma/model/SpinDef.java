package bratenia.ccma.model;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * A spin definition: a group of equivalent protons at one chemical shift, with its line width and
 * the first-order J-splits (modifiers) applied to its lines. Also the "site" of SpinSystemModel.
 */
public class SpinDef
{
    /** Property indices of getProperty/setProperty. */
    public static final int CENTER_PPM = 0, WIDTH_SW = 1, NUM_PROTONS = 2;
    /** Split property indices: a split's factor and its Hz. */
    public static final int SPLIT_FACTOR = 0, SPLIT_HZ = 1;

    private int numProtons = 1;
    private double centerPpm;
    private double widthSw = 1.0;
    private int flags;
    /** Each split: {factor, Hz}. */
    private final List<double[]> splits = Lists.newArrayList();

    public SpinDef()
    {
    }

    public SpinDef(final int numProtons, final double centerPpm, final double widthSw)
    {
        setSpinCount(numProtons);
        this.centerPpm = centerPpm;
        setWidth(widthSw);
    }

    public SpinDef(final SpinDef that)
    {
        this.numProtons = that.numProtons;
        this.centerPpm = that.centerPpm;
        this.widthSw = that.widthSw;
        this.flags = that.flags;
        for (final double[] s : that.splits)
            splits.add(s.clone());
    }

    /** @return the number of spins (protons) this definition stands for */
    public int getSpinCount() { return numProtons; }

    public void setSpinCount(final int numProtons)
    {
        if (numProtons < 1)
            throw new IllegalArgumentException("at least one proton");
        this.numProtons = numProtons;
    }

    public double getWidth() { return widthSw; }

    public void setWidth(final double widthSw)
    {
        if (Double.isNaN(widthSw) || widthSw < 0)
            throw new IllegalArgumentException("invalid width");
        this.widthSw = widthSw;
    }

    public double getCenterPpm() { return centerPpm; }

    public void setCenterPpm(final double centerPpm)
    {
        if (Double.isNaN(centerPpm) || Double.isInfinite(centerPpm))
            throw new IllegalArgumentException("invalid center");
        this.centerPpm = centerPpm;
    }

    /** @return the number of splits */
    public int getSplitCount() { return splits.size(); }

    /** Sets one value of split index; index == getSplitCount() appends a new split of factor 1, 0 Hz. */
    public void setSplitProperty(final int index, final int propIndex, final double value)
    {
        if (index == splits.size())
            splits.add(new double[] { 1, 0 });
        if (propIndex == SPLIT_FACTOR && (value < 1 || value != Math.rint(value)))
            throw new IllegalArgumentException("invalid split factor " + value);
        if (propIndex == SPLIT_HZ && (Double.isNaN(value) || value < 0))
            throw new IllegalArgumentException("invalid split Hz " + value);
        splits.get(index)[propIndex] = value;
    }

    public double getSplitProperty(final int index, final int propIndex)
    {
        return splits.get(index)[propIndex];
    }

    /** Inserts a split of the factor (1 or more) and Hz (0 or more) at the index. */
    public void insertSplit(final int index, final int factor, final double hz)
    {
        if (factor < 1 || Double.isNaN(hz) || hz < 0)
            throw new IllegalArgumentException("invalid split " + factor + " x " + hz + " Hz");
        splits.add(index, new double[] { factor, hz });
    }

    public void removeSplit(final int index)
    {
        splits.remove(index);
    }

    public int getSplitFactor(final int index) { return (int) splits.get(index)[SPLIT_FACTOR]; }

    public double getSplitHz(final int index) { return splits.get(index)[SPLIT_HZ]; }

    /** Sets the flag bits. */
    public void setFlag(final int value) { this.flags = value; }

    /** @return 1 when the flag bit is set, else 0 */
    public int getFlag(final int bit) { return (flags >> bit) & 1; }

    public double getProperty(final int propIndex)
    {
        switch (propIndex)
        {
        case CENTER_PPM: return centerPpm;
        case WIDTH_SW: return widthSw;
        case NUM_PROTONS: return numProtons;
        default: throw new IllegalArgumentException("no property " + propIndex);
        }
    }

    public void setProperty(final int propIndex, final double value)
    {
        switch (propIndex)
        {
        case CENTER_PPM: setCenterPpm(value); break;
        case WIDTH_SW: setWidth(value); break;
        case NUM_PROTONS: setSpinCount((int) value); break;
        default: throw new IllegalArgumentException("no property " + propIndex);
        }
    }

    @Override
    public String toString()
    {
        return "[SpinDef: " + numProtons + "H at " + centerPpm + " ppm, " + splits.size() + " splits]";
    }
}
