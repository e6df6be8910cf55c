package bratenia.ccma.core.io.updates.xml.rules;

import bratenia.ccma.io.updates.UpdateListEntry;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * Digester rules of the update list: {@code <updates>} holding {@code <update id="uuid">}
 * elements, each with {@code licenseLevel}, one or more {@code build}, a {@code recommendation}
 * and one or more {@code url} (attribute {@code platform}, default "default").
 */
public class UpdateListRuleSet extends RuleSetBase {
    @Override
    public void addRuleInstances(Digester d) {
        d.addObjectCreate("updates/update", UpdateListEntry.class.getName());
        d.addSetRoot("updates/update", "add", Object.class.getName());
        d.addCallMethod("updates/update", "setId", 1);
        d.addCallParam("updates/update", 0, "id");
        d.addCallMethod("updates/update/licenseLevel", "setLicenseLevel", 0);
        d.addCallMethod("updates/update/build", "addBuild", 0);
        d.addCallMethod("updates/update/recommendation", "setRecommendation", 0);
        d.addCallMethod("updates/update/url", "addUrl", 2);
        d.addCallParam("updates/update/url", 0, "platform");
        d.addCallParam("updates/update/url", 1);
    }
}
