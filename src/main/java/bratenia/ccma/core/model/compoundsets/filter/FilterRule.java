/*
 * Evaluates one rule against a library compound. valueOf reads the attribute from the
 * BaseCompound, or from the MetaCompound for the formula and weight, and matches applies the
 * operator to that value and the condition's operand. Helpers do the comparing: text is trimmed
 * and lower-cased, a value that is not a Number becomes NaN, and range bounds are compared as
 * doubles. The compound set operators look the set up in the shared set library.
 */
package bratenia.ccma.core.model.compoundsets.filter;

import bratenia.ccma.compound.AnalysisMethod;
import bratenia.ccma.core.model.metacompound.MetaCompound;
import bratenia.ccma.legacyuuid.BaseCompound;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.legacyuuid.SetLibrary;
import bratenia.utils.range.Bounds2;

import com.google.common.base.Preconditions;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

/**
 * One rule of a smart compound set: an attribute of a library compound, an operator and its
 * operand. Made by RuleFactory, which checks that the operator suits the attribute.
 */
public final class FilterRule {
    private final Attribute attribute;
    private final FilterOperator operator;
    private final Condition2 condition;

    /**
     * Package-private, so rules come from RuleFactory.create, which checks that the operator suits
     * the attribute; this constructor only rejects nulls.
     */
    FilterRule(Attribute attribute, FilterOperator operator, Condition2 condition) {
        this.attribute = Preconditions.checkNotNull(attribute);
        this.operator = Preconditions.checkNotNull(operator);
        this.condition = Preconditions.checkNotNull(condition);
    }

    public Attribute getAttribute() {
        return attribute;
    }

    public FilterOperator getOperator() {
        return operator;
    }

    public Condition2 getCondition() {
        return condition;
    }

    /** @return whether the compound, described by its meta compound, passes the rule */
    public boolean matches(MetaCompound meta, BaseCompound compound) {
        final Object value = valueOf(meta, compound);
        final Object operand = condition.getValue();
        // The operand must have the type the operator casts to: Bounds2 for the range operators
        // and UUID for the set operators. Any other type throws ClassCastException.
        switch (operator) {
            case IS:
                return same(value, operand);
            case IS_NOT:
                return !same(value, operand);
            case CONTAINS:
                // Null on either side becomes "", so an empty operand makes CONTAINS true for
                // every value.
                return text(value).contains(text(operand));
            case DOES_NOT_CONTAIN:
                return !text(value).contains(text(operand));
            case STARTS_WITH:
                return text(value).startsWith(text(operand));
            case ENDS_WITH:
                return text(value).endsWith(text(operand));
            case IS_UNSPECIFIED:
            case IS_UNKNOWN:
                return !isKnown(value, meta);
            case IS_KNOWN:
                return isKnown(value, meta);
            case IS_GREATER_THAN:
            case IS_AFTER:
                // A missing or non-numeric value becomes NaN, and every comparison with NaN is
                // false, so such a value fails both greater-than and less-than.
                return number(value) > number(operand);
            case IS_LESS_THAN:
            case IS_BEFORE:
                return number(value) < number(operand);
            case IN_RANGE: {
                final Bounds2 range = (Bounds2) operand;
                final double v = number(value);
                // Both ends are inclusive: a range of 2 to 5 passes 2, 3.5 and 5, but not 5.1.
                return v >= range.getStart().doubleValue() && v <= range.getEnd().doubleValue();
            }
            case CONTAINS_RANGE:
                // A null value makes containsRange false, so DOES_NOT_CONTAIN_RANGE passes a
                // compound that has no range.
                return containsRange((Bounds2) value, (Bounds2) operand);
            case DOES_NOT_CONTAIN_RANGE:
                return !containsRange((Bounds2) value, (Bounds2) operand);
            case IN_COMPOUND_SET:
                return inSet((UUID) operand, compound);
            case NOT_IN_COMPOUND_SET:
                return !inSet((UUID) operand, compound);
            default:
                throw new IllegalStateException("unknown operator " + operator);
        }
    }

