package bratenia.ccma.album.legacy.assembly;

import bratenia.ccma.album.legacy.ProfileVersion;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * Reads the album format version stream: {@code <albumVersion><formatVersion>..</formatVersion>
 * <softwareBuild>..</softwareBuild></albumVersion>}.
 */
public class VersionRuleSet extends RuleSetBase {
    @Override
    public void addRuleInstances(Digester d) {
        d.addObjectCreate("*/albumVersion", ProfileVersion.class.getName());
        d.addSetRoot("*/albumVersion", "add", Object.class.getName());
        d.addCallMethod("*/albumVersion/formatVersion", "setAlbumFormatVersion", 0);
        d.addCallMethod("*/albumVersion/softwareBuild", "setSoftwareBuild", 0);
    }
}
