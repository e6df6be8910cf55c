/*
 * Defines how license XML maps to and from a License. On reading, Digester rules send the text of
 * each child of the license element to the matching setter, and each feature element to
 * addLicenseFeature. On writing, writeLicense emits the same element names under a root carrying
 * the license namespace, so its output fits these rules.
 */
package bratenia.ccma.license.rules;

import bratenia.ccma.license2.License;
import bratenia.ccma.license2.LicenseFeature;
import bratenia.utils.export.XmlWriter;

import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

public class LicenseRules extends RuleSetBase {

    /**
     * Rules for parsing license file.
     * @param digester Digester instance from which to add rules.
     */
    @Override
    public void addRuleInstances(Digester digester) {
        // A parameter count of zero makes Digester pass the element's body text as the sole
        // argument to the named method on the object at the top of its stack.
        digester.addCallMethod ("license/licensee", "setLicensee", 0);
        digester.addCallMethod ("license/activationKey", "setActivationKey", 0);
        digester.addCallMethod ("license/lastSaveDateMs", "setLastSaveDateMs", 0);
        digester.addCallMethod ("license/expiryDateMs", "setExpiryDateMs", 0);
        digester.addCallMethod ("license/editionString", "setEditionString", 0);
        digester.addCallMethod ("license/licenseKey", "setLicenseKey", 0);
        // Each repeated feature element makes its own addLicenseFeature call, so features are
        // added one by one in document order.
        digester.addCallMethod ("license/licenseFeatures/feature", "addLicenseFeature", 0);
    }

    public static void writeLicense(final XmlWriter writer, final License license) {
        //  Fail if given null parameters.
        if (writer == null || license == null)
            throw new IllegalArgumentException();

        //  Get a map for namespace usage.
        final Map<String, String> attrs = Maps.newHashMap();

        //  Write out details.
        attrs.put("xmlns", "bratenia:oddjob:license:1");
        writer.startElement("license", attrs);
        // Clearing the map keeps xmlns on the root only; the same empty map then serves every
        // child element.
        attrs.clear();
        writer.writeElement("licensee", attrs, license.getLicensee());
        writer.writeElement("activationKey", attrs, license.getActivationKey());
        // Dates are written as decimal long text, which parsing hands back to the setters as text.
        writer.writeElement("lastSaveDateMs", attrs, Long.toString(license.getLastSaveDateMs()));
        writer.writeElement("expiryDateMs", attrs, Long.toString(license.getExpiryDateMs()));
        writer.writeElement("editionString", attrs, license.getEditionString());
        writer.writeElement("licenseKey", attrs, license.getLicenseKey().getLevelString());

        // The licenseFeatures wrapper matches the license/licenseFeatures/feature rule; no
        // features leaves it empty.
        writer.startElement("licenseFeatures");
        final Iterable<LicenseFeature> features = license.getLicenseFeatures();
        for (final LicenseFeature feature : features) {
            writer.writeElement("feature", attrs, feature.getCode(), feature.name());
        }
        writer.endElement("licenseFeatures");
        writer.endElement("license");
    }
}
