package bratenia.ccma.compound;

import bratenia.ccma.analysis.compound.model.identity.Compound;
import bratenia.ccma.core.model.compound.CompoundTypes;
import bratenia.utils.range.Range;

import java.util.UUID;

/**
 * The descriptive values of a compound: identity, type, name, notes, weight, formula, pH
 * representation and label.
 */
public interface CompoundProperties
{
    /** the type of a new compound */
    AnalysisMethod DEFAULT_TYPE = CompoundTypes.DEFAULT_TYPE;

    /** the name of a new compound */
    String DEFAULT_NAME = Compound2.DEFAULT_NAME;

    Compound getIdentity();

    UUID getUuid();

    AnalysisMethod getType();

    long getCreationTime();

    long getSequenceNumber();

    String getName();

    String getNotes();

    double getMolecularWeight();

    String getFormula();

    Range getRepresentation();

    String getLabel();
}
