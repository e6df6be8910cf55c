package bratenia.ccma.core.model.compound;

import bratenia.ccma.compound.AnalysisMethod;

import java.util.Collection;

/**
 * The peak shapes of a selected compound as placed in the current profile, by cluster (base) and
 * peak index.
 */
public interface CompoundProfile extends CompoundModel {

    AnalysisMethod getAnalysisMethod();

    /** The indices of the compound's clusters. */
    Collection<Integer> getBaseIndices();

    /** The indices of the peaks of one cluster. */
    Collection<Integer> getPeakIndices(int base);

    /** The peak's height (SI): the Profiler scales it by the SI width to the line's amplitude. */
    double getPeakHeight(int base, int peak);

    /** Centre, in ppm. */
    double getCentroid(int base, int peak);

    /** The peak's width (sw): the Profiler scales it by the Hz width to the line's width. */
    double getPeakWidth(int base, int peak);
}
