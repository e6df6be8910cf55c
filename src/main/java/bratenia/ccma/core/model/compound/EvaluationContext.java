package bratenia.ccma.core.model.compound;

import com.google.common.collect.ForwardingMap;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * The variables a compound's expressions are evaluated with (such as the spectrometer frequency of
 * its axis); a read-only map of variable name to value, so it can be passed to Expression.evaluate.
 */
public final class EvaluationContext extends ForwardingMap<String, Double> {
    private final Map<String, Double> variables;

    public EvaluationContext(Map<String, Double> variables) {
        this.variables = ImmutableMap.copyOf(variables);
    }

    @Override
    protected Map<String, Double> delegate() {
        return variables;
    }

    public Map<String, Double> getVariables() {
        return variables;
    }
}
