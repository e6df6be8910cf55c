package bratenia.ccma.core.titration;

import com.google.common.base.Preconditions;

import java.util.Arrays;

/**
 * The chemical shift of a nucleus over pH, for a molecule with n pKa values: the average of the
 * n + 1 shifts of its protonation states, each weighted by the fraction of molecules in that state
 * (Henderson-Hasselbalch). The parameters are the n pKa values followed by the n + 1 shifts, from
 * the most to the least protonated state.
 */
public final class PkaModel
{
    private final double[] parameters;

    public PkaModel(final double[] parameters)
    {
        Preconditions.checkArgument(parameters != null && parameters.length >= 3 && parameters.length % 2 == 1,
            "expected n pKa values and n + 1 shifts");
        this.parameters = parameters.clone();
    }

    public int getPkaCount()
    {
        return parameters.length / 2;
    }

    public double getPka(final int index)
    {
        Preconditions.checkElementIndex(index, getPkaCount());
        return parameters[index];
    }

    public double getShift(final int index)
    {
        Preconditions.checkElementIndex(index, getPkaCount() + 1);
        return parameters[getPkaCount() + index];
    }

    /** @return the shift at the pH */
    public double evaluate(final double ph)
    {
        return evaluate(ph, parameters);
    }

    /** @return the shift at the pH of the model with the parameters */
    public static double evaluate(final double ph, final double[] parameters)
    {
        final int n = parameters.length / 2;
        // log10 of each state's population relative to the fully protonated one
        final double[] logs = new double[n + 1];
        double max = 0.0;
        for (int j = 1; j <= n; j++)
        {
            logs[j] = logs[j - 1] + ph - parameters[j - 1];
            max = Math.max(max, logs[j]);
        }
        double weighted = 0.0;
        double total = 0.0;
        for (int j = 0; j <= n; j++)
        {
            final double population = Math.pow(10.0, logs[j] - max);
            weighted += population * parameters[n + j];
            total += population;
        }
        return weighted / total;
    }

    @Override
    public String toString()
    {
        return "PkaModel" + Arrays.toString(parameters);
    }
}
