package bratenia.ccma.a.b.quickfilter;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.legacyuuid.BaseCompound;
import bratenia.ccma.filter.FilterFactory;
import bratenia.ccma.filter.FilterTerm;
import bratenia.ccma.filter.QuickFilterField;
import bratenia.utils.StringUtils2;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 *
 * This filter matches an input value if any of a given group of filters matches it.
 *
 */
public final class CompositeFilter extends FilterFactory {
    /** Container holding the supported filters. */
    private final HashSet filters;

    /**
     * The sole constructor.
     *
     * @param filters A collection of filters indicating possible interpretations of an input value  Must not be null or
     *                 empty.
     */
    public CompositeFilter(Collection filters) {
        // The set is filled before the argument check, so a null or empty argument throws without
        // the instance being usable.
        this.filters = Sets.newHashSet();
        // An empty group could never match anything, so it is rejected up front.
        if (filters == null || filters.isEmpty()) {
            throw new IllegalArgumentException("received illegal/null param");
        }
        this.filters.addAll(filters);
    }

    @Override
    public FilterTerm createTerm(QuickFilterField field, String searchText) {
        // Null or empty search text yields no term at all, the same as the single filters.
        FilterTerm term = null;
        if (! StringUtils2.isNullOrEmpty(searchText)) {
            term = new CompositeMatcher(field, searchText);
        }
        return term;
    }

    @Override
    public String getName() {
        return CommonMessages.quickFilterAllQFTypeName$;
    }

    @Override
    public boolean equals(Object obj) {
        boolean eq = false;
        if (obj instanceof CompositeFilter) {
            CompositeFilter that = (CompositeFilter) obj;
            // Two composites are equal when they hold the same filters, regardless of the order
            // they were given in.
            eq = this.filters.equals(that.filters);
        }
        return eq;
    }

    @Override
    public int hashCode() {
        // The class name is mixed in so that a composite and a plain set with equal contents hash
        // differently.
        return this.getClass().getName().hashCode() + this.filters.hashCode();
    }


    /**
     * This matcher agrees with whatever filter in the enclosing instance agree with the given value.
     *
     */
    private class CompositeMatcher extends QuickFilterTerm {
        /** The set of matchers encapsulated by this composite. */
        private final Set matchers;

        private CompositeMatcher(QuickFilterField field, String inputText) {
            super(inputText);
            this.matchers = Sets.newHashSet();
            // A filter that declines the text, for example an ID filter given non-numeric text,
            // returns null and is left out.
            for (FilterFactory filter : (HashSet<FilterFactory>) filters) {
                QuickFilterTerm matcher = (QuickFilterTerm) filter.createTerm(field, inputText);
                if (matcher != null) {
                    this.matchers.add(matcher);
                }
            }
        }

        /**
         * Returns true iff one or more of the constituent filters agree with the given value.
         *
         * @param newVal The input value for which filtering is to be applied.
         *
         * @return see above.
         */
        @Override
        public boolean matches(BaseCompound newVal) {
            boolean result = false;
            // With no constituent matchers this returns false, so the term matches nothing.
            for (QuickFilterTerm matcher : (Set<QuickFilterTerm>) this.matchers) {
                if (matcher.matches(newVal)) {
                    result = true;
                    break;
                }
            }
            return result;
        }

        @Override
        public boolean equals(Object o) {
            boolean eq = false;
            if (o instanceof CompositeMatcher) {
                CompositeMatcher that = (CompositeMatcher) o;
                eq = this.matchers.equals(that.matchers);
            }

            return eq;
        }

        @Override
        public int hashCode() {
            // Only the matchers are hashed, matching equals, which compares only matchers.
            return this.matchers.hashCode();
        }

		@Override public boolean matches(Object item) { return matches((BaseCompound)item); }
    }
}
