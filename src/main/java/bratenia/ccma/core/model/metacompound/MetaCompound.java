package bratenia.ccma.core.model.metacompound;

import bratenia.ccma.metacompound.Compound;
import bratenia.utils.expr.Expression;

/**
 * The chemical identity (CCID, names, formula, weight) that library compounds refer to by CCID.
 */
public interface MetaCompound {
    /** the identity of compounds whose CCID is not known */
    MetaCompound UNKNOWN = Compound.EMPTY;

    /** no identity at all */
    MetaCompound NONE = Compound.NONE;

    long getId();

    String getCommonName();

    String getMolecularFormula();

    Expression getMolecularWeight();
}
