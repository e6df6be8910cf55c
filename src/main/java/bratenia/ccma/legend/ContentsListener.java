package bratenia.ccma.legend;

/**
 * Told when the lines of a legend group change: one is added, removed or the group reordered.
 */
@FunctionalInterface
public interface ContentsListener {

    /** @param group the key of the group whose contents changed */
    void contentsChanged(Object group);
}
