package bratenia.ccma.sensitivity;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.utils.expression.EvaluationException;

import java.util.Map;

/**
 * The position of one peak of a compound as its reference expression gives it at each pH.
 */
final class PeakRow implements Expression {
    private final bratenia.utils.expr.Expression center;
    private final Map<String, Double> variables;

    /**
     * @param peak the peak's index over all clusters of the compound, cluster by cluster
     */
    PeakRow(Compound compound, int peak) {
        center = compound.getClusterCenter(indexOf(compound, peak));
        variables = compound.getVariables();
    }

    /** The cluster and index within it of the compound's n-th peak. */
    static ClusterIndex indexOf(Compound compound, int peak) {
        int rest = peak;
        for (int cluster = 0; cluster < compound.getClusterCount(); cluster++) {
            if (rest < compound.getPeakCount(cluster)) {
                return new ClusterIndex(cluster, rest);
            }
            rest -= compound.getPeakCount(cluster);
        }
        throw new IndexOutOfBoundsException("peak " + peak);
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
        return evaluate(center, variables, ph);
    }
}
