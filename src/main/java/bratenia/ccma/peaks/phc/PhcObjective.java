package bratenia.ccma.peaks.phc;

import bratenia.ccma.core.titration.PkaModel;

import com.google.common.base.Preconditions;

import org.apache.commons.math3.analysis.MultivariateFunction;

/**
 * The sum of squared differences between the shifts a pKa model gives at the measured pH values
 * and the measured shifts.
 */
final class PhcObjective implements MultivariateFunction
{
    private final double[] ph;
    private final double[] shifts;

    PhcObjective(final double[] ph, final double[] shifts)
    {
        Preconditions.checkArgument(ph.length == shifts.length);
        this.ph = ph.clone();
        this.shifts = shifts.clone();
    }

    @Override
    public double value(final double[] parameters)
    {
        double sum = 0.0;
        for (int i = 0; i < ph.length; i++)
        {
            final double d = PkaModel.evaluate(ph[i], parameters) - shifts[i];
            sum += d * d;
        }
        return sum;
    }
}
