package bratenia.ccma.album.legacy.assembly;

import bratenia.ccma.album.legacy.CouplingProfile;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * Reads the album profile stream: {@code <albumProfile>} with {@code name}, {@code ccid},
 * {@code specFrequency} (MHz) and {@code comment}.
 */
public class ProfileRuleSet extends RuleSetBase {
    @Override
    public void addRuleInstances(Digester d) {
        d.addObjectCreate("*/albumProfile", CouplingProfile.class.getName());
        d.addSetRoot("*/albumProfile", "add", Object.class.getName());
        d.addCallMethod("*/albumProfile/name", "setName", 0);
        d.addCallMethod("*/albumProfile/ccid", "setCCID", 0);
        d.addCallMethod("*/albumProfile/specFrequency", "setSpecFrequency", 0);
        d.addCallMethod("*/albumProfile/comment", "setComment", 0);
    }
}
