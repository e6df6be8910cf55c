package bratenia.ccma.core.model.metacompound;

import bratenia.ccma.core.numeric.NumericValue;
import bratenia.ccma.core.units.Scale;
import bratenia.ccma.metacompound.Compound;
import bratenia.ccma.metacompound.DatabaseId;

import java.util.Map;

/**
 * The chemical identity (CCID, names, formula, weight) that library compounds refer to by CCID.
 */
public interface MetaCompound {
    /** the identity of compounds whose CCID is not known */
    MetaCompound UNKNOWN = Compound.EMPTY;

    /** no identity at all */
    Compound NONE = Compound.NONE;

    /** the placeholder of compounds that are not in the library */
    Compound EMPTY = Compound.EMPTY;

    long getId();

    String getCommonName();

    String getMolecularFormula();

    NumericValue getMolecularWeight();

    Scale getScale();

    String getCas();

    String getInchi();

    String getSmiles();

    Map<DatabaseId, String> getExternalReferences();

    default String getFormula() { return getMolecularFormula(); }

    /** @return the compound's ids in other databases */
    default Map<DatabaseId, String> getDatabaseIds() { return getExternalReferences(); }
}
