package bratenia.ccma.core.processing.conversion;

/**
 * One thing a conversion reports about a source file: a failure or a note, with the text the
 * batch log shows for it.
 */
public interface ConversionEntry {

    String getDescription();

    /** @return whether this entry means no CNX file could be made from the source */
    default boolean isFatal() {
        return false;
    }
}
