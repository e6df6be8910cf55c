package bratenia.ccma.compoundsets;

import java.util.Comparator;

/**
 * The order in which compound sets are listed: the all-sets item first, then the read-only system
 * sets, then the user's sets, each group by name (ignoring case) and then by UUID.
 */
public final class CompoundSetFactory implements Comparator<CompoundSet> {
    @Override
    public int compare(CompoundSet a, CompoundSet b) {
        int result = Integer.compare(rank(a), rank(b));
        if (result == 0) {
            result = a.getName().compareToIgnoreCase(b.getName());
        }
        if (result == 0) {
            result = a.getUuid().compareTo(b.getUuid());
        }
        return result;
    }

    /** The same order, under the name the set lists use. */
    public int compareSets(CompoundSet a, CompoundSet b) {
        return compare(a, b);
    }

    private static int rank(CompoundSet set) {
        return set == CompoundSet.ALL_SETS ? 0 : set.isEditable() ? 2 : 1;
    }
}
