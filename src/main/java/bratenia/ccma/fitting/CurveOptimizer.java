/*
 * Fits a model to target data by least squares, using damped Gauss-Newton (Levenberg-Marquardt)
 * steps. A caller sets the guess, the target, the model and either a full Jacobian or a per-point
 * gradient, then calls optimize and reads getOptimum and getIterations; optimize throws
 * IllegalStateException if any of these is missing. Each outer pass builds JᵀJ and Jᵀr from the
 * current residuals. It then tries damped steps until one lowers the cost, raising the damping
 * after each rejected or singular attempt and lowering it after an accepted one.
 */
package bratenia.ccma.fitting;

import org.apache.commons.math3.exception.MaxCountExceededException;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.linear.SingularMatrixException;

import java.util.Arrays;

/**
 * Fits the parameters of a model function to target data by least squares, with the
 * Levenberg-Marquardt method. Parameters are kept within their bounds unless the limits are
 * ignored. The options, set by index with {@link #setTolerance(int, double)}, are: 0 the initial
 * damping scale, 1 the gradient tolerance, 2 the relative step tolerance, 3 the tolerance of the
 * sum of squared residuals.
 */
final class CurveOptimizer
{
    /** Computes the model's values at every data point for the parameters. */
    interface ModelFunction
    {
        /**
         * Writes the model's values for the parameters into result, which has the target's length;
         * the residuals are the target minus these values.
         */
        void evaluate(double[] parameters, double[] result);
    }

    /** Computes the model's partial derivatives at one data point. */
    interface GradientFunction
    {
        /**
         * Fills result, sized to the parameter count, with the derivatives at point; the same
         * vector is reused for every point.
         */
        void gradient(int point, double[] parameters, RealVector result);
    }

    /** Computes the model's partial derivatives at every data point, one row a point. */
    interface JacobianFunction
    {
        /**
         * Fills result, already sized points by parameters, so that row i holds the derivatives at
         * point i; it is used instead of the gradient when both are set.
         */
        void jacobian(double[] parameters, RealMatrix result);
    }

    private final double[] options = { 1e-3, 1e-15, 1e-15, 1e-20 };
    private double[] guess;
    private double[] target;
    private double[] lower;
    private double[] upper;
    private ModelFunction model;
    private GradientFunction gradient;
    private JacobianFunction jacobian;
    /**
     * Bounds take effect only after this is set to false, since clamp does nothing while it is
     * true.
     */
    private boolean ignoreLimits = true;
    private int maxIterations = 500;
    private int iterations = 0;
    private double[] optimum;

    void setInitialGuess(final double[] guess) { this.guess = guess.clone(); }

    void setTarget(final double[] target) { this.target = target.clone(); }

    void setLowerBound(final double[] lower) { this.lower = lower == null ? null : lower.clone(); }

    void setUpperBound(final double[] upper) { this.upper = upper == null ? null : upper.clone(); }

    void setModelFunction(final ModelFunction model) { this.model = model; }

    void setGradient(final GradientFunction gradient) { this.gradient = gradient; }

    void setJacobian(final JacobianFunction jacobian) { this.jacobian = jacobian; }

    void setIgnoreLimits(final boolean ignoreLimits) { this.ignoreLimits = ignoreLimits; }

    void setMaxIterations(final int maxIterations) { this.maxIterations = maxIterations; }

    void setTolerance(final int option, final double value)
    {
        options[option] = value;
    }

    int getIterations() { return iterations; }

    double[] getOptimum() { return optimum == null ? null : optimum.clone(); }

