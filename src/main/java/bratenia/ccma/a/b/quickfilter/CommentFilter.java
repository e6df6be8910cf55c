package bratenia.ccma.a.b.quickfilter;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.legacyuuid.BaseCompound;
import bratenia.ccma.filter.FilterFactory;
import bratenia.ccma.filter.FilterTerm;
import bratenia.ccma.filter.QuickFilterField;
import bratenia.utils.StringUtils2;

/**
 *
 * This filter matches all input values whose comment matches the search text.
 *
 */
public final class CommentFilter extends FilterFactory {

    @Override
    public FilterTerm createTerm(QuickFilterField field, String searchText) {
        FilterTerm term = null;
        if (! StringUtils2.isNullOrEmpty(searchText)) {
            term = new CommentMatcher(searchText);
        }
        return term;
    }

    @Override
    public String getName() {
        return CommonMessages.cmpTableCommentHeaderText$;
    }


    private class CommentMatcher extends QuickFilterTerm {
        /**
         * The sole constructor.
         *
         * @param searchText The text for which we are searching.  Must not be null or empty (i.e. no length greater than
         *                   0).
         */
        private CommentMatcher(String searchText) {
            super(searchText);
        }

        @Override
        public boolean matches(BaseCompound newVal) {
            // Surrounding whitespace in the comment is ignored before matching.
            String testText = newVal.getComment().trim();
            return StringUtils2.textMatches(testText, this.getNormalizedText());
        }

        @Override
        public boolean equals(Object obj) {
            boolean eq = super.equals(obj);
            if (eq) {
                // The class check keeps a comment term with some text unequal to a name term with
                // the same text.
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
