/*
 * Holds one named value of a record; both fields start empty and setters turn null into an empty
 * string, so getters never return null.
 */
package bratenia.ccma.cnxreader;

/**
 * A named value of the old digester CNX layout.
 */
public class Record {
    private String name = "";
    private String value = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name.trim();
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value == null ? "" : value;
    }

    /**
     * A name of only spaces is trimmed to empty and fails.
     */
    public boolean isValid() {
        return !name.isEmpty();
    }
}
