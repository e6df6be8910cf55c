/*
 * Accumulates licence fields from strings, trimming them and turning dates, level and feature
 * codes into typed values. Any unparsable part sets a malformed flag. getLicense builds the
 * License only when that flag is clear and licensee, activation key, edition and level are all
 * set.
 */
package bratenia.ccma.license;

import bratenia.ccma.license2.License;
import bratenia.ccma.license2.LicenseFeature;
import bratenia.ccma.license2.LicenseLevel;

import java.util.EnumSet;

/** Collects the parts of a licence while {@link bratenia.ccma.license.rules.LicenseRules} parse a file. */
public final class LicenseBuilder {
    private String licensee;
    private String activationKey;
    private Long lastSaveDateMs;
    private long expiryDateMs = License.NEVER_EXPIRES;
    private String editionString;
    private LicenseLevel licenseKey;
    private final EnumSet<LicenseFeature> features = EnumSet.noneOf(LicenseFeature.class);
    private boolean malformed = false;

    public void setLicensee(String value) { licensee = value.trim(); }
    public void setActivationKey(String value) { activationKey = value.trim(); }
    public void setEditionString(String value) { editionString = value.trim(); }

    public void setLastSaveDateMs(String value) {
        Long ms = parseLong(value);
        // A zero timestamp is stored as null, meaning no save date.
        lastSaveDateMs = (ms == null || ms == 0L) ? null : ms;
    }

    public void setExpiryDateMs(String value) {
        Long ms = parseLong(value);
        // An unparsable expiry keeps NEVER_EXPIRES but still marks the data malformed, so
        // getLicense returns null.
        if (ms != null)
            expiryDateMs = ms;
    }

    public void setLicenseKey(String value) {
        licenseKey = LicenseLevel.fromString(value);
        // OR-ing keeps an earlier failure, so a later valid level does not clear it.
        malformed |= licenseKey == null;
    }

    public void addLicenseFeature(String code) {
        LicenseFeature feature = LicenseFeature.fromCode(code.trim());
        if (feature == null)
            malformed = true;
        else
            features.add(feature);
    }

    /**
     * Every failed number sets malformed as a side effect, whichever setter called it.
     */
    private Long parseLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            malformed = true;
            return null;
        }
    }

    /** The licence read, or null if a part is missing or unreadable. */
    public License getLicense() {
        if (malformed || licensee == null || activationKey == null || editionString == null || licenseKey == null)
            return null;
        return License.create(licensee, editionString, activationKey, lastSaveDateMs, expiryDateMs, licenseKey, features);
    }
}
