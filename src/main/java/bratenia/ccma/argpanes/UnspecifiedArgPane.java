package bratenia.ccma.argpanes;

import bratenia.ccma.core.model.compoundsets.filter.Condition2;
import bratenia.ccma.core.model.compoundsets.filter.FilterOperator.FilterValueType;

/**
 * The editor of operators that take no operand (is unspecified, is known, is unknown).
 */
final class UnspecifiedArgPane extends ValueEditor {

    @Override
    Condition2 getCondition() {
        return new Condition2(null, FilterValueType.EMPTY);
    }

    @Override
    void setValue(Object value) {
        // these operators take no operand, so there is nothing to show
    }
}
