/*
 * Writes binning settings to a file as XML through a converter, and reports success as a boolean
 * instead of throwing, logging any failure.
 */
package bratenia.ccma.core.file.binning;

import bratenia.ccma.binning.file.BinningSettings;
import bratenia.ccma.binning.model.BinDefinitionConverter;
import bratenia.utils.export.XmlWriter;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes the binning configuration a run used, so the run can be recalled.
 */
public class ConfigFile {
    private final BinDefinitionConverter converter = new BinDefinitionConverter();

    /**
     * @return whether the file was written.
     */
    public boolean write(BinningSettings settings, Path path) {
        Preconditions.checkNotNull(settings);
        Preconditions.checkNotNull(path);
        boolean success = false;
        // The writer is declared after the stream, so it is closed first and can flush into the
        // still-open stream.
        try (OutputStream out = Files.newOutputStream(path); XmlWriter writer = XmlWriter.create(out)) {
            converter.writeBinDefinition(writer, settings);
            success = true;
        } catch (Exception e) {
            // Errors from opening the file or converting are logged, not rethrown, so callers must
            // check the result.
            Log.logWithCause("ERROR: unable to write binning configuration: " + path, e);
        }
        return success;
    }
}