    private Object valueOf(MetaCompound meta, BaseCompound compound) {
        switch (attribute) {
            case NAME:
                return compound.getName();
            case AUTHOR:
                return compound.getLabel();
            case COMMENT:
                return compound.getComment();
            case PULSE_SEQ:
                return compound.getPulseSequence();
            case MOLECULAR_FORMULA:
                // With no meta compound the formula is empty, which the known test treats as
                // unspecified.
                return meta == null ? "" : meta.getMolecularFormula();
            case CCID:
                return compound.getCcid();
            case CLUSTERS:
                return (long) compound.getClusterCount();
            case VERSION:
                return compound.getVersion();
            case MAGNET_FREQ:
                return compound.getMagnetFrequencyMHz();
            case OPTIMAL_PH:
                return compound.getPhRange();
            case MOLECULAR_WEIGHT:
                // A missing meta compound or weight gives NaN, so every numeric comparison fails
                // and IS_UNSPECIFIED passes.
                return meta == null || meta.getMolecularWeight().isEmpty() ? Double.NaN : meta.getMolecularWeight().getValue();
            case FIT_STYLE:
                // Any method other than PEAK_BASED reads as "region-based"; IS compares text
                // without case, so an operand of "Peak-Based" matches.
                return compound.getAnalysisMethod() == AnalysisMethod.PEAK_BASED ? "peak-based" : "region-based";
            default:
                throw new IllegalStateException("unknown attribute " + attribute);
        }
    }

    private static boolean same(Object value, Object operand) {
        // Two numbers compare as doubles, so Long 3 equals Double 3.0; any other pair compares by
        // trimmed, lower-cased text.
        if (value instanceof Number && operand instanceof Number) {
            return ((Number) value).doubleValue() == ((Number) operand).doubleValue();
        }
        return text(value).equals(text(operand));
    }

    private static String text(Object o) {
        return o == null ? "" : o.toString().trim().toLowerCase(Locale.ROOT);
    }

    private static double number(Object o) {
        return o instanceof Number ? ((Number) o).doubleValue() : Double.NaN;
    }

    private boolean isKnown(Object value, MetaCompound meta) {
        if (attribute == Attribute.CCID) {
            // For CCID only the meta compound counts: it must exist, must not be UNKNOWN and must
            // have an id of at least 0.
            return meta != null && meta != MetaCompound.UNKNOWN && meta.getId() >= 0;
        }
        // A number counts as known when it is not NaN and is at least 0, so -1 counts as unknown;
        // any other value counts as known when its trimmed text is not empty.
        return value instanceof Number ? !Double.isNaN(number(value)) && number(value) >= 0 : !text(value).isEmpty();
    }

    private static boolean containsRange(Bounds2 value, Bounds2 operand) {
        // The value's range must enclose the operand's: 6 to 8 contains 6.5 to 7, and also 6 to 8,
        // but not 5 to 7.
        return value != null && value.getStart().doubleValue() <= operand.getStart().doubleValue()
            && value.getEnd().doubleValue() >= operand.getEnd().doubleValue();
    }

    private static boolean inSet(UUID setId, BaseCompound compound) {
        // The set library is looked up on every call; an unknown set id gives false, so
        // NOT_IN_COMPOUND_SET passes the compound.
        final SetLibrary sets = LibraryDatabase.getSetLibrary();
        return sets.containsSet(setId)
            && sets.getSet(setId).includes(bratenia.ccma.app.data.compound.model.Compound.of(compound.getKey()));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FilterRule && attribute == ((FilterRule) o).attribute
            && operator == ((FilterRule) o).operator && condition.equals(((FilterRule) o).condition);
    }

    @Override
    public int hashCode() {
        return Objects.hash(attribute, operator, condition);
    }

    @Override
    public String toString() {
        // Gives, for example, "name contains string:acid".
        return attribute.getName() + " " + operator.getName() + " " + condition;
    }
}
