package bratenia.ccma.core.model.compound;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/** The variables a compound's expressions are evaluated with (such as the spectrometer frequency of its axis). */
public final class EvaluationContext {
    private final Map<String, Double> variables;

    public EvaluationContext(Map<String, Double> variables) {
        this.variables = ImmutableMap.copyOf(variables);
    }

    public Map<String, Double> getVariables() {
        return variables;
    }
}
