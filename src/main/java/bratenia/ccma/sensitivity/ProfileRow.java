package bratenia.ccma.sensitivity;

import bratenia.utils.expression.EvaluationException;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * A fitted pH curve of a peak, evaluated with the peaks' current positions available as variables
 * beside the pH.
 */
final class ProfileRow implements Expression {
    private final bratenia.utils.expr.Expression curve;
    private final Map<Object, Object> variables;

    ProfileRow(bratenia.utils.expr.Expression curve, Map positions) {
        this.curve = curve;
        this.variables = Maps.newHashMap();
        for (Object entry : positions.entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            variables.put(String.valueOf(e.getKey()), e.getValue());
        }
    }

    @Override
    public double evaluate(double ph) {
        variables.put("ph", ph);
        try {
            return curve.evaluate(variables, true, true, true, true, true);
        } catch (EvaluationException e) {
            return Double.NaN;
        }
    }
}
