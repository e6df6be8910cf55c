package bratenia.ccma.application.settings;

import bratenia.ccma.application.command.document.FileDocument;

import java.util.Map;

/**
 * A request to open one of the sample documents shipped with the program (from the welcome
 * dialog). Samples are never written to; the program's copy must stay as shipped.
 */
public final class SampleSettings extends FileDocument {

    public SampleSettings(Map<String, ?> settings) {
        super(settings);
    }

    /** Samples open read-only. */
    public boolean isReadOnly() {
        return true;
    }
}
