package bratenia.ccma.application.updater;

import bratenia.ccma.application.BuildInfo;
import bratenia.utils.Platform2;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedSet;

import java.net.URI;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.UUID;

/**
 * One entry of the update feed: a new build for a licence level, with a recommendation text and
 * download addresses per operating system ("windows", "mac", "linux" or "default").
 */
public final class UpdateInfo {
    private final UUID id;
    private final int licenseLevel;
    private final SortedSet<Long> builds;
    private final String recommendation;
    private final Map<String, URI> urls;

    private UpdateInfo(UUID id, int licenseLevel, Set<Long> builds, String recommendation, Map<String, URI> urls) {
        Preconditions.checkArgument(!builds.isEmpty(), "an update needs a build");
        Preconditions.checkArgument(!urls.isEmpty(), "an update needs a download address");
        this.id = Preconditions.checkNotNull(id);
        this.licenseLevel = licenseLevel;
        this.builds = ImmutableSortedSet.copyOf(builds);
        this.recommendation = recommendation == null ? "" : recommendation;
        this.urls = ImmutableMap.copyOf(urls);
    }

    /** An update with download addresses per operating system. */
    public static UpdateInfo createWithUrls(UUID id, int licenseLevel, Set<Long> builds, String recommendation, Map<String, URI> urls) {
        return new UpdateInfo(id, licenseLevel, builds, recommendation, urls);
    }

    /** An update with one download address. */
    public static UpdateInfo createWithUrl(UUID id, int licenseLevel, Set<Long> builds, String recommendation, URI url) {
        return new UpdateInfo(id, licenseLevel, builds, recommendation, ImmutableMap.of("default", url));
    }

    public UUID getId() { return id; }
    public int getLicenseLevel() { return licenseLevel; }
    public SortedSet<Long> getBuilds() { return builds; }
    public String getRecommendation() { return recommendation; }
    /** A major update is a version sold at a higher licence level than this build's. */
    public boolean isMajor() { return licenseLevel > BuildInfo.getLicenseKey().getLevel(); }

    /** True when the update brings a newer build than the given one. */
    public boolean isCompatibleWith(long build) {
        return builds.last() > build;
    }

    /** The download address for this operating system, else the default one. */
    public URI getDownloadUrl() {
        String os = Platform2.isWindows() ? "windows" : Platform2.isMacOs() ? "mac" : Platform2.isLinux() ? "linux" : "default";
        URI url = urls.get(os);
        return url != null ? url : urls.getOrDefault("default", urls.values().iterator().next());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UpdateInfo && id.equals(((UpdateInfo) o).id);
    }

    @Override
    public int hashCode() { return id.hashCode(); }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "update %s (level %d, builds %s%s)", id, licenseLevel, builds, isMajor() ? ", major" : "");
    }
}
