package bratenia.ccma.core.model.compound;

import bratenia.ccma.app.data.compound.model.Compound;

/**
 * What the Profiler's legend and info lines read of a loaded library compound (the entries of the
 * compound cache): its key and name, its reference concentration and its clusters.
 */
public interface CompoundDetails {

    /** The key of the compound in the library and in profiles. */
    Compound getCompound();

    String getName();

    bratenia.ccma.compound.AnalysisMethod getAnalysisMethod();

    /** The id of the compound's entry in the meta-compound registry (its CCID). */
    long getMetaCompoundId();

    /** The compound's concentration in the current profile. */
    bratenia.ccma.core.units.Concentration getConcentration();

    /** Whether the compound has the cluster with the given index. */
    boolean containsPeak(int cluster);

    /** The centre, in ppm, of the cluster with the given id. */
    double getClusterCenter(int clusterId);

    /** The state of the cluster with the given id: 0 within its transform window, else the side it left by. */
    int getClusterState(int clusterId);
}
