package bratenia.ccma.common.binning.file;

import bratenia.ccma.binning.file.BinningSettings;
import bratenia.ccma.binning.model.BinDefinitionConverter;
import bratenia.utils.log.Log;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Loads a saved binning configuration (XML) from a file.
 */
public class BinningFileReader {
    private final BinDefinitionConverter converter = new BinDefinitionConverter();

    /**
     * @return the {@link BinningSettings} read, or null when the file is missing or not a valid
     *         binning configuration.
     */
    public Object load(Path path) {
        BinningSettings result = null;
        if (path != null && Files.isRegularFile(path)) {
            result = converter.readBinDefinition(path);
        } else {
            Log.log("WARNING: binning configuration not found: " + path);
        }
        return result;
    }
}
