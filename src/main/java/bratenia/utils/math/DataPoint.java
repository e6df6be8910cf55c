package bratenia.utils.math;

import java.util.Locale;

/**
 * One complex data point of a spectrum or FID: a real and an imaginary part. Immutable.
 */
public final class DataPoint
{
    public static final DataPoint ZERO = new DataPoint(0.0, 0.0);

    /** the padding value of an empty position */
    public static final DataPoint EMPTY = ZERO;

    private final double real;
    private final double imaginary;

    public DataPoint(final double real, final double imaginary)
    {
        this.real = real;
        this.imaginary = imaginary;
    }

    public double getReal() { return real; }

    public double getImaginary() { return imaginary; }

    public double real() { return real; }

    public double imag() { return imaginary; }

    public DataPoint add(final DataPoint other)
    {
        return new DataPoint(real + other.real, imaginary + other.imaginary);
    }

    public DataPoint multiply(final DataPoint other)
    {
        return new DataPoint(real * other.real - imaginary * other.imaginary,
            real * other.imaginary + imaginary * other.real);
    }

    public DataPoint divide(final DataPoint other)
    {
        final double d = other.real * other.real + other.imaginary * other.imaginary;
        return new DataPoint((real * other.real + imaginary * other.imaginary) / d,
            (imaginary * other.real - real * other.imaginary) / d);
    }

    /** @return this point with its real part moved by the given offset */
    public DataPoint shifted(final double offset)
    {
        return new DataPoint(real + offset, imaginary);
    }


    /** @return "real imaginary", as written to trace files */
    public String format()
    {
        return String.format(Locale.ROOT, "%s %s", real, imaginary);
    }

    @Override
    public boolean equals(final Object o)
    {
        return o instanceof DataPoint && Double.compare(real, ((DataPoint) o).real) == 0
            && Double.compare(imaginary, ((DataPoint) o).imaginary) == 0;
    }

    @Override
    public int hashCode()
    {
        return Double.hashCode(real) * 31 + Double.hashCode(imaginary);
    }

    @Override
    public String toString()
    {
        return format();
    }
}
