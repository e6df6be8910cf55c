package bratenia.ccma.sensitivity;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.utils.expression.EvaluationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The position of one cluster of a compound, the mean of its peaks' reference expressions, at each pH.
 */
final class PeakRow implements Expression {
    private final List<bratenia.utils.expr.Expression> centers = new ArrayList<>();
    private final Map<String, Double> variables;

    /**
     * @param cluster the cluster's index in the compound
     */
    PeakRow(Compound compound, int cluster) {
        for (int peak = 0; peak < compound.getPeakCount(cluster); peak++) {
            centers.add(compound.getClusterCenter(new ClusterIndex(cluster, peak)));
        }
        variables = compound.getVariables();
    }

    /** The expression's value with the compound's variables and the pH as {@code ph}; NaN where it has none. */
    static double evaluate(bratenia.utils.expr.Expression expression, Map<String, Double> variables, double ph) {
        variables.put("ph", ph);
        try {
            return expression.evaluate(variables, true, true, true, true, true);
        } catch (EvaluationException e) {
            return Double.NaN;
        }
    }

    @Override
    public double evaluate(double ph) {
        double sum = 0.0;
        for (bratenia.utils.expr.Expression center : centers) {
            sum += evaluate(center, variables, ph);
        }
        return sum / centers.size();
    }
}
