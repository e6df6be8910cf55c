package bratenia.ccma.common;

/**
 * A notice a file reader leaves for the user, e.g. why a file could not be read.
 */
public interface ReaderMessage {
    /** @return the text shown to the user */
    String getMessage();

    /** @return true if the notice means the file could not be read */
    boolean isError();
}
