package bratenia.ccma.core.engine.fit.sum;

import bratenia.ccma.core.engine.fit.FitOptions;
import bratenia.ccma.core.simulation.lineshape.LineShape;
import bratenia.ccma.common.DistributionFactory;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * The weighted sum of several simulated line shapes, e.g. the spin systems of a simulation each
 * scaled by its factor. Positions are in points, like those of the line shapes.
 */
public final class LineShapeSum {
    private static final double GOLDEN = (Math.sqrt(5.0) - 1.0) / 2.0;

    private final ImmutableMap<LineShape, Double> weights;
    private final FitOptions options;
    private double maximum = Double.NaN;
    private double maximumPosition = Double.NaN;

    /**
     * @param weights each line shape with the factor it is multiplied by
     * @param options how the sum is evaluated; {@code null} for {@link FitOptions#DEFAULT}
     */
    public LineShapeSum(final Map<LineShape, Double> weights, final FitOptions options) {
        Preconditions.checkNotNull(weights);
        this.weights = ImmutableMap.copyOf(weights);
        this.options = FitOptions.orDefault(options);
    }

    public Map<LineShape, Double> getWeights() {
        return weights;
    }

    public FitOptions getOptions() {
        return options;
    }

    /** Whether the sum has no lines. */
    public boolean isEmpty() {
        for (LineShape shape : weights.keySet()) {
            for (int peak = 0; peak < shape.getPeakCount(); peak++) {
                if (shape.getPointCount(peak) > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The value of the sum at x (points). */
    public double evaluate(final double x) {
        final double cutoff = options.getCutoffWidths();
        double sum = 0.0;
        for (Map.Entry<LineShape, Double> entry : weights.entrySet()) {
            final LineShape shape = entry.getKey();
            final double weight = entry.getValue();
            final double width = shape.getWidth();
            for (int peak = 0; peak < shape.getPeakCount(); peak++) {
                for (int point = 0; point < shape.getPointCount(peak); point++) {
                    final double position = shape.getPosition(peak, point);
                    if (Double.isInfinite(cutoff) || Math.abs(x - position) <= cutoff * width) {
                        sum += weight * DistributionFactory.lorentzian(x, shape.getIntensity(peak, point), position, width);
                    }
                }
            }
        }
        return sum;
    }

    /**
     * The highest value of the sum; 0 for a sum without lines. The maximum of a sum of Lorentzian
     * lines lies within a width of one of the line centres, so each centre is tried and the
     * best one refined by a golden-section search over its neighbourhood.
     */
    public double getMaximum() {
        locateMaximum();
        return maximum;
    }

    /** Where (points) the sum is highest; NaN for a sum without lines. */
    public double getMaximumPosition() {
        locateMaximum();
        return maximumPosition;
    }

    private void locateMaximum() {
        if (!Double.isNaN(maximum)) {
            return;
        }
        double bestValue = Double.NEGATIVE_INFINITY;
        double bestPosition = Double.NaN;
        double bestWidth = 0.0;
        for (LineShape shape : weights.keySet()) {
            for (int peak = 0; peak < shape.getPeakCount(); peak++) {
                for (int point = 0; point < shape.getPointCount(peak); point++) {
                    final double position = shape.getPosition(peak, point);
                    final double value = evaluate(position);
                    if (value > bestValue) {
                        bestValue = value;
                        bestPosition = position;
                        bestWidth = shape.getWidth();
                    }
                }
            }
        }
        if (Double.isNaN(bestPosition)) {
            maximum = 0.0;
            return;
        }
        // Golden-section search for the maximum within one width of the best centre.
        double lo = bestPosition - bestWidth;
        double hi = bestPosition + bestWidth;
        double x1 = hi - GOLDEN * (hi - lo);
        double x2 = lo + GOLDEN * (hi - lo);
        double f1 = evaluate(x1);
        double f2 = evaluate(x2);
        for (int step = 0; step < options.getRefinementSteps(); step++) {
            if (f1 < f2) {
                lo = x1;
                x1 = x2;
                f1 = f2;
                x2 = lo + GOLDEN * (hi - lo);
                f2 = evaluate(x2);
            } else {
                hi = x2;
                x2 = x1;
                f2 = f1;
                x1 = hi - GOLDEN * (hi - lo);
                f1 = evaluate(x1);
            }
        }
        final double refined = (lo + hi) / 2.0;
        final double refinedValue = evaluate(refined);
        if (refinedValue > bestValue) {
            maximum = refinedValue;
            maximumPosition = refined;
        } else {
            maximum = bestValue;
            maximumPosition = bestPosition;
        }
    }
}
