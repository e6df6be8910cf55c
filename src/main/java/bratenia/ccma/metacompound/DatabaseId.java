package bratenia.ccma.metacompound;

/**
 * External compound databases a metacompound may reference. The code is what compound files
 * store; the URL template takes the database's own id as {0}.
 */
public enum DatabaseId {
    KEGG(1, "KEGG", "https://www.genome.jp/dbget-bin/www_bget?cpd:{0}"),
    CHEBI(2, "ChEBI", "https://www.ebi.ac.uk/chebi/searchId.do?chebiId={0}"),
    PUBCHEM(3, "PubChem", "https://pubchem.ncbi.nlm.nih.gov/compound/{0}"),
    HMDB(4, "HMDB", "https://hmdb.ca/metabolites/{0}");

    private final int code;
    private final String displayName;
    private final String urlTemplate;

    DatabaseId(int code, String displayName, String urlTemplate) {
        this.code = code;
        this.displayName = displayName;
        this.urlTemplate = urlTemplate;
    }

    public int getCode() {
        return code;
    }

    /** The database's short name, e.g. "ChEBI". */
    public String getId() {
        return displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUrlTemplate() {
        return urlTemplate;
    }

    /**
     * @return the database with the given stored code, or null when no database has it.
     */
    public static DatabaseId fromCode(int code) {
        for (DatabaseId id : values()) {
            if (id.code == code) {
                return id;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
