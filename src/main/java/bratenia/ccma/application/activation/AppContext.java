/*
 * Tracks the installation's licence state in one lazily created instance: creating it reads the
 * activation key, then rates every licence file in the user's and the system's licence folders and
 * keeps the best. evaluateLicense runs its checks in a fixed order (format, activation key and
 * genuineness, level against the build, expiry) and returns the first failure it meets. activate
 * either switches to evaluation with NO_LICENSE or installs a licence that rates OK, then notifies
 * the locale listeners. The feature queries all go through has, which needs an activated state and
 * either evaluation or an OK rating.
 */
package bratenia.ccma.application.activation;

import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.core.io.license.LicenseReader;
import bratenia.ccma.license.LicenseConverter;
import bratenia.ccma.license2.License;
import bratenia.ccma.license2.LicenseFeature;
import bratenia.ccma.license2.LicenseLevel;
import bratenia.utils.export.XmlWriter;
import bratenia.utils.log.Log;

import javafx.application.Platform;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * The licence state of this installation: the installed licence and how it rates, or evaluation
 * mode. Licence files are rated by {@link #evaluateLicense}; without a valid licence the program
 * runs in evaluation mode.
 */
public final class AppContext {
    /** How a licence rates for this installation. */
    public enum ActivationStatus { OK, EXPIRED, BAD_ACTIVATION_KEY, BAD_LICENSE_KEY, INVALID, NOT_FOUND }

    /** Stands for "evaluate without a licence": the plain module features, nothing saved. */
    public static final License NO_LICENSE = License.create("", "", "", null, License.NEVER_EXPIRES,
            LicenseLevel.ONE, LicenseFeature.featuresFor(LicenseLevel.ONE));

    /**
     * Five groups of five digits or capitals joined by hyphens, e.g.
     * AB12C-34567-ZZZZZ-00000-X1Y2Z; lower case fails, and isValid trims the key before matching.
     */
    private static final Pattern KEY_FORMAT = Pattern.compile("[0-9A-Z]{5}(-[0-9A-Z]{5}){4}");
    private static final String LICENSE_EXTENSION = ".cnxlic";
    private static final String INSTALLED_LICENSE = "license" + LICENSE_EXTENSION;
    private static final String ACTIVATION_KEY_FILE = "activation.key";
    /**
     * 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms; the L on 30 makes the product a long, since it
     * would overflow an int, whose limit is about 2.1 billion.
     */
    private static final long EXPIRY_WARNING_MS = 30L * 24 * 60 * 60 * 1000;

    /**
     * Set by init and cleared by dispose; any later getInstance creates a fresh instance.
     */
    private static AppContext instance;

    private final Settings settings;
    private final Machine machine = new Machine();
    private final List<LocaleListener> localeListeners = new CopyOnWriteArrayList<>();
    /**
     * Null and NOT_FOUND mean no file was found; loadInstalledLicense replaces them with the first
     * file it reads, whatever its rating.
     */
    private License license = null;
    private ActivationStatus status = ActivationStatus.NOT_FOUND;
    /**
     * Records which folder the kept licence came from; loadInstalledLicense and activate update
     * it.
     */
    private boolean userLicensed = true;
    /**
     * Set at start only for an OK rating and by every successful activate; most queries below test
     * it first.
     */
    private boolean activated = false;

    /** The installation's settings for activation. */
    public static final class Settings {
        private final String activationKey;
        Settings(String activationKey) { this.activationKey = activationKey; }
        /** The activation key the installer recorded for this installation, or "" if there is none. */
        public String getActivationKey() { return activationKey; }
    }

    /** This computer, as the update feed identifies it. */
    public static final class Machine {
        public String getIdentifier() {
            String host;
            try {
                host = InetAddress.getLocalHost().getHostName();
            } catch (IOException e) {
                // Falls back so an identifier is always built; host lab1, user user1 on Linux
                // gives "lab1/user1/Linux".
                host = "localhost";
            }
            return host + "/" + System.getProperty("user.name") + "/" + System.getProperty("os.name");
        }
    }

    private AppContext() {
        // The key file is read once per instance, so a changed key takes effect only after dispose
        // and a new instance.
        settings = new Settings(readActivationKey());
    }

    /** Loads the installed licence, once. */
    public static synchronized void init() {
        if (instance == null) {
            // Assigned before loading because evaluateLicense calls getInstance to read the
            // recorded key; the lock is reentrant and instance is already set, so that call does
            // not recurse into init.
            instance = new AppContext();
            instance.loadInstalledLicense();
        }
    }

    public static synchronized AppContext getInstance() {
        init();
        return instance;
    }

    public static AppContext current() { return getInstance(); }

    public static synchronized void dispose() {
        // Clears the listeners so the dropped instance no longer holds them or calls them.
        if (instance != null)
            instance.localeListeners.clear();
        instance = null;
    }

    /** True for a key of the form XXXXX-XXXXX-XXXXX-XXXXX-XXXXX (digits and capitals). */
    public static boolean isValid(String key) {
        return key != null && KEY_FORMAT.matcher(key.trim()).matches();
    }

    /** Rates a licence for this installation and build. */
    public static ActivationStatus evaluateLicense(License license) {
        // The identity test makes NO_LICENSE rate INVALID, as do a blank licensee or edition and a
        // malformed key.
        if (license == null || license == NO_LICENSE || license.getLicensee().trim().isEmpty()
                || license.getEditionString().trim().isEmpty() || !isValid(license.getActivationKey()))
            return ActivationStatus.INVALID;
        // Compared with the key read at start, so a licence made for another installation fails
        // here; isGenuine is asked only when the keys match.
        if (!license.getActivationKey().equals(getInstance().settings.getActivationKey())
                || !isGenuine(license))
            return ActivationStatus.BAD_ACTIVATION_KEY;
        // A licence below the build's level fails, e.g. level 1 against a build sold at level 2;
        // an equal or higher level passes.
        if (license.getLicenseKey().getLevel() < BuildInfo.getLicenseKey().getLevel())
            return ActivationStatus.BAD_LICENSE_KEY;
        // Checked last, so a licence that is both expired and wrongly keyed reports the key
        // problem.
        if (license.isExpired(System.currentTimeMillis()))
            return ActivationStatus.EXPIRED;
        return ActivationStatus.OK;
    }

    /**
     * Whether the licence was issued for its activation key. The maker's key verification is not
     * part of this program, so no licence passes.
     */
    private static boolean isGenuine(License license) {
        Log.log("Licence key verification is not available; licence for " + license.getActivationKey() + " refused.");
        return false;
    }

    private static String readActivationKey() {
        // User folder first, then system; the first valid key wins, an unreadable file is logged
        // and a malformed key skipped before the search goes on.
        for (boolean user : new boolean[] {true, false}) {
            Path dir = ProfilePaths.licensesDirectory(user);
            // A null folder from licensesDirectory skips that folder.
            Path file = dir == null ? null : dir.resolve(ACTIVATION_KEY_FILE);
            try {
                if (file != null && Files.isRegularFile(file)) {
                    String key = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
                    if (isValid(key))
                        return key;
                }
            } catch (IOException e) {
                Log.logWithCause("cannot read " + file, e);
            }
        }
        return "";
    }

    /** Rates the licence files in the user's, then the system's licence folder, keeping the best. */
    private void loadInstalledLicense() {
        for (boolean user : new boolean[] {true, false}) {
            Path dir = ProfilePaths.licensesDirectory(user);
            if (dir == null || !Files.isDirectory(dir))
                continue;
            try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*" + LICENSE_EXTENSION)) {
                for (Path file : files) {
                    License read = new LicenseReader().read(file);
                    ActivationStatus rating = evaluateLicense(read);
                    // Lower ordinals are better because OK is listed first; strict less-than keeps
                    // the earlier file on a tie, so the user folder wins over an equal system
                    // licence. An EXPIRED user licence (ordinal 1) is replaced by an OK system one
                    // (ordinal 0).
                    if (license == null || rating.ordinal() < status.ordinal()) {
                        license = read;
                        status = rating;
                        userLicensed = user;
                    }
                }
            } catch (IOException e) {
                Log.logWithCause("cannot list " + dir, e);
            }
        }
        // Only an OK rating activates at start; evaluation is entered only through activate.
        activated = status == ActivationStatus.OK;
    }

    /**
     * Installs a licence (in the user's or the system's licence folder), or with {@link #NO_LICENSE}
     * switches to evaluation. Returns true if nothing changed, false if the licence changed, null if
     * the licence could not be installed.
     */
    public Boolean activate(License newLicense, boolean userLicensing) {
        Boolean result;
        if (newLicense == NO_LICENSE) {
            // True only when evaluation was already active, meaning nothing changed.
            result = (activated && license == NO_LICENSE);
            license = NO_LICENSE;
            status = ActivationStatus.NOT_FOUND;
            activated = true;
        } else {
            ActivationStatus rating = evaluateLicense(newLicense);
            // A licence that does not rate OK or cannot be written leaves the state untouched,
            // answers null and notifies no listener.
            if (rating != ActivationStatus.OK || !install(newLicense, userLicensing))
                return null;
            // Uses equals, so re-installing an equal licence while activated reports no change,
            // though the file is written again.
            result = newLicense.equals(license) && activated;
            license = newLicense;
            status = rating;
            userLicensed = userLicensing;
            activated = true;
        }
        // Runs on every non-null result, including true; the copy-on-write list lets a listener
        // remove itself during the loop.
        for (LocaleListener listener : localeListeners)
            listener.localeChanged();
        return result;
    }

    private static boolean install(License license, boolean user) {
        Path dir = ProfilePaths.licensesDirectory(user);
        if (dir == null)
            return false;
        try {
            Files.createDirectories(dir);
            // Always the same file name, so an install replaces the one installed before in that
            // folder; other licence files stay and are rated again at the next start.
            try (OutputStream out = Files.newOutputStream(dir.resolve(INSTALLED_LICENSE))) {
                XmlWriter writer = XmlWriter.create(out);
                writer.startDocument();
                new LicenseConverter().write(writer, license);
                writer.endDocument();
                writer.flush();
            }
            return true;
        } catch (IOException | RuntimeException e) {
            Log.logWithCause("cannot install licence in " + dir, e);
            return false;
        }
    }

    public Settings getSettings() { return settings; }
    public Machine getMachine() { return machine; }
    /**
     * False for an instance still held after dispose or replaced by a newer one.
     */
    public boolean isInitialized() { return instance == this; }
    public ActivationStatus getStatus() { return status; }

    /** A licence or evaluation has been taken on. */
    public boolean isActivated() { return activated; }
    public boolean isEvaluation() { return activated && license == NO_LICENSE; }
    public boolean isLicensed() { return activated && license != NO_LICENSE && status == ActivationStatus.OK; }
    public boolean isUnlicensed() { return !isLicensed(); }
    /** The licensed mode, in which documents may be saved; the callers gate saving on it. */
    public boolean isRestrictedMode() { return isLicensed(); }
    /**
     * True only before any activate, when a licence was loaded and rated INVALID.
     */
    public boolean isInvalid() { return !activated && license != null && status == ActivationStatus.INVALID; }
    public boolean isUserLicensed() { return userLicensed; }

    /** The user's or the system's profile folder (where licences are installed). */
    public Path getProfilePath(boolean user) {
        return user ? ProfilePaths.profileDirectory() : ProfilePaths.systemDirectory();
    }

    /**
     * Evaluation and no licence both give an empty licensee and a null expiry instead of reading
     * NO_LICENSE's fields.
     */
    public String getLicensee() { return license == null || license == NO_LICENSE ? "" : license.getLicensee(); }
    public Long getExpiry() { return license == null || license == NO_LICENSE ? null : license.getExpiry(); }
    public long getExpiryTime() { return license == null ? License.NEVER_EXPIRES : license.getExpiryDate(); }

    /** A licensed product whose licence ends within 30 days. */
    public boolean isExpiring() {
        // Needs a set expiry: a licence ending in 10 days falls below the 30-day gap and warns,
        // and a date already passed gives a negative gap that also counts, since the status is not
        // rated again while the program runs.
        return isLicensed() && license.getExpiry() != null
                && license.getExpiryDate() - System.currentTimeMillis() < EXPIRY_WARNING_MS;
    }

    private boolean has(LicenseFeature feature) {
        // Evaluation grants what NO_LICENSE carries, the level-one features; a loaded licence
        // grants features only with an OK rating.
        return activated && license != null && (license == NO_LICENSE || status == ActivationStatus.OK)
                && license.hasFeature(feature);
    }

    public boolean isProfilerEnabled() { return has(LicenseFeature.PROFILER_SAVE); }
    public boolean isProcessorEnabled() { return has(LicenseFeature.PROCESSOR_SAVE); }
    public boolean isCustomizerEnabled() { return has(LicenseFeature.CUSTOMIZER_SAVE); }
    public boolean isSimulatorEnabled() { return has(LicenseFeature.SIMULATOR_SAVE); }
    public boolean isBatchProcessingEnabled() { return has(LicenseFeature.PROCESSOR_BATCH_PROCESS); }
    public boolean isEnabled() { return has(LicenseFeature.PROFILER_SPECTRAL_BINNING); }
    public boolean isExtendedEdition() { return has(LicenseFeature.PROFILER_EVAL_FITTING); }
    public boolean isFullVersion() { return has(LicenseFeature.PROFILER_DM_EXPORT); }
    public boolean isUnrestricted() { return has(LicenseFeature.DEBUG_ALLOWED); }
    public boolean isResearchEnabled() { return has(LicenseFeature.DEBUG_ALLOWED); }
    /**
     * Development builds get development mode whatever the licence.
     */
    public boolean isDevelopmentMode() { return BuildInfo.isDevelopmentBuild() || has(LicenseFeature.INTERNAL_UPDATER); }

    /** Licence-model changes happen on the JavaFX thread. */
    public boolean isModelThread() { return Platform.isFxApplicationThread(); }

    public void addLocaleListener(LocaleListener listener) { localeListeners.add(listener); }
    public void removeLocaleListener(LocaleListener listener) { localeListeners.remove(listener); }

    /** The licence state, for the log. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        // Evaluation is named outright because its status is NOT_FOUND, which would otherwise read
        // as no licence.
        sb.append("status: ").append(isEvaluation() ? "evaluation" : status).append('\n');
        sb.append("activation key: ").append(settings.getActivationKey().isEmpty() ? "(none)" : settings.getActivationKey()).append('\n');
        if (license != null && license != NO_LICENSE) {
            sb.append("licensee: ").append(license.getLicensee()).append('\n');
            sb.append("edition: ").append(license.getEditionString()).append('\n');
            sb.append("level: ").append(license.getLicenseKey().getLevelString()).append('\n');
            // A set expiry is printed with Date's default text, in the local time zone.
            sb.append("expires: ").append(license.getExpiry() == null ? "never" : new java.util.Date(license.getExpiry())).append('\n');
            sb.append("features: ").append(license.getFeatures()).append('\n');
            // Tells whether the kept licence came from the user's or the system's folder.
            sb.append("installed for: ").append(userLicensed ? "this user" : "all users");
        }
        return sb.toString();
    }
}
