package bratenia.ccma.application.updater;

import bratenia.ccma.io.updates.UpdateListFormat;
import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.utils.events.FxThreads;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

/**
 * Encapsulates downloading, parsing, and caching information about available updates. 
 */
final class UpdateFeed {

    private UpdateFeed() {
        throw new UnsupportedOperationException();
    }

    /**
     * Re-downloads and parses updates from the automatic update server. If the fetch fails,
     * the error is logged and the list of updates becomes empty.
     * 
     * @param usePublicServer When the server preference asks for the hardcoded default, use the
     *                        public server if true, or the internal server if false.
     * @return Always true.
     */
    public static boolean refresh(boolean usePublicServer) {
        /** The URL to fetch to obtain updates for unlicensed products. */
        final String updateUrlWithoutLicense = "https://www.vendor.example/downloads/nmrsuite/updates-unlicensed.xml";

        /** The URL to fetch to obtain updates for licensed products. */
        final String updateUrlWithLicense = "https://www.vendor.example/downloads/nmrsuite/updates.xml";

        /** The URL of the internal update server. */
        final String internalUpdateUrl = "https://www.vendor.example/downloads/nmrsuite/updates-internal.xml";

        /**
         * This constant indicates to the application that a minor update should always be available.
         */
        final String url_update_always_prescribed_minor = "always.minor";

        /**
         * This constant indicates to the application that a major update should always be available.
         */
        final String url_update_always_prescribed_major = "always.major";

        // The licensing state picks which public feed is the default.
        String defaultUpdateUrl = AppContext.getInstance().isUnlicensed()
            ? updateUrlWithoutLicense
            : updateUrlWithLicense;

        FxThreads.checkFxThread(false);

        // the value '** use hardcoded default **' selects one of the built-in update servers
        String updateServer = Preferences.getString("platform.updater.server.url");

        // Any other value is taken as a feed URL, or as one of the two test values below.
        if("** use hardcoded default **".equals(updateServer)) {
            updateServer = usePublicServer ? defaultUpdateUrl : internalUpdateUrl;
        }

        Collection updateList = null;
        // Test value: makes a fake minor update at the current level for the next build, so the
        // dialog can be tried without a server.
        if(url_update_always_prescribed_minor.equals(updateServer)) {
            String recommendation = "<html><i>Update created by the <b>" +
                    url_update_always_prescribed_minor + "</b> server.</i></html>";
            updateList = ImmutableSet.of(UpdateInfo.createWithUrls(
                    UUID.randomUUID(), BuildInfo.getLicenseKey().getLevel(), Sets.newHashSet(
                            BuildInfo.getBuildNumber() + 1),
                    recommendation, ImmutableMap.of("default", URI.create("http://vendor.example/"))));
        } else if(url_update_always_prescribed_major.equals(updateServer)) {
            // Test value: makes a fake major update one license level higher.
            String recommendation = "<html><i>Update created by the <b>" +
                    url_update_always_prescribed_major + "</b> server.</i></html>";
            updateList = ImmutableSet.of(UpdateInfo.createWithUrl(
                    UUID.randomUUID(), BuildInfo.getLicenseKey().getLevel() + 1,
                    Sets.newHashSet(BuildInfo.getBuildNumber() + 1L), recommendation,
                    URI.create("http://vendor.example/")));
        } else {
            try {
                URL url = URI.create(updateServer).toURL();
                URLConnection conn = url.openConnection();
                // The user agent carries product, version, Java, OS and an MD5-derived machine id,
                // for example "Co-Product-Name/1.0 (Java/17; Linux; amd64) <uuid>".
                String userAgent = BuildInfo.getCompanyName() + "-" + 
                            BuildInfo.getProductName().replace(" ", "-") + "/" + 
                            BuildInfo.getVersionString() + " " + 
                            "(Java/" + System.getProperty("java.version") + "; " + 
                            System.getProperty("os.name") + "; " + 
                            System.getProperty("os.arch") + ") " + 
                            getMachineId();
                conn.setRequestProperty("User-Agent", userAgent);
                // Both the connect and read timeouts are 15 seconds, so a dead server can't block
                // the updater thread indefinitely.
                conn.setConnectTimeout(15 * 1000); // give updates 15 seconds to download
                conn.setReadTimeout(15 * 1000);
                InputStream in = conn.getInputStream();
                try {
                    UpdateListFormat parser = new UpdateListFormat();
                    updateList = (Set)parser.parse(in);
                } finally {
                    // Closed even if parsing throws; in that case updateList stays null and becomes
                    // empty below.
                    in.close();
                }
            } catch(Throwable t) {
                Log.logWithCause("Unexpected error reading " + updateServer + ": ", t);
            }
            
            if(updateList == null) {
                updateList = new HashSet();
            }
        }

        // filter out any null UpdateInfo objects
        updateList = Collections2.filter(updateList, new Predicate() {
            @Override
            public boolean apply(Object input) {
                return input != null;
            }
        });

        // The whole list is replaced on every refresh, so a failed fetch clears updates found
        // earlier.
        updates = ImmutableSet.copyOf(updateList);
        return true;
    }

