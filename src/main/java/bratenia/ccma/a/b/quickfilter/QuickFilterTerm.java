package bratenia.ccma.a.b.quickfilter;

import bratenia.ccma.filter.FilterTerm;
import bratenia.ccma.legacyuuid.BaseCompound;

/**
 * A search term of the compound quick filter, tested against library compounds.
 */
public abstract class QuickFilterTerm extends FilterTerm {
    protected QuickFilterTerm(String searchText) {
        super(searchText);
    }

    /** @return whether the compound matches this term */
    public abstract boolean matches(BaseCompound compound);
}
