package bratenia.ccma.compound;

import bratenia.ccma.core.library.compound.key.CompoundKey;
import bratenia.utils.range.Range;

import java.util.UUID;

/**
 * The details of a library compound: its key (UUID and version), names, fit style and the
 * descriptive values stored with it.
 */
public interface Compound2
{
    /** the name of a compound that has not been named yet */
    String DEFAULT_NAME = "Unknown";

    /** the name of the compound that holds an experiment rather than a library entry */
    String EXPERIMENT_NAME = "Experiment";

    String getName();

    String getLabel();

    UUID getUuid();

    CompoundKey getKey();

    long getVersion();

    AnalysisMethod getAnalysisMethod();

    double getMagnetFrequencyMHz();

    String getPulseSequence();

    Range getPhRange();

    String getComment();

    /** @return the CCID of the metacompound the compound stands for, positive, or -1 for none */
    long getRecordCcid();

    int getClusterCount();
}
