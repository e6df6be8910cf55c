package bratenia.ccma.core.fx.controls.input;

import bratenia.ccma.ui.FieldFormats.UnitFormat;
import bratenia.ccma.ui.field.ExpressionField;
import bratenia.utils.expr.Expression;
import bratenia.utils.expression.EvaluationException;
import bratenia.utils.values.UnitValue;

import java.util.Map;

/**
 * An expression field whose value has a unit: the expression may use the given variables (e.g.
 * "ph", "freq"), and its value is the expression evaluated with them, in the format's unit.
 */
public class UnitField extends ExpressionField {

    private final String unit;
    private final Map variables;

    public UnitField(UnitFormat format, Map variables) {
        super(format.getSpec(), variables);
        this.unit = format.getUnit();
        this.variables = variables;
    }

    public final String getUnit() {
        return unit;
    }

    /** The evaluated value of the field with its unit, or null while the input gives none. */
    public final UnitValue getNumericValue() {
        Expression e = getTextValue();
        if (e == null || e.isEmpty() || !isValid()) return null;
        try {
            return new UnitValue(e.evaluate(variables, false, true, true, true, true), unit);
        } catch (EvaluationException ex) {
            return null;
        }
    }
}