    /**
     * @return The newest minor change update to the product that is compatible with the machine.
     */
    public static UpdateInfo getNewestMinorUpdate() {
        Set universe = Sets.newHashSet();
        long machineBuild = BuildInfo.getBuildNumber();
        // Minor updates must match the current license level exactly; major ones, below, must be
        // strictly higher.
        for(UpdateInfo updateInfo : (Set<UpdateInfo>)getMinorUpdatesFor(BuildInfo.getLicenseKey().getLevel())) {
            if(updateInfo.isCompatibleWith(machineBuild)) {
                universe.add(updateInfo);
            }
        }

        return pickNewest(universe);
    }

    /**
     * @return The newest major version update to the product that is compatible with the machine.
     */
    public static UpdateInfo getNewestMajorUpdate() {
        Set universe = Sets.newHashSet();
        long machineBuild = BuildInfo.getBuildNumber();
        int machineLicense = BuildInfo.getLicenseKey().getLevel();
        for(UpdateInfo updateInfo : (Set<UpdateInfo>)getMajorUpdates()) {
            if(updateInfo.getLicenseLevel() > machineLicense && updateInfo.isCompatibleWith(machineBuild)) {
                universe.add(updateInfo);
            }
        }

        return pickNewest(universe);
    }

    /** 
     * Picks the 'UpdateInfo' with the highest build number from a collection. 
     */
    private static UpdateInfo pickNewest(Collection updates) {
        UpdateInfo best = null;
        // On a tie in the highest build, the first update found wins; set iteration order is not
        // fixed.
        long bestBuildNumber = -1;
        if(updates != null) {
            for(Iterator iter = updates.iterator(); iter.hasNext();) {
                UpdateInfo update = (UpdateInfo)iter.next();
                // Takes the highest build as the newest; this assumes getBuilds is a non-empty
                // sorted set of Long.
                long high = (Long)update.getBuilds().last();
                if(best == null) {
                    best = update;
                    bestBuildNumber = high;
                } else if(high > bestBuildNumber) {
                    best = update;
                    bestBuildNumber = high;
                }
            }
        }

        return best;
    }

    /**
     * @return All updates available from the server, regardless of whether there are major or minor increments,
     * or whether they are compatible with the currently running machine. */
    private static Set getAllUpdates() {
        return updates;
    }

    /**
     * @return Major updates, whether they are compatible with the current machine or not.
     */
    private static Set getMajorUpdates() {
        // A live filtered view of updates, built from the set held at the time of the call.
        Set universe = Sets.filter(getAllUpdates(), new Predicate() {
            @Override
            public boolean apply(Object obj) {
                UpdateInfo updateInfo = (UpdateInfo)obj;
                return updateInfo.isMajor();
            }
        });
        return universe;
    }

    /**
     * @return Minor updates for the given license level.
     */
    private static Set getMinorUpdatesFor(final int licenseLevel) {
        Set universe = Sets.filter(getAllUpdates(), new Predicate() {
            @Override
            public boolean apply(Object obj) {
                UpdateInfo updateInfo = (UpdateInfo)obj;
                return ! updateInfo.isMajor() && updateInfo.getLicenseLevel() == licenseLevel;
            }
        });

        return universe;
    }

    /**
     * @return An identifier for this machine, built from the MD5 digest of the machine's identifier.
     */
    private static String getMachineId() {
        String id = AppContext.getInstance().getMachine().getIdentifier();
        Preconditions.checkNotNull(id);
        Preconditions.checkArgument(id.length() > 0);
        String ret = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the same identifier can hash
            // differently on another platform.
            md5.update(ByteBuffer.wrap(id.getBytes()));
            ByteBuffer buff = ByteBuffer.wrap(md5.digest());
            assert (buff.remaining() == 16);
            // The 16-byte MD5 digest is read as two longs to format it as a UUID string.
            UUID uuid = new UUID(buff.getLong(), buff.getLong());
            ret = uuid.toString();
        } catch(NoSuchAlgorithmException ex) {
            // MD5 is a required algorithm on every Java platform, so this is treated as an
            // internal error.
            throw new IllegalStateException("missing digest algorithm", ex);
        }
        return ret;
    }

    /** All updates from the last refresh. */
    private static Set updates = ImmutableSet.of();
}
