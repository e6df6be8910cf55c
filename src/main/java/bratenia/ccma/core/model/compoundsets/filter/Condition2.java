/*
 * Holds a rule's operand value, which may be null, together with its type. Equality and hashing
 * compare array values by content, so two conditions parsed from equal text match. toString writes
 * the type name and the value as the type formats it.
 */
package bratenia.ccma.core.model.compoundsets.filter;

import bratenia.ccma.core.model.compoundsets.filter.FilterOperator.FilterValueType;

import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Objects;

/**
 * The operand of a filter rule: a value and its type.
 */
public final class Condition2 {

    private final Object value;
    private final FilterValueType valueType;

    public Condition2(Object value, FilterValueType valueType) {
        Preconditions.checkNotNull(valueType);
        this.value = value;
        this.valueType = valueType;
    }

    public Object getValue() {
        return value;
    }

    public FilterValueType getValueType() {
        return valueType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Condition2)) return false;
        Condition2 c = (Condition2) o;
        return valueType == c.valueType && Objects.deepEquals(value, c.value);
    }

    @Override
    public int hashCode() {
        // Array values are hashed by content to agree with deepEquals in equals; Objects.hashCode
        // gives 0 for a null value.
        return valueType.hashCode() * 31 + (value instanceof Object[] ? Arrays.deepHashCode((Object[]) value) : Objects.hashCode(value));
    }

    @Override
    public String toString() {
        // For example, type DOUBLE with value 2.5 gives "double:2.5", and a null value gives the
        // type name followed by ":".
        return valueType.getName() + ":" + valueType.format(value);
    }
}
