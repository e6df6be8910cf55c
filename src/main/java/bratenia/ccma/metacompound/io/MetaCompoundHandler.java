/*
 * Collects one metaCompound element as the XML digester calls its setters, trimming each text
 * before storing it; getCompound then builds the Compound. The defaults match Compound's unset
 * values, the empty string and Expression.EMPTY. A bad id, weight or external reference logs a
 * line and sets failed, which nothing clears, so getCompound then returns null and one handler
 * serves one element.
 */
package bratenia.ccma.metacompound.io;

import bratenia.ccma.metacompound.Compound;
import bratenia.ccma.metacompound.DatabaseId;
import bratenia.utils.expr.Expression;
import bratenia.utils.log.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Digester target of the metacompound XML: collects the values of the {@code metaCompound}
 * element, then builds the compound. An unreadable id, weight or reference fails the compound.
 */
public final class MetaCompoundHandler {
    private boolean failed = false;
    /**
     * -1 marks a missing id; getCompound rejects any negative ccid, so "-5" parses but still
     * yields null.
     */
    private long ccid = -1;
    private boolean system = false;
    private String commonName = "";
    private String iupacName = "";
    private final List<String> alternateNames = new ArrayList<>();
    private String structureFile = "";
    private String molecularFormula = "";
    private Expression molecularWeight = Expression.EMPTY;
    private String primaryCasNumber = "";
    private final List<String> alternateCasNumbers = new ArrayList<>();
    private final Map<DatabaseId, String> externalReferences = new LinkedHashMap<>();
    private String inchiString = "";
    private String inchiKey = "";
    private String smilesCode = "";
    private final Map<String, String> additionalInfo = new LinkedHashMap<>();

    private static String trim(String text) {
        return text == null ? "" : text.trim();
    }

    private void fail(String what, String text) {
        Log.log("Bad " + what + " in metacompound: " + text);
        failed = true;
    }

    public void setIsSystem(String text) {
        // Any text other than true, in any letter case, gives false rather than failing.
        system = Boolean.parseBoolean(trim(text));
    }

    public void setCCID(String text) {
        try {
            // For example, " 42 " gives 42, while "abc" or empty text fails and leaves ccid at -1.
            ccid = Long.parseLong(trim(text));
        } catch (RuntimeException e) {
            fail("ccid", text);
        }
    }

    public void setCommonName(String text) {
        commonName = trim(text);
    }

    public void setIupacName(String text) {
        iupacName = trim(text);
    }

    public void addAlternateName(String text) {
        // Blank names are dropped rather than failing.
        if (!trim(text).isEmpty()) {
            alternateNames.add(trim(text));
        }
    }

    public void setStructureFile(String text) {
        structureFile = trim(text);
    }

    public void setMolecularFormula(String text) {
        molecularFormula = trim(text);
    }

    public void setMolecularWeight(String text) {
        try {
            // Empty text fails too; "180.16" becomes an Expression of that double.
            molecularWeight = Expression.of(Double.parseDouble(trim(text)));
        } catch (RuntimeException e) {
            fail("molecular weight", text);
        }
    }

    public void setPrimaryCasNumber(String text) {
        primaryCasNumber = trim(text);
    }

    public void addAlternateCasNumber(String text) {
        if (!trim(text).isEmpty()) {
            alternateCasNumbers.add(trim(text));
        }
    }

    /** @param type the database code, see {@link DatabaseId#getCode()} */
    public void addExternalReference(String type, String id) {
        DatabaseId db = null;
        try {
            // For example, type "3" resolves to PUBCHEM; a non-number or an unknown code such as
            // "9" leaves db null and fails.
            db = DatabaseId.fromCode(Integer.parseInt(trim(type)));
        } catch (RuntimeException e) {
            db = null;
        }
        if (db == null || trim(id).isEmpty()) {
            fail("external reference", type + ":" + id);
        } else {
            // A second reference to the same database replaces the first id.
            externalReferences.put(db, trim(id));
        }
    }

    public void setInchiString(String text) {
        inchiString = trim(text);
    }

    public void setInchiKey(String text) {
        inchiKey = trim(text);
    }

    public void setSmilesCode(String text) {
        smilesCode = trim(text);
    }

    public void addAdditionalInfo(String name, String value) {
        // Unlike the other values, the value is kept untrimmed; a repeated name replaces its value
        // but keeps its first place.
        additionalInfo.put(trim(name), value == null ? "" : value);
    }

    /** @return the compound read, or null if a value was unreadable or the ccid is missing */
    public Compound getCompound() {
        if (failed || ccid < 0) {
            return null;
        }
        // Compound copies the lists and maps, so the returned compound does not change if this
        // handler is called again.
        return new Compound(ccid, system, commonName, iupacName, alternateNames, structureFile, molecularFormula,
                molecularWeight, primaryCasNumber, alternateCasNumbers, externalReferences, inchiString, inchiKey,
                smilesCode, additionalInfo);
    }
}
