package bratenia.ccma.sensitivity;

import bratenia.ccma.compound.Compound;

import java.util.Map;

/**
 * One edge of the transform window of a cluster (how far the cluster may move), as its
 * expression gives it at each pH.
 */
final class PeakPoint implements Expression {
    private final bratenia.utils.expr.Expression bound;
    private final Map<String, Double> variables;

    /**
     * @param cluster the cluster's index in the compound
     * @param lower true for the lower edge, false for the upper one
     */
    PeakPoint(Compound compound, int cluster, boolean lower) {
        bound = lower ? compound.getLowerBoundExpression(cluster) : compound.getUpperBoundExpression(cluster);
        variables = compound.getVariables();
    }

    /** Whether the cluster has no such edge, or an unbounded one ("-inf", "inf"). */
    boolean isEmpty() {
        return bound == null || bound.isEmpty() || Double.isInfinite(evaluate(7.0));
    }

    @Override
    public double evaluate(double ph) {
        return PeakRow.evaluate(bound, variables, ph);
    }
}
