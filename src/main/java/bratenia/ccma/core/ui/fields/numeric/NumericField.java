package bratenia.ccma.core.ui.fields.numeric;

import bratenia.ccma.core.units.ExpressionValue;
import bratenia.ccma.ui.field.NumberField;

/** A number field under the name some panes use for it. */
public class NumericField extends NumberField
{
    public NumericField(final ExpressionValue spec)
    {
        super(spec);
    }
}
