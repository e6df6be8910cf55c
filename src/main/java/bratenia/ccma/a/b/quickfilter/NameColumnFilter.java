package bratenia.ccma.a.b.quickfilter;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.legacyuuid.BaseCompound;
import bratenia.ccma.filter.FilterFactory;
import bratenia.ccma.filter.FilterTerm;
import bratenia.ccma.filter.QuickFilterField;
import bratenia.utils.StringUtils2;

/**
 *
 * This filter is used for Quick Filter fields that aim to match the input value with the name properties of Compounds.
 *
 */
public final class NameColumnFilter extends FilterFactory {

    @Override
    public FilterTerm createTerm(QuickFilterField field, String searchText) {
        FilterTerm term = null;
        if (! StringUtils2.isNullOrEmpty(searchText)) {
            term = new NameColumnMatcher(searchText);
        }
        return term;
    }

    @Override
    public String getName() {
        return CommonMessages.cmpTableNameColumnHeaderText$;
    }


    private class NameColumnMatcher extends QuickFilterTerm {
        /**
         * The sole constructor.
         *
         * @param searchText The text for which we are searching.  Must not be null or empty (i.e. no length greater than
         *                   0).
         */
        private NameColumnMatcher(String searchText) {
            super(searchText);
        }


        @Override
        public boolean matches(BaseCompound newVal) {
            // Surrounding whitespace in the name is ignored before matching.
            String testText = newVal.getName().trim();
            return StringUtils2.textMatches(testText, this.getNormalizedText());
        }

        @Override
        public boolean equals(Object obj) {
            boolean eq = super.equals(obj);
            if (eq) {
                // The class check keeps a name term unequal to a comment term with the same text.
                eq = this.getClass().equals(obj.getClass());
            }
            return eq;
        }

        @Override
        public int hashCode() {
            // The class name is mixed in so that kinds of term with the same text hash apart.
            return super.hashCode() + this.getClass().getName().hashCode();
        }

		@Override public boolean matches(Object item) { return matches((BaseCompound)item); }
    }
}
