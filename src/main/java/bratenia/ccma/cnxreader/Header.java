package bratenia.ccma.cnxreader;

/**
 * The header item of the old digester CNX layout: format version, creator and creation time.
 */
public class Header {
    private int version = -1;
    private String creator = "";
    private long creationDateMs = -1;

    public int getVersion() {
        return version;
    }

    public void setVersion(String text) {
        try {
            version = Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            version = -1;
        }
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator == null ? "" : creator.trim();
    }

    public long getCreationDateMs() {
        return creationDateMs;
    }

    public void setCreationDateMs(String text) {
        try {
            creationDateMs = Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            creationDateMs = -1;
        }
    }

    /** @return true if version, creator and creation time were read */
    public boolean isValid() {
        return version > 0 && !creator.isEmpty() && creationDateMs >= 0;
    }
}
