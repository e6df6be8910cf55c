package bratenia.ccma.album.digester;

import bratenia.ccma.album.compound.CompoundAlbumReader;
import bratenia.ccma.album.legacy.CouplingProfile;
import bratenia.ccma.album.legacy.LegacyAlbumReader;
import bratenia.ccma.album.legacy.ProfileVersion;
import bratenia.ccma.album.legacy.assembly.ProfileRuleSet;
import bratenia.ccma.album.legacy.assembly.VersionRuleSet;
import bratenia.utils.log.Log;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * Reads an album in the template layout ({@code bratenia:oddjob:album:2}): version, profile, the
 * template stream and one stream per pH snapshot, into the list {@code Profile.parse} takes:
 * version, profile, template elements, then the elements of each snapshot.
 */
public final class LegacyTemplateReader {
    private LegacyTemplateReader() {
    }

    /** @return the album's lists, or null if a stream is missing or unreadable */
    public static List readAlbum(CompoundAlbumReader album) {
        if (album == null) {
            throw new IllegalArgumentException();
        }
        if (!album.hasFormatVersion() || !album.hasProfile() || !album.hasTemplate()) {
            Log.log("Album lacks version, profile or template");
            return null;
        }
        StringBuffer buf = new StringBuffer();
        final ProfileVersion version = album.getFormatVersion(buf)
                ? LegacyAlbumReader.readAlbumVersion(buf.toString(), new VersionRuleSet()) : null;
        buf = new StringBuffer();
        final CouplingProfile profile = album.getProfile(buf)
                ? LegacyAlbumReader.readProfile(buf.toString(), new ProfileRuleSet()) : null;
        buf = new StringBuffer();
        final List template = album.getTemplate(buf)
                ? LegacyAlbumReader.readValidated(buf.toString(), new TemplateRules()) : null;
        if (version == null || profile == null || template == null || template.isEmpty()) {
            Log.log("Could not read the album's version, profile or template");
            return null;
        }
        final List result = Lists.newArrayList(version, profile, template);
        for (Object index : album.getSnapshotIndices()) {
            buf = new StringBuffer();
            final List snapshot = album.getSnapshotData((Integer) index, buf)
                    ? LegacyAlbumReader.readValidated(buf.toString(), new PhSnapShotRules()) : null;
            if (snapshot == null || snapshot.isEmpty()) {
                Log.log("Could not read pH snapshot " + index);
                return null;
            }
            result.add(snapshot);
        }
        return result;
    }
}
