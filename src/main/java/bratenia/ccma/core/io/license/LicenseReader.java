package bratenia.ccma.core.io.license;

import bratenia.ccma.license.LicenseConverter;
import bratenia.ccma.license2.License;

import java.nio.file.Path;

/** Reads a licence file (.cnxlic). */
public final class LicenseReader {
    /** The licence in the file, or null if the file is not a readable licence. */
    public License read(Path file) {
        return new LicenseConverter().parse(file);
    }
}
