package bratenia.ccma.cnxreader;

/**
 * The rules of the old digester CNX layout for documents in its namespace.
 */
public class CnxNamespaceRules extends CnxDigesterRules {
    @Override
    public String getNamespaceURI() {
        return "bratenia:oddjob:cnx:1";
    }
}
