package bratenia.ccma.compoundsets;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.model.compoundsets.filter.Attribute;
import bratenia.ccma.core.model.compoundsets.filter.Condition2;
import bratenia.ccma.core.model.compoundsets.filter.FilterOperator;
import bratenia.ccma.core.model.compoundsets.filter.FilterRule;
import bratenia.ccma.core.model.compoundsets.filter.RuleFactory;
import bratenia.ccma.legacyuuid.BaseCompound;
import bratenia.ccma.legacyuuid.SetLibrary;
import bratenia.ccma.core.model.metacompound.MetaCompound;
import bratenia.utils.events.BackgroundTask;
import bratenia.utils.events.FxThreads;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javafx.scene.image.Image;

/**
 * A compound set with query rules.
 */
public final class SmartCompoundSet extends CompoundSet {
    public static final Image smallIcon = IconLoader.load("/graphics/icons/common/cslist/16x16/smart.compoundset.png");
    public static final Image largeIcon = IconLoader.load("/graphics/icons/common/cslist/24x24/smart.compoundset.png");
    
    private final FilterRule frequencyFilter;
    private final boolean requireAll;
    private final List rules = Lists.newArrayList();

    /**
     * Builds a smart compound set definition.
     * @param name the set name
     * @param uuid the set UUID
     * @param requireAll true to use 'and' pairwise matching else 'or'
     * @param threshold the limit on the magnet frequency
     * @param rules a list of rules to be matched
     */
    public SmartCompoundSet(UUID uuid, String name, double threshold,
                            boolean requireAll, FilterRule... rules) {
        // Public sets are always editable; read-only ones come only from the package-private
        // constructor.
        this(uuid, name, true, threshold, requireAll, rules);
    }

    /**
     * Creates a copy of the source compound set with a new name.
     * @param source the compound set being copied
     * @param newName the new compound set name
     */
    public SmartCompoundSet(SmartCompoundSet source, String newName) {
        // Copies share the UUID and the rule and filter objects of the source.
        super(source.getUuid(), newName, source.isEditable());
        this.frequencyFilter = source.frequencyFilter;
        this.requireAll = source.requireAll;
        this.rules.addAll(source.rules);
    }

    // internal constructor that allows creating an immutable compound set
    SmartCompoundSet(UUID uuid, String name, boolean editable, double threshold,
                     boolean requireAll, FilterRule... rules) {
        super(uuid, name, editable);
        if (rules == null) {
            rules = new FilterRule[0];
        }
        // Negative infinity means "no threshold" and leaves the frequency filter null;
        // getThreshold maps it back.
        if (threshold != Double.NEGATIVE_INFINITY) {
            Condition2 condition = new Condition2(Double.valueOf(threshold), FilterOperator.FilterValueType.DOUBLE);
            frequencyFilter = RuleFactory.create(Attribute.MAGNET_FREQ, FilterOperator.IS, condition);
        } else { // null filter means no threshold is set
            frequencyFilter = null;
        }
        this.requireAll = requireAll;
        this.rules.addAll(Arrays.asList(rules));
        // Null rules are rejected here so includes and computeError need no null checks.
        if (this.rules.contains(null)) {
            throw new IllegalArgumentException();
        }
    }

    /** Recursive validation check for in/not-in rules. */
    @Override
    public String getError() {
        final HashSet visited = Sets.newHashSet();
        // computeError requires the FX thread, so off that thread it is handed to a task whose
        // result is returned.
        if (FxThreads.isFxThread()) {
            return computeError(visited);
        } else {
            return (String)new BackgroundTask() {
                public String computeError() {
                    return SmartCompoundSet.this.computeError(visited);
                }
                @Override
                public Object call() {
                    return computeError();
                }
            }.execute();
        }
    }
    
    /** Overridden to return custom icon. */
    @Override
    public Image getIcon(boolean large) {
        // Read-only smart sets, such as ALL_SETS, show the special icon instead of the smart icon.
        return large ? (isEditable() ? largeIcon : super.getIcon(large)) : (isEditable() ? smallIcon : super.getIcon(large));
    }

