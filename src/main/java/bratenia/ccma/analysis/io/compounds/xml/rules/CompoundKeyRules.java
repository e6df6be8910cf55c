package bratenia.ccma.analysis.io.compounds.xml.rules;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * Rules of the first compound key list layout ({@code bratenia:oddjob:cmpds:1}): a
 * {@code compounds} element of {@code compoundKey} elements whose attributes name the backup
 * name, UUID and last save time.
 */
public class CompoundKeyRules extends RuleSetBase {
    @Override
    public void addRuleInstances(Digester digester) {
        digester.addCallMethod("compounds/compoundKey", "addCompoundKey", 3);
        digester.addCallParam("compounds/compoundKey", 0, "name");
        digester.addCallParam("compounds/compoundKey", 1, "uuid");
        digester.addCallParam("compounds/compoundKey", 2, "lastSaveDateMs");
    }

    @Override
    public String getNamespaceURI() {
        return "bratenia:oddjob:cmpds:1";
    }
}
