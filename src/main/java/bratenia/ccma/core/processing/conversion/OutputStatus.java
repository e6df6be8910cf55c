package bratenia.ccma.core.processing.conversion;

import java.util.Set;

/**
 * Reads from the entries of a conversion whether its output can be written.
 */
public final class OutputStatus {

    private OutputStatus() {
    }

    /** @return true unless one of the entries is a fatal {@link ConversionEntry} */
    public static boolean isWritten(Set entries) {
        if (entries == null) {
            return false;
        }
        for (Object e : entries) {
            if (e instanceof ConversionEntry && ((ConversionEntry) e).isFatal()) {
                return false;
            }
        }
        return true;
    }
}
