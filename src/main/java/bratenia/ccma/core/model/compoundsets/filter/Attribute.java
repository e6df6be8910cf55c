/*
 * Each constant pairs the text shown to the user with a FilterValueType, which decides how a
 * rule's operand is parsed and which operators RuleFactory allows. getName gives the lower-case
 * constant written to compound set files, and forName maps such a name back to its constant.
 */
package bratenia.ccma.core.model.compoundsets.filter;

import bratenia.ccma.core.model.compoundsets.filter.FilterOperator.FilterValueType;
import bratenia.ccma.ui.widgets.Describable;

import com.google.common.base.Preconditions;

import java.util.Locale;

/**
 * The compound attributes a smart compound set's rules test, with the type of their values.
 */
public enum Attribute implements Describable {
    NAME("Name", FilterValueType.STRING),
    AUTHOR("Author", FilterValueType.STRING),
    COMMENT("Comment", FilterValueType.STRING),
    PULSE_SEQ("Pulse sequence", FilterValueType.STRING),
    MOLECULAR_FORMULA("Molecular formula", FilterValueType.STRING),
    CCID("CCID", FilterValueType.LONG),
    CLUSTERS("Clusters", FilterValueType.LONG),
    /**
     * VERSION is typed as a date, which the value types read and write as milliseconds since the
     * epoch.
     */
    VERSION("Version", FilterValueType.DATE),
    MAGNET_FREQ("Magnet frequency", FilterValueType.DOUBLE),
    /**
     * OPTIMAL_PH is a range, so only the contains-range operators apply to it.
     */
    OPTIMAL_PH("Optimal pH", FilterValueType.DOUBLE_RANGE),
    MOLECULAR_WEIGHT("Molecular weight", FilterValueType.DOUBLE),
    FIT_STYLE("Fit style", FilterValueType.FITSTYLE);

    private final String description;
    private final FilterValueType valueType;

    Attribute(String description, FilterValueType valueType) {
        this.description = description;
        this.valueType = valueType;
    }

    public FilterValueType getValueType() {
        return valueType;
    }

    /** The name stored in compound set files: the constant in lower case ("fit_style"). */
    @Override
    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String getDescription() {
        return description;
    }

    /** @throws IllegalArgumentException if no attribute has the name */
    public static Attribute forName(String name) {
        Preconditions.checkNotNull(name);
        for (Attribute a : values()) {
            // The input is trimmed and case is ignored, so " Fit_Style " finds FIT_STYLE; a
            // description such as "Fit style" is not accepted.
            if (a.getName().equalsIgnoreCase(name.trim())) return a;
        }
        throw new IllegalArgumentException("unknown attribute: " + name);
    }

    @Override
    public String toString() {
        // Menus show the description; files must use getName, since forName does not accept the
        // description.
        return description;
    }
}
