package bratenia.ccma.peaks.phc;

import bratenia.ccma.core.units.PH;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * The positions of a compound's clusters measured at several pH values, for fitting the clusters'
 * pH curves: the pH values in increasing order and, for each cluster, its positions at those pH.
 */
public final class PhDataSet {
    private final double[] phValues;
    private final double[][] shifts;

    /**
     * @param valuesByPh for each pH, the positions of the clusters in cluster order; every list has
     *            the same length
     */
    public PhDataSet(Map valuesByPh) {
        Preconditions.checkArgument(valuesByPh != null && !valuesByPh.isEmpty(), "no data");
        List<Map.Entry<PH, List>> entries = Lists.newArrayList(((Map<PH, List>) valuesByPh).entrySet());
        entries.sort((a, b) -> a.getKey().compareTo(b.getKey()));
        int clusters = entries.get(0).getValue().size();
        phValues = new double[entries.size()];
        shifts = new double[clusters][entries.size()];
        for (int p = 0; p < entries.size(); p++) {
            List values = entries.get(p).getValue();
            Preconditions.checkArgument(values.size() == clusters, "every pH needs a value for each cluster");
            phValues[p] = entries.get(p).getKey().getValue();
            for (int c = 0; c < clusters; c++) {
                shifts[c][p] = ((Number) values.get(c)).doubleValue();
            }
        }
    }

    public int getClusterCount() {
        return shifts.length;
    }

    /** The pH values, increasing. */
    public double[] getPhValues() {
        return phValues.clone();
    }

    /** The positions of one cluster at the pH values, in the same order. */
    public double[] getShifts(int cluster) {
        return shifts[cluster].clone();
    }
}
