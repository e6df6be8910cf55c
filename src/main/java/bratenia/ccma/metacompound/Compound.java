package bratenia.ccma.metacompound;

import bratenia.ccma.core.units.Scale;
import bratenia.utils.expr.Expression;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A metacompound: the chemical identity behind library compounds (its CCID, names, formula and
 * weight, structure file and the identifiers other databases use). Immutable. Text values that
 * are not set are the empty string "", never null.
 */
public final class Compound implements bratenia.ccma.core.model.metacompound.MetaCompound
{
    /** no metacompound */
    public static final Compound EMPTY = new Compound(-1L, false, "", "", List.of(), "", "", Expression.EMPTY, "",
        List.of(), Map.of(), "", "", "", Map.of());
    public static final Compound NONE = EMPTY;

    private final long ccid;
    private final boolean system;
    private final String commonName;
    private final String iupacName;
    private final List<String> alternateNames;
    private final String structureFile;
    private final String molecularFormula;
    private final Expression molecularWeight;
    private final String primaryCasNumber;
    private final List<String> alternateCasNumbers;
    private final Map<DatabaseId, String> externalReferences;
    private final String inchiString;
    private final String inchiKey;
    private final String smilesCode;
    private final Map<String, String> additionalInfo;
    private final String checksum;
    private final String fingerprint;
    private final Map<String, String> properties;
    private final String folderPath;

    /**
     * @param molecularWeight the weight in u, EMPTY if unknown
     */
    public Compound(final long ccid, final boolean system, final String commonName, final String iupacName,
        final List<String> alternateNames, final String structureFile, final String molecularFormula,
        final Expression molecularWeight, final String primaryCasNumber, final List<String> alternateCasNumbers,
        final Map<DatabaseId, String> externalReferences, final String inchiString, final String inchiKey,
        final String smilesCode, final Map<String, String> additionalInfo)
    {
        this(ccid, system, commonName, iupacName, alternateNames, structureFile, molecularFormula, molecularWeight,
            primaryCasNumber, alternateCasNumbers, externalReferences, inchiString, inchiKey, smilesCode, additionalInfo,
            "", "", Map.of(), "");
    }

    private Compound(final long ccid, final boolean system, final String commonName, final String iupacName,
        final List<String> alternateNames, final String structureFile, final String molecularFormula,
        final Expression molecularWeight, final String primaryCasNumber, final List<String> alternateCasNumbers,
        final Map<DatabaseId, String> externalReferences, final String inchiString, final String inchiKey,
        final String smilesCode, final Map<String, String> additionalInfo, final String checksum,
        final String fingerprint, final Map<String, String> properties, final String folderPath)
    {
        this.checksum = text(checksum);
        this.fingerprint = text(fingerprint);
        this.properties = properties == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(properties));
        this.folderPath = text(folderPath);
        this.ccid = ccid;
        this.system = system;
        this.commonName = text(commonName);
        this.iupacName = text(iupacName);
        this.alternateNames = List.copyOf(alternateNames);
        this.structureFile = text(structureFile);
        this.molecularFormula = text(molecularFormula);
        this.molecularWeight = molecularWeight == null ? Expression.EMPTY : molecularWeight;
        this.primaryCasNumber = text(primaryCasNumber);
        this.alternateCasNumbers = List.copyOf(alternateCasNumbers);
        this.externalReferences = Collections.unmodifiableMap(new LinkedHashMap<>(externalReferences));
        this.inchiString = text(inchiString);
        this.inchiKey = text(inchiKey);
        this.smilesCode = text(smilesCode);
        this.additionalInfo = Collections.unmodifiableMap(new LinkedHashMap<>(additionalInfo));
    }

    /**
     * @return a metacompound as the reference card editor builds it; null values are unset
     * @param weightType the molecular weight, as a scale
     */
    public static Compound create(final Long ccid, final String commonName, final String iupacName,
        final String checksum, final String structure, final String molFormula, final Scale weightType,
        final String cas, final String fingerprint, final Map<String, String> properties, final String folderPath,
        final String inchi, final String smiles, final List<String> alternateNames, final boolean system)
    {
        final Expression weight = weightType == null || weightType.isEmpty() ? Expression.EMPTY : Expression.of(weightType.getValue());
        return new Compound(ccid == null ? -1L : ccid, system, commonName, iupacName,
            alternateNames == null ? List.of() : alternateNames, structure, molFormula,
            weight, cas, List.of(), Map.of(), inchi, "", smiles, Map.of(), checksum, fingerprint, properties,
            folderPath);
    }

    /** unset text is the shared empty string, which callers compare by reference */
    private static String text(final String s)
    {
        return s == null || s.isEmpty() ? "" : s;
    }

    /** @return the CCID, which identifies the metacompound */
    public long getCcid() { return ccid; }

    public long getId() { return ccid; }

    /** @return true for a metacompound that comes with the program */
    public boolean isSystem() { return system; }

    public String getCommonName() { return commonName; }

    public String getIupacName() { return iupacName; }

    public List<String> getAlternateNames() { return alternateNames; }

    /** @return the structure (mol) file, relative to the metacompound file */
    public String getStructureFile() { return structureFile; }

    public String getMolecularFormula() { return molecularFormula; }

    /** @return the molecular weight in u; empty if unknown */
    public bratenia.ccma.core.numeric.NumericValue getMolecularWeight() { return bratenia.ccma.core.numeric.NumericValue.of(molecularWeight.getValue()); }

    public String getPrimaryCasNumber() { return primaryCasNumber; }

    public List<String> getAlternateCasNumbers() { return alternateCasNumbers; }

    /** @return the compound's ids in other databases */
    public Map<DatabaseId, String> getExternalReferences() { return externalReferences; }

    public Map<DatabaseId, String> getExternalDbRefs() { return externalReferences; }

    public String getInchiString() { return inchiString; }

    public String getInchiKey() { return inchiKey; }

    public String getSmilesCode() { return smilesCode; }

    /** @return the molecular weight as the scale that converts molar to mass concentrations */
    public Scale getScale()
    {
        return molecularWeight.isEmpty() || Double.isNaN(molecularWeight.getValue()) || molecularWeight.getValue() <= 0
            ? Scale.EMPTY : new Scale(molecularWeight.getValue());
    }

    public Scale getWeightType() { return getScale(); }

    public String getCas() { return primaryCasNumber; }

    public String getInchi() { return inchiString; }

    public String getSmiles() { return smilesCode; }

    public String getMolFormula() { return molecularFormula; }

    public String getStructure() { return structureFile; }

    /** @return the checksum of the reference card the metacompound was saved with */
    public String getChecksum() { return checksum; }

    public String getFingerprint() { return fingerprint; }

    /** @return the properties the reference card keeps for the metacompound */
    public Map<String, String> getProperties() { return properties; }

    /** @return the folder of the metacompound's reference card */
    public String getFolderPath() { return folderPath; }

    /** @return the text shown to describe the metacompound: its common name and CCID */
    public String getDescription()
    {
        return commonName + " (" + ccid + ")";
    }

    /** @return further named values, in file order */
    public Map<String, String> getAdditionalInfo() { return additionalInfo; }

    @Override
    public boolean equals(final Object o)
    {
        return o instanceof Compound && ((Compound) o).ccid == ccid && ((Compound) o).system == system
            && ((Compound) o).commonName.equals(commonName);
    }

    @Override
    public int hashCode()
    {
        return Long.hashCode(ccid);
    }

    @Override
    public String toString()
    {
        return commonName + " [" + ccid + "]";
    }
}
