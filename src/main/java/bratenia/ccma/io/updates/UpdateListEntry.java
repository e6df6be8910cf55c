package bratenia.ccma.io.updates;

import bratenia.ccma.application.updater.UpdateInfo;
import bratenia.utils.log.Log;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * One {@code update} element of the update list, collected while parsing.
 */
public final class UpdateListEntry {
    private UUID id;
    private Integer licenseLevel;
    private final Set<Long> builds = new LinkedHashSet<>();
    private String recommendation = "";
    private final Map<String, URI> urls = new LinkedHashMap<>();
    private boolean readError = false;

    public void setId(String text) {
        try {
            id = UUID.fromString(text.trim());
        } catch (RuntimeException e) {
            fail("update id", text);
        }
    }

    public void setLicenseLevel(String text) {
        try {
            licenseLevel = Integer.valueOf(text.trim());
        } catch (RuntimeException e) {
            fail("license level", text);
        }
    }

    /** Adds a build this update applies to. */
    public void addBuild(String text) {
        try {
            builds.add(Long.valueOf(text.trim()));
        } catch (RuntimeException e) {
            fail("build", text);
        }
    }

    public void setRecommendation(String text) {
        recommendation = text == null ? "" : text.trim();
    }

    /** Adds a download address; {@code platform} is "default" when the element names none. */
    public void addUrl(String platform, String text) {
        try {
            urls.put(platform == null || platform.isEmpty() ? "default" : platform, URI.create(text.trim()));
        } catch (RuntimeException e) {
            fail("download url", text);
        }
    }

    private void fail(String what, String text) {
        Log.log("Bad " + what + " in update list: " + text);
        readError = true;
    }

    /** @return the update, or null if a value was missing or malformed */
    public UpdateInfo getUpdate() {
        if (readError || id == null || licenseLevel == null || builds.isEmpty() || urls.isEmpty()) {
            return null;
        }
        return UpdateInfo.createWithUrls(id, licenseLevel, builds, recommendation, urls);
    }
}
