package bratenia.ccma.album.legacy;

import bratenia.utils.log.Log;

/**
 * The album format version of a legacy compound album and the software build that wrote it.
 */
public class ProfileVersion {
    public static final int UNKNOWN_ALBUM_FORMAT_VERSION = -1;
    public static final String UNKNOWN_SOFTWARE_BUILD = "unknown";

    private int albumFormatVersion = UNKNOWN_ALBUM_FORMAT_VERSION;
    private String softwareBuild = UNKNOWN_SOFTWARE_BUILD;

    public ProfileVersion() {
    }

    public ProfileVersion(ProfileVersion that) {
        albumFormatVersion = that.albumFormatVersion;
        softwareBuild = that.softwareBuild;
    }

    public int getAlbumFormatVersion() {
        return albumFormatVersion;
    }

    public void setAlbumFormatVersion(int version) {
        albumFormatVersion = version;
    }

    public void setAlbumFormatVersion(String version) {
        try {
            albumFormatVersion = Integer.parseInt(version.trim());
        } catch (RuntimeException e) {
            Log.log("Bad album format version: " + version);
            albumFormatVersion = UNKNOWN_ALBUM_FORMAT_VERSION;
        }
    }

    public String getSoftwareBuild() {
        return softwareBuild;
    }

    public void setSoftwareBuild(String build) {
        softwareBuild = build == null ? UNKNOWN_SOFTWARE_BUILD : build.trim();
    }

    @Override
    public String toString() {
        return "album format " + albumFormatVersion + " (" + softwareBuild + ")";
    }
}
