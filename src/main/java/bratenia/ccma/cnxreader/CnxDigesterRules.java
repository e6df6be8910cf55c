package bratenia.ccma.cnxreader;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * Rules of the old digester CNX layout, without a namespace: a {@code header} (version, creator,
 * creationDateMs), then {@code record name=..} values, {@code block name=..} texts and
 * {@code note} texts, each added to the root list.
 */
public class CnxDigesterRules extends RuleSetBase {
    @Override
    public void addRuleInstances(Digester d) {
        d.addObjectCreate("*/header", Header.class.getName());
        d.addSetRoot("*/header", "add", Object.class.getName());
        d.addCallMethod("*/header/version", "setVersion", 0);
        d.addCallMethod("*/header/creator", "setCreator", 0);
        d.addCallMethod("*/header/creationDateMs", "setCreationDateMs", 0);

        d.addObjectCreate("*/record", Record.class.getName());
        d.addSetRoot("*/record", "add", Object.class.getName());
        d.addCallMethod("*/record", "setName", 1);
        d.addCallParam("*/record", 0, "name");
        d.addCallMethod("*/record", "setValue", 0);

        d.addObjectCreate("*/block", Block.class.getName());
        d.addSetRoot("*/block", "add", Object.class.getName());
        d.addCallMethod("*/block", "setName", 1);
        d.addCallParam("*/block", 0, "name");
        d.addCallMethod("*/block", "setContent", 0);

        d.addObjectCreate("*/note", Note.class.getName());
        d.addSetRoot("*/note", "add", Object.class.getName());
        d.addCallMethod("*/note", "setText", 0);
    }
}
