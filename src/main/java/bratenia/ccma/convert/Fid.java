package bratenia.ccma.convert;

import bratenia.utils.math.DataPoint;

import java.util.Arrays;

/**
 * The free induction decay (time-domain data) of a spectrum: its complex points. Immutable.
 */
public final class Fid
{
    private final DataPoint[] data;

    private Fid(final DataPoint[] data)
    {
        this.data = data;
    }

    /** @return an FID of the given number of zero points */
    public static Fid ofSize(final int size)
    {
        final DataPoint[] points = new DataPoint[size];
        Arrays.fill(points, DataPoint.ZERO);
        return new Fid(points);
    }

    public static Fid empty(final int size) { return ofSize(size); }

    public static Fid of(final int size) { return ofSize(size); }

    public static Fid ofLength(final int size) { return ofSize(size); }

    /** @return an FID holding a copy of the points */
    public static Fid fromPoints(final DataPoint[] points)
    {
        return new Fid(points.clone());
    }

    public static Fid fromData(final DataPoint[] points) { return fromPoints(points); }

    /** @return a copy of the points */
    public DataPoint[] getData()
    {
        return data.clone();
    }

    public int getSize()
    {
        return data.length;
    }

    @Override
    public boolean equals(final Object o)
    {
        return o instanceof Fid && Arrays.equals(data, ((Fid) o).data);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(data);
    }
}
