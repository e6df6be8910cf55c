package bratenia.ccma.core.simulation.lineshape;

import bratenia.ccma.common.DistributionFactory;

import com.google.common.base.Preconditions;

import java.util.Arrays;

/**
 * The simulated spectrum of one spin system: its peaks (multiplets), each a set of Lorentzian
 * lines given by position (points) and intensity, all of one width (full width at half height, points). Line shapes
 * with the same lines are equal.
 */
public final class LineShape
{
    private final double[][] positions;
    private final double[][] intensities;
    private final double width;

    public LineShape(final double[][] positions, final double[][] intensities, final double width)
    {
        Preconditions.checkArgument(positions.length == intensities.length);
        this.positions = new double[positions.length][];
        this.intensities = new double[positions.length][];
        for (int i = 0; i < positions.length; i++)
        {
            Preconditions.checkArgument(positions[i].length == intensities[i].length);
            this.positions[i] = positions[i].clone();
            this.intensities[i] = intensities[i].clone();
        }
        this.width = width;
    }

    public int getPeakCount()
    {
        return positions.length;
    }

    public int getPointCount(final int peak)
    {
        return positions[peak].length;
    }

    /** @return the position, in points, of the peak's line */
    public double getPosition(final int peak, final int point)
    {
        return positions[peak][point];
    }

    public double getIntensity(final int peak, final int point)
    {
        return intensities[peak][point];
    }

    public double getWidth()
    {
        return width;
    }

    /** @return the sum of all lines at the position x (points) */
    public double evaluate(final double x)
    {
        double sum = 0.0;
        for (int i = 0; i < positions.length; i++)
            for (int j = 0; j < positions[i].length; j++)
                sum += DistributionFactory.lorentzian(x, intensities[i][j], positions[i][j], width);
        return sum;
    }

    @Override
    public boolean equals(final Object o)
    {
        return o instanceof LineShape && width == ((LineShape) o).width
            && Arrays.deepEquals(positions, ((LineShape) o).positions)
            && Arrays.deepEquals(intensities, ((LineShape) o).intensities);
    }

    @Override
    public int hashCode()
    {
        return 31 * Arrays.deepHashCode(positions) + Arrays.deepHashCode(intensities);
    }
}
