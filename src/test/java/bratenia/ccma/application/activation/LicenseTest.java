/*
 * Checks AppContext's licence handling on a temp profile that holds an activation key file. It
 * covers evaluation without a licence, evaluateLicense's verdicts for rejected licences,
 * LicenseConverter's XML round trip and the key format check. installation writes the key and
 * disposes the AppContext singleton, so getInstance builds a context that reads this profile. The
 * tests share that instance, so an activation done in one test stays for the others.
 */
package bratenia.ccma.application.activation;

import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.application.activation.AppContext.ActivationStatus;
import bratenia.ccma.license.LicenseConverter;
import bratenia.ccma.license2.License;
import bratenia.ccma.license2.LicenseFeature;
import bratenia.ccma.license2.LicenseLevel;
import bratenia.utils.export.XmlWriter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class LicenseTest {
    /**
     * Five dash-separated groups of five uppercase letters and digits, the form
     * keysHaveFiveGroupsOfFive accepts.
     */
    private static final String KEY = "AB12C-DE34F-GH56I-JK78L-MN90P";

    @BeforeAll
    static void installation() throws IOException {
        System.setProperty("platform.profile.location", Files.createTempDirectory("licence-test").toString());
        assertTrue(ProfilePaths.initProfile());
        Path licences = ProfilePaths.licensesDirectory(true);
        // Created explicitly so the key file can be written even when licensesDirectory does not
        // create it.
        Files.createDirectories(licences);
        Files.write(licences.resolve("activation.key"), KEY.getBytes(StandardCharsets.UTF_8));
        // Drops any AppContext built earlier in this JVM, so the first getInstance reads the key
        // written above.
        AppContext.dispose();
    }

    /**
     * Builds a level-TWELVE licence with that level's features; the fourth argument is passed as
     * null, where licenceFilesReadBackWhatWasWritten passes a timestamp.
     */
    private static License license(String licensee, String key, long expiry) {
        return License.create(licensee, "Standard Edition", key, null, expiry, LicenseLevel.TWELVE,
                LicenseFeature.featuresFor(LicenseLevel.TWELVE));
    }

    @Test
    void withoutALicenceTheProgramRunsInEvaluation() {
        AppContext context = AppContext.getInstance();
        assertEquals(KEY, context.getSettings().getActivationKey());
        assertFalse(context.isActivated());
        // activate answers with three values: FALSE for no licence here, and null for a rejected
        // licence in noLicenceFilePassesTheChecks.
        assertEquals(Boolean.FALSE, context.activate(AppContext.NO_LICENSE, true));
        assertTrue(context.isActivated());
        assertTrue(context.isEvaluation());
        assertFalse(context.isLicensed());
        assertFalse(context.isRestrictedMode(), "the callers read it as: saving allowed");
        assertFalse(context.isProfilerEnabled(), "evaluation does not save");
    }

    @Test
    void noLicenceFilePassesTheChecks() {
        // A null licence, an empty licensee and a key not in the five-group form all give INVALID.
        // A well-formed key gives BAD_ACTIVATION_KEY, whether or not it equals the installed one.
        assertEquals(ActivationStatus.INVALID, AppContext.evaluateLicense(null));
        assertEquals(ActivationStatus.INVALID, AppContext.evaluateLicense(license("", KEY, License.NEVER_EXPIRES)));
        assertEquals(ActivationStatus.INVALID, AppContext.evaluateLicense(license("Lab", "not-a-key", License.NEVER_EXPIRES)));
        assertEquals(ActivationStatus.BAD_ACTIVATION_KEY,
                AppContext.evaluateLicense(license("Lab", "ZZ12C-DE34F-GH56I-JK78L-MN90P", License.NEVER_EXPIRES)));
        // The installation's own key is not enough: the key verification is not part of the program.
        assertEquals(ActivationStatus.BAD_ACTIVATION_KEY, AppContext.evaluateLicense(license("Lab", KEY, License.NEVER_EXPIRES)));
        // A rejected licence makes activate return null and leaves the context unlicensed.
        assertNull(AppContext.getInstance().activate(license("Lab", KEY, License.NEVER_EXPIRES), true));
        assertFalse(AppContext.getInstance().isLicensed());
    }

    @Test
    void licenceFilesReadBackWhatWasWritten() {
        // Expiry is 86,400,000 ms (24 h) ahead, so the licence is still current when it is parsed
        // back.
        License written = License.create("Lab", "Standard Edition", KEY, 1_700_000_000_000L,
                System.currentTimeMillis() + 86_400_000L, LicenseLevel.FIVE, LicenseFeature.featuresFor(LicenseLevel.FIVE));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlWriter writer = XmlWriter.create(out);
        writer.startDocument();
        new LicenseConverter().write(writer, written);
        writer.endDocument();
        License read = new LicenseConverter().parse(new String(out.toByteArray(), StandardCharsets.UTF_8));
        // Compared with License.equals, so every field the converter writes must come back equal.
        assertEquals(written, read);

        // Replaces the digits of the first <feature> element with 999; parse answers that unknown
        // feature number with null instead of throwing.
        String badFeature = new String(out.toByteArray(), StandardCharsets.UTF_8).replaceFirst("<feature>\\d+", "<feature>999");
        assertNull(new LicenseConverter().parse(badFeature));
    }

    @Test
    void keysHaveFiveGroupsOfFive() {
        assertTrue(AppContext.isValid(KEY));
        // Four groups fail, and so does the right layout in lowercase.
        assertFalse(AppContext.isValid("AB12C-DE34F-GH56I-JK78L"));
        assertFalse(AppContext.isValid("ab12c-de34f-gh56i-jk78l-mn90p"));
    }
}
