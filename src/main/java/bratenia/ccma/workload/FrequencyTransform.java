package bratenia.ccma.workload;

/**
 * A spectrum's values (one per point) as a curve: linear between points, zero outside them.
 */
public class FrequencyTransform implements Curve
{
    private double[] data;

    /** @param data the values, or null for none yet */
    public FrequencyTransform(final double[] data)
    {
        this.data = data;
    }

    public void setData(final double[] data)
    {
        this.data = data;
    }

    public void setFrequencyData(final double[] data)
    {
        setData(data);
    }

    /** Shows the given values from now on. */
    public void apply(final double[] data)
    {
        setData(data);
    }

    @Override
    public double evaluate(final double x)
    {
        return transform(x);
    }

    /** @return the value at point x; subclasses map x or the value */
    public double transform(final double x)
    {
        if (data == null || data.length == 0 || x < 0 || x > data.length - 1)
            return 0.0;
        final int i = (int) Math.floor(x);
        if (i >= data.length - 1)
            return data[data.length - 1];
        final double f = x - i;
        return data[i] * (1.0 - f) + data[i + 1] * f;
    }

    @Override
    public boolean isEmpty()
    {
        return data == null || data.length == 0;
    }

    @Override
    public void findExtrema(final double start, final double end, final double[] x, final double[] y)
    {
        Curves.scanExtrema(this, start, end, x, y);
    }
}