    /**
     * Runs the fit from the initial guess.
     *
     * @throws MaxCountExceededException if it does not converge within the maximum iterations
     */
    void optimize()
    {
        if (guess == null || target == null || model == null || (jacobian == null && gradient == null))
        {
            throw new IllegalStateException("the optimizer is not set up");
        }
        final int m = guess.length;
        // The guess is cloned before clamping because clamp changes its argument in place.
        double[] p = clamp(guess.clone());
        double[] residual = residual(p);
        double cost = dot(residual, residual);
        // A negative damping means it is not yet set; the first pass scales it from the diagonal
        // of JᵀJ.
        double mu = -1.0;
        double nu = 2.0;
        iterations = 0;
        optimum = p.clone();
        while (true)
        {
            // A cost at or below option 3 (1e-20 by default) counts as converged, even before any
            // step is taken.
            if (cost <= options[3])
            {
                break;
            }
            if (iterations >= maxIterations)
            {
                optimum = p;
                throw new MaxCountExceededException(maxIterations);
            }
            iterations++;
            final RealMatrix j = jacobianAt(p);
            final RealMatrix a = j.transpose().multiply(j);
            // Because residuals are the target minus the model, this vector points the way that
            // lowers the cost; when its largest entry is within option 1, the point is stationary.
            final RealVector g = j.transpose().operate(new ArrayRealVector(residual, false));
            if (g.getLInfNorm() <= options[1])
            {
                break;
            }
            if (mu < 0.0)
            {
                double maxDiagonal = 0.0;
                for (int i = 0; i < m; i++)
                {
                    maxDiagonal = Math.max(maxDiagonal, a.getEntry(i, i));
                }
                // For example, with a largest diagonal of 200 and option 0 at 1e-3, the damping
                // starts at 0.2; the 1e-12 floor keeps it positive when JᵀJ is zero.
                mu = options[0] * Math.max(maxDiagonal, 1e-12);
            }
            boolean improved = false;
            // Rejected attempts also raise the count, so once it passes the maximum this loop ends
            // and the outer check throws.
            while (!improved && iterations <= maxIterations)
            {
                final RealMatrix damped = a.copy();
                for (int i = 0; i < m; i++)
                {
                    // The damping added to each parameter is scaled by that parameter's own
                    // diagonal entry, so parameters of different scale are damped alike; the 1e-12
                    // floor still makes the system solvable when a diagonal entry is zero.
                    damped.addToEntry(i, i, mu * Math.max(a.getEntry(i, i), 1e-12));
                }
                final RealVector step;
                try
                {
                    step = new LUDecomposition(damped).getSolver().solve(g);
                }
                catch (SingularMatrixException e)
                {
                    // A singular system is handled like a rejected step: the damping grows and the
                    // attempt counts as an iteration.
                    mu *= nu;
                    nu *= 2.0;
                    iterations++;
                    continue;
                }
                // A step shorter than option 2 times the length of the parameters means no further
                // progress is possible, so the current point is kept.
                if (step.getNorm() <= options[2] * (norm(p) + options[2]))
                {
                    optimum = p;
                    return;
                }
                // The trial is clamped to the bounds, so an accepted point stays inside them,
                // although the step taken may then differ from the one solved.
                final double[] trial = clamp(new ArrayRealVector(p).add(step).toArray());
                final double[] trialResidual = residual(trial);
                final double trialCost = dot(trialResidual, trialResidual);
                double predicted = 0.0;
                for (int i = 0; i < m; i++)
                {
                    // This sums to the cost decrease that the linear model predicts for the step:
                    // step · (damping · diagonal · step + g).
                    predicted += step.getEntry(i) * (mu * Math.max(a.getEntry(i, i), 1e-12) * step.getEntry(i) + g.getEntry(i));
                }
                final double rho = predicted > 0.0 ? (cost - trialCost) / predicted : -1.0;
                if (rho > 0.0 && trialCost < cost)
                {
                    p = trial;
                    residual = trialResidual;
                    cost = trialCost;
                    // For example, rho 1 cuts the damping to a third, rho 0.5 leaves it unchanged,
                    // and rho 0.25 multiplies it by 1.125.
                    mu *= Math.max(1.0 / 3.0, 1.0 - Math.pow(2.0 * rho - 1.0, 3));
                    nu = 2.0;
                    improved = true;
                }
                else
                {
                    // Each further rejection grows the damping faster, by 2, then 4, then 8, until
                    // a step is accepted, which resets nu to 2.
                    mu *= nu;
                    nu *= 2.0;
                    iterations++;
                }
            }
            optimum = p;
        }
        optimum = p;
    }

    private double[] residual(final double[] p)
    {
        final double[] values = new double[target.length];
        model.evaluate(p, values);
        for (int i = 0; i < values.length; i++)
        {
            values[i] = target[i] - values[i];
        }
        return values;
    }

    private RealMatrix jacobianAt(final double[] p)
    {
        final RealMatrix j = new Array2DRowRealMatrix(target.length, p.length);
        if (jacobian != null)
        {
            jacobian.jacobian(p, j);
        }
        else
        {
            final RealVector row = new ArrayRealVector(p.length);
            for (int point = 0; point < target.length; point++)
            {
                gradient.gradient(point, p, row);
                j.setRowVector(point, row);
            }
        }
        return j;
    }

    private double[] clamp(final double[] p)
    {
        if (!ignoreLimits)
        {
            for (int i = 0; i < p.length; i++)
            {
                if (lower != null && p[i] < lower[i])
                {
                    p[i] = lower[i];
                }
                if (upper != null && p[i] > upper[i])
                {
                    p[i] = upper[i];
                }
            }
        }
        return p;
    }

    private static double dot(final double[] a, final double[] b)
    {
        double sum = 0.0;
        for (int i = 0; i < a.length; i++)
        {
            sum += a[i] * b[i];
        }
        return sum;
    }

    private static double norm(final double[] a)
    {
        return Math.sqrt(dot(a, a));
    }

    @Override
    public String toString()
    {
        return "CurveOptimizer" + Arrays.toString(optimum);
    }
}
