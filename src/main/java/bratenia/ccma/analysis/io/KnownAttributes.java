package bratenia.ccma.analysis.io;

import java.util.Set;

/**
 * Attributes of the legacy CNX version element that are expected, read or deliberately ignored.
 */
final class KnownAttributes {
    private static final Set<String> KNOWN = Set.of("xmlns", "fileVersion", "fileCreator", "creationDate",
            "fidSourceID");

    private KnownAttributes() {
    }

    static boolean isKnown(String name) {
        return name != null && KNOWN.contains(name);
    }
}
