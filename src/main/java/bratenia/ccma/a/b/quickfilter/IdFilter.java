package bratenia.ccma.a.b.quickfilter;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.legacyuuid.BaseCompound;
import bratenia.ccma.filter.FilterFactory;
import bratenia.ccma.filter.FilterTerm;
import bratenia.ccma.filter.QuickFilterField;
import bratenia.utils.StringUtils2;

/**
 *
 * This filter matches input values whose CCID contains the search text.
 *
 */
public final class IdFilter extends FilterFactory {

    @Override
    public FilterTerm createTerm(QuickFilterField field, String searchText) {
        IdMatcher matcher = null;
        if (! StringUtils2.isNullOrEmpty(searchText)) {
            // The parsed value is discarded; the parse only gates which text yields a matcher, so
            // "12a" yields null and "12" matches the CCID 3124.
            try {
                // Only search text that can be parsed as a long yields a matcher; it matches any Compound whose
                //   CCID contains the text.
                Long.parseLong(searchText);
                matcher = new IdMatcher(searchText);
            } catch (NumberFormatException nfEx) {
                matcher = null;
            }
        }
        return matcher;
    }

    @Override
    public String getName() {
        return CommonMessages.cmpTableCCIDHeaderText$;
    }





    /**
     * Matches compounds with a CCID that contains the search text.
     *
     */
    private class IdMatcher extends QuickFilterTerm {
        /**
         * The sole constructor.
         *
         * @param searchText The text for which we are searching.  Must not be null or empty.
         */
        private IdMatcher(String searchText) {
            super(searchText);
        }

        @Override
        public boolean matches(BaseCompound newVal) {
            boolean result = false;
            long ccid = newVal.getCcid();
            // A CCID of -1 never matches, even when the search text is "-1".
            if (ccid != -1) {
                String idAsString = Long.toString(ccid);
                // Lower-casing a number has no effect; it keeps the comparison in the same form as
                // the normalized text.
                result = idAsString.toLowerCase().contains(getNormalizedText());
            }

            return result;
        }

        @Override
        public boolean equals(Object obj) {
            boolean eq = super.equals(obj);
            if (eq) {
                // The class check stops this matcher from equalling another subclass term with the
                // same text.
                eq = this.getClass().equals(obj.getClass());
            }
            return eq;
        }

        @Override
        public int hashCode() {
            // The class name is mixed in so that terms of different kinds with the same text hash
            // apart.
            return super.hashCode() + this.getClass().getName().hashCode();
        }

		@Override public boolean matches(Object item) { return matches((BaseCompound)item); }
    }
}
