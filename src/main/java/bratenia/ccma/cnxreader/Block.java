package bratenia.ccma.cnxreader;

/**
 * A named block of text (e.g. a log) of the old digester CNX layout.
 */
public class Block {
    private String name = "";
    private String content;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name.trim();
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isValid() {
        return !name.isEmpty() && content != null;
    }
}
