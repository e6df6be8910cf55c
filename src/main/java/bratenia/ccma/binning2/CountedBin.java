package bratenia.ccma.binning2;

import bratenia.utils.range.Range;

/**
 * A bin made for one cluster of a compound, named by the compound and the cluster's 1-based
 * number, e.g. "Alanine 2", so that copies and bin files keep the cluster apart.
 */
public class CountedBin extends Bin {
    private final String category;
    private final int ordinal;

    public CountedBin(String category, int ordinal, Range range) {
        super(category + " " + (ordinal + 1), range);
        this.category = category;
        this.ordinal = ordinal;
    }

    public String getCategory() {
        return category;
    }

    public int getOrdinal() {
        return ordinal;
    }
}
