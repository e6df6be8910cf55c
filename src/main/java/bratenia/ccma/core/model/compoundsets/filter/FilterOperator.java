package bratenia.ccma.core.model.compoundsets.filter;

import bratenia.ccma.ui.widgets.Describable;
import bratenia.utils.range.LongRange;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import java.util.Locale;
import java.util.UUID;

/**
 * The operators of a smart compound set's filter rules. Each has a name, as stored in compound
 * set files ("is not"), and a description shown to the user.
 */
public enum FilterOperator implements Describable {
    IS("is"),
    IS_NOT("is not"),
    CONTAINS("contains"),
    DOES_NOT_CONTAIN("does not contain"),
    STARTS_WITH("starts with"),
    ENDS_WITH("ends with"),
    IS_UNSPECIFIED("is unspecified"),
    IS_KNOWN("is known"),
    IS_UNKNOWN("is unknown"),
    IS_GREATER_THAN("is greater than"),
    IS_LESS_THAN("is less than"),
    IN_RANGE("is in range"),
    IS_AFTER("is after"),
    IS_BEFORE("is before"),
    CONTAINS_RANGE("contains range"),
    DOES_NOT_CONTAIN_RANGE("does not contain range"),
    IN_COMPOUND_SET("is in compound set"),
    NOT_IN_COMPOUND_SET("is not in compound set");

    private final String description;

    FilterOperator(String description) {
        this.description = description;
    }

    /** The name stored in files: the constant in lower case, words separated by spaces. */
    @Override
    public String getName() {
        return name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    @Override
    public String getDescription() {
        return description;
    }

    /** @throws IllegalArgumentException if no operator has the name */
    public static FilterOperator forName(String name) {
        Preconditions.checkNotNull(name);
        for (FilterOperator op : values()) {
            if (op.getName().equalsIgnoreCase(name.trim())) return op;
        }
        throw new IllegalArgumentException("unknown filter operator: " + name);
    }

    @Override
    public String toString() {
        return description;
    }

    /**
     * The types of a rule's operand, with their text form in compound set files. Ranges are
     * written "low,high"; dates are milliseconds since the epoch.
     */
    public enum FilterValueType {
        STRING, LONG, DOUBLE, DATE, DATE_RANGE, LONG_RANGE, DOUBLE_RANGE, COMPOUND, COMPOUND_SET, FITSTYLE, EMPTY;

        public String getName() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** @throws IllegalArgumentException if no type has the name */
        public static FilterValueType forName(String name) {
            Preconditions.checkNotNull(name);
            for (FilterValueType t : values()) {
                if (t.getName().equalsIgnoreCase(name.trim())) return t;
            }
            throw new IllegalArgumentException("unknown filter value type: " + name);
        }

        /** Parses the text form of an operand. @throws IllegalArgumentException if it does not parse */
        public Object parse(String text) {
            String s = text == null ? "" : text.trim();
            switch (this) {
                case STRING:
                case COMPOUND:
                case FITSTYLE:
                    return text;
                case LONG:
                case DATE:
                    return Long.valueOf(s);
                case DOUBLE:
                    return Double.valueOf(s);
                case COMPOUND_SET:
                    return UUID.fromString(s);
                case EMPTY:
                    return null;
                default:
                    String[] ends = s.split(",");
                    if (ends.length != 2) throw new IllegalArgumentException("not a range: " + text);
                    if (this == DOUBLE_RANGE) {
                        return new Range(Double.parseDouble(ends[0].trim()), Double.parseDouble(ends[1].trim()));
                    }
                    return new LongRange(Long.parseLong(ends[0].trim()), Long.parseLong(ends[1].trim()));
            }
        }

        public Object toValue(String text) {
            return parse(text);
        }

        /** The text form of an operand of this type. */
        public String format(Object value) {
            if (value == null) return "";
            switch (this) {
                case DOUBLE_RANGE: {
                    Range r = (Range) value;
                    return r.getMin() + "," + r.getMax();
                }
                case LONG_RANGE:
                case DATE_RANGE: {
                    LongRange r = (LongRange) value;
                    return r.getStart() + "," + r.getEnd();
                }
                default:
                    return value instanceof String[] ? String.join(" ", (String[]) value) : value.toString();
            }
        }
    }
}
