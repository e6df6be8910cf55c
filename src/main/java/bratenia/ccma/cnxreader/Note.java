package bratenia.ccma.cnxreader;

/**
 * A user note of the old digester CNX layout.
 */
public class Note {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isValid() {
        return text != null;
    }
}
