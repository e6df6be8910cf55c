package bratenia.ccma.core.model.compound;

import bratenia.ccma.compound.AnalysisMethod;

/**
 * The fit settings of a loaded library compound that the compound table shows.
 */
public interface CompoundSettings {

    /** How the compound is fitted: by its peaks or by the area of its regions. */
    AnalysisMethod getAnalysisMethod();

    /** The number of transform windows (clusters allowed to move) the compound defines. */
    int getTransformCount();
}
