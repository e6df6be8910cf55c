/*
 * Reads the build description from the classpath resource once, checks it, and answers the
 * product's names, version, numbers, release type and contact details from it. ensureLoaded
 * publishes the properties only after every check passes. Every getter goes through get, which
 * calls initialize first, so a missing or corrupt resource shows up as an IllegalStateException on
 * first use instead of as blank values. Version names join the marketing number, the release type
 * and the milestone key. Two checks read system properties to tell how the program was launched
 * and which Java runtime runs it.
 */
package bratenia.ccma.application;

import bratenia.ccma.license2.LicenseLevel;
import bratenia.utils.log.Log;

import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/** What this build is: product, version, build number, contacts; read from {@code /build.properties}. */
public final class BuildInfo {
    /**
     * The release.type text is mapped onto these constants with valueOf, so it must match a name
     * exactly, such as BETA, or loading fails.
     */
    public enum ReleaseType { DEVELOPMENT, MILESTONE, BETA, RELEASE_CANDIDATE, RELEASE }

    private static final String RESOURCE = "/build.properties";
    /**
     * Null until a load succeeds, so each call of ensureLoaded after a failure reads the resource
     * again.
     */
    private static Properties props;

    private BuildInfo() {}

    /** Reads the build description; false if it is missing or incomplete. */
    public static synchronized boolean ensureLoaded() {
        if (props != null)
            return true;
        // Loaded into a local set first, so a failed check leaves props null rather than half
        // filled.
        Properties p = new Properties();
        try (InputStream in = BuildInfo.class.getResourceAsStream(RESOURCE)) {
            if (in == null)
                return false;
            p.load(in);
            // Only these keys must be non-blank; optional keys such as company.name, build.date or
            // milestone make their getters answer an empty string when absent.
            for (String key : new String[] {"product.name", "marketing.name", "marketing.number", "version",
                    "build.number", "release.type", "license.level", "database.key", "java.required"})
                if (p.getProperty(key, "").trim().isEmpty())
                    return false;
            // The results are discarded: these calls only prove that the values parse, so the
            // getters that parse them again later cannot throw, and any failure here ends in the
            // catch below.
            ReleaseType.valueOf(p.getProperty("release.type").trim());
            Long.parseLong(p.getProperty("build.number").trim());
            Integer.parseInt(p.getProperty("database.key").trim());
            LicenseLevel.valueOf(p.getProperty("license.level").trim());
        } catch (Exception e) {
            Log.logWithCause("ERROR reading " + RESOURCE, e);
            return false;
        }
        props = p;
        return true;
    }

    public static void initialize() {
        if (!ensureLoaded())
            throw new IllegalStateException("missing or corrupt " + RESOURCE);
    }

    /**
     * The first value read through here triggers the load; values are trimmed before they are
     * returned.
     */
    private static String get(String key) {
        initialize();
        return props.getProperty(key, "").trim();
    }

    public static String getCompanyName() { return get("company.name"); }
    public static String getProductName() { return get("product.name"); }
    public static String getMarketingName() { return get("marketing.name"); }
    public static String getVersionString() { return get("version"); }
    public static long getBuildNumber() { return Long.parseLong(get("build.number")); }
    public static String getBuildDate() { return get("build.date"); }
    public static int getDatabaseKey() { return Integer.parseInt(get("database.key")); }
    public static String getRequiredJavaVersion() { return get("java.required"); }
    public static String getWebsiteUrl() { return get("website.url"); }
    public static String getSalesEmail() { return get("sales.email"); }
    public static String getSupportEmail() { return get("support.email"); }
    public static String getSupportPhone() { return get("support.phone"); }
    public static ReleaseType getReleaseType() { return ReleaseType.valueOf(get("release.type")); }

    /** The licence level this build is sold at; updates are matched against it. */
    public static LicenseLevel getLicenseKey() { return LicenseLevel.valueOf(get("license.level")); }

    public static boolean isDevelopmentBuild() { return getReleaseType() == ReleaseType.DEVELOPMENT; }

    /** "8.5", or with {@code shortForm} false the full version "8.5.0". */
    public static String formatMarketingNumber(boolean shortForm) {
        return shortForm ? get("marketing.number") : getVersionString();
    }

    /** The version with its pre-release tag: "8.5m2" in short form, else "8.5 Milestone 2". */
    public static String formatVersionName(boolean shortForm) {
        ReleaseType type = getReleaseType();
        String number = formatMarketingNumber(true);
        String milestone = get("milestone");
        // With marketing.number 8.5, milestone 2 and type BETA, the short form is "8.5b2";
        // DEVELOPMENT and RELEASE take the default branch and give only the number, ignoring
        // milestone.
        switch (type) {
            case MILESTONE: return shortForm ? number + "m" + milestone : number + " Milestone " + milestone;
            case BETA: return shortForm ? number + "b" + milestone : number + " Beta " + milestone;
            case RELEASE_CANDIDATE: return shortForm ? number + "rc" + milestone : number + " Release Candidate " + milestone;
            default: return number;
        }
    }

    /** "NMR Suite 8.5.0 (build 8500)". */
    public static String getFullDescription() {
        return getMarketingName() + " " + getVersionString() + " (build " + getBuildNumber() + ")";
    }

    /** True when the program was not started by the installed native launcher (which sets {@code platform.launcher}). */
    public static boolean isLauncherAbsent() {
        return System.getProperty("platform.launcher") == null;
    }

    /** True when the Java runtime is the one shipped inside the program directory. */
    public static boolean isJavaHomeBundled() {
        Path javaHome = Paths.get(System.getProperty("java.home")).toAbsolutePath().normalize();
        // Both paths are made absolute and normalized, so that a relative java.home or ".." parts
        // do not defeat startsWith, which compares whole path elements.
        return javaHome.startsWith(ProfilePaths.programDirectory().toAbsolutePath().normalize());
    }
}