    /** Returns true if the compound passes the frequency filter and then the rules. */
    @Override
    public boolean includes(Compound key) {
        if (key == null) {
            throw new IllegalArgumentException("received null key");
        }
        boolean result = false;
        // Compounds unknown to the library are never members, whatever the rules say.
        if (getMembershipManager().containsCompound(key)) {
            BaseCompound compound = getMembershipManager().getCompound(key);
            MetaCompound compoundSet = findSetByKey(compound.getCcid());
            assert compound != null;

            // evaluate the magnet frequency threshold filter
            if (frequencyFilter != null) {
                result = frequencyFilter.matches(compoundSet, compound);
            } else {
                result = true;
            }
            if (result) {
                // evaluate the rest of the rules in order and quit early to save resources
                for (Iterator i = rules.iterator(); i.hasNext(); ) {
                    FilterRule filter = (FilterRule)i.next();
                    // With 'and', the first failing rule rejects at once; with no rules the result
                    // stays true.
                    if (requireAll) { // 'and'
                        if (!filter.matches(compoundSet, compound)) {
                            return false;
                        }
                    } else { // 'or'
                        // With 'or', a rule list where nothing matches gives false, while an empty
                        // list leaves the threshold result.
                        result = false;
                        if (filter.matches(compoundSet, compound)) {
                            return true;
                        }
                    }
                }
            }
        }
        return result;
    }

    /** Get the frequency limit for display. */
    public double getThreshold() {
        if (frequencyFilter == null) {
            return Double.NEGATIVE_INFINITY;
        }
        Object threshold = frequencyFilter.getCondition().getValue();
        return ((Number)threshold).doubleValue();
    }
    
    /** Returns true if 'and' is applied to pairwise rule evaluations (vs. 'or'). */
    public boolean isRequireAll() {
        return requireAll;
    }

    /** Returns an unmodifiable list of rules. */
    public List getRules() {
        return Collections.unmodifiableList(rules);
    }

    /** Standard equals() implementation. */
    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else if (o instanceof SmartCompoundSet) {
            SmartCompoundSet other = (SmartCompoundSet)o;
            result = super.equals(other) &&
                     this.requireAll == other.requireAll &&
                     this.getThreshold() == other.getThreshold() &&
                     this.rules.equals(other.rules);
        } else {
            result = false;
        }
        return result;
    }

    /** Standard hashCode() implementation. */
    @Override
    public int hashCode() {
        return super.hashCode() + Boolean.valueOf(requireAll).hashCode() +
               Double.valueOf(getThreshold()).hashCode() + rules.hashCode();
    }

    private String computeError(Set ignore) {
        FxThreads.ensure(true);
        String error = null;
        final UUID me = getUuid();
        // Meeting a UUID already on the visiting path means an in/not-in cycle.
        if (!ignore.contains(me)) {
            // resolve cached references to their respective referenced objects
            Set deps = Sets.newHashSet();
            for (Iterator i = rules.iterator(); i.hasNext(); ) {
                FilterRule rule = (FilterRule)i.next();
                FilterOperator operator = rule.getOperator();
                if (operator == FilterOperator.IN_COMPOUND_SET || operator == FilterOperator.NOT_IN_COMPOUND_SET) {
                    // A reference to a set the library lacks is reported at once and stops the
                    // scan.
                    SetLibrary setManager = getSetManager();
                    UUID set = (UUID)rule.getCondition().getValue();
                    if (!setManager.containsSet(set)) {
                        error = CommonMessages.smartCSMissingErrorMsg$;
                        break;
                    }
                    deps.add(setManager.getSet(set));
                }
            }
            if (!deps.isEmpty()) {
                // recursively ask dependent sets if they are valid
                UUID self = getUuid();
                for (Iterator i = deps.iterator(); i.hasNext(); ) {
                    CompoundSet compoundSet = (CompoundSet)i.next();
                    if (error != null) {
                        break; // only report the first error
                    }
                    if (compoundSet instanceof SmartCompoundSet) {
                        SmartCompoundSet smartSet = (SmartCompoundSet)compoundSet;
                        // The current set is on the path only while its dependencies are checked,
                        // so a shared dependency reached by two branches is not taken for a cycle.
                        ignore.add(self);
                        error = smartSet.computeError(ignore);
                        ignore.remove(self);
                    }
                }
            }
        } else {
            error = CommonMessages.smartCSCyclicErrorMsg$;
        }
        return error;
    }
}
