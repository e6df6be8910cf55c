/*
 * Immutable value for a parsed licence. Null text fields become empty strings, the level is
 * required, features are copied into a private EnumSet, and the expiry is moved to the end of its
 * local day at construction. Feature getters hand out copies, and equals and hashCode cover every
 * field.
 */
package bratenia.ccma.license2;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Calendar;
import java.util.EnumSet;
import java.util.Objects;

/** A licence as a licence file holds it: licensee, activation key, edition, level, features, dates. */
public final class License {
    /** The expiry of a licence that never expires. */
    public static final long NEVER_EXPIRES = Long.MAX_VALUE;

    private final String licensee;
    private final String editionString;
    private final String activationKey;
    private final Long lastSaveDate;
    private final long expiryDate;
    private final LicenseLevel licenseKey;
    private final EnumSet<LicenseFeature> features;

    private License(String licensee, String editionString, String activationKey, Long lastSaveDate,
            long expiryDate, LicenseLevel licenseKey, EnumSet<LicenseFeature> features) {
        // Null becomes an empty string, so equals can compare these fields without null checks.
        this.licensee = licensee == null ? "" : licensee;
        this.editionString = editionString == null ? "" : editionString;
        this.activationKey = activationKey == null ? "" : activationKey;
        this.lastSaveDate = lastSaveDate;
        this.expiryDate = normalizeExpiry(expiryDate);
        // A null level throws NullPointerException here.
        this.licenseKey = Preconditions.checkNotNull(licenseKey);
        this.features = features == null ? EnumSet.noneOf(LicenseFeature.class) : EnumSet.copyOf(features);
    }

    @SuppressWarnings("unchecked")
    public static License create(String licensee, String editionString, String activationKey, Long lastSaveDate,
            long expiryDate, LicenseLevel licenseKey, EnumSet features) {
        // The raw EnumSet is cast; null or empty gives a fresh empty set, otherwise a copy, which
        // the constructor copies again.
        return new License(licensee, editionString, activationKey, lastSaveDate, expiryDate, licenseKey,
                features == null || features.isEmpty() ? EnumSet.noneOf(LicenseFeature.class) : EnumSet.copyOf((EnumSet<LicenseFeature>) features));
    }

    /** Moves an expiry time to the end of its day (local time); {@link #NEVER_EXPIRES} stays. */
    public static long normalizeExpiry(long expiry) {
        // The NEVER_EXPIRES marker (Long.MAX_VALUE) is kept out of the Calendar so it stays exact.
        if (expiry == NEVER_EXPIRES)
            return expiry;
        // Uses the default time zone. An expiry at 10:15 local time becomes 23:59:59.999 that same
        // day, and a time already at 23:59:59.999 stays as it is.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(expiry);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTimeInMillis();
    }

    /** The last moment at which a licence with this expiry date is still valid. */
    public static long expiryCutoff(long expiry) {
        // Normalizing is idempotent, so applying it to the already normalized expiryDate changes
        // nothing.
        return normalizeExpiry(expiry);
    }

    public String getLicensee() { return licensee; }
    public String getEditionString() { return editionString; }
    public String getActivationKey() { return activationKey; }
    public LicenseLevel getLicenseKey() { return licenseKey; }

    /** When the licence file was last saved, or null. */
    public Long getLastSaveDate() { return lastSaveDate; }
    /**
     * A missing save date reads as 0.
     */
    public long getLastSaveDateMs() { return lastSaveDate == null ? 0L : lastSaveDate; }

    public long getExpiryDate() { return expiryDate; }
    public long getExpiryDateMs() { return expiryDate; }

    /** The expiry time, or null if the licence never expires. */
    public Long getExpiry() { return expiryDate == NEVER_EXPIRES ? null : expiryDate; }

    /**
     * The comparison is strict: a licence is still valid at its cutoff millisecond and expired one
     * millisecond later.
     */
    public boolean isExpired(long now) { return now > expiryCutoff(expiryDate); }

    /**
     * Returns a clone, so callers cannot change this licence's features.
     */
    public EnumSet<LicenseFeature> getFeatures() { return features.clone(); }
    public Iterable<LicenseFeature> getLicenseFeatures() { return ImmutableSet.copyOf(features); }

    public boolean hasFeature(LicenseFeature feature) { return features.contains(feature); }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof License))
            return false;
        License l = (License) o;
        return licensee.equals(l.licensee) && editionString.equals(l.editionString) && activationKey.equals(l.activationKey)
                && Objects.equals(lastSaveDate, l.lastSaveDate) && expiryDate == l.expiryDate
                && licenseKey == l.licenseKey && features.equals(l.features);
    }

    @Override
    public int hashCode() {
        return Objects.hash(licensee, editionString, activationKey, lastSaveDate, expiryDate, licenseKey, features);
    }
}
