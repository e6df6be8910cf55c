package bratenia.ccma.application.command.document;

import bratenia.ccma.application.document.model.Document;
import bratenia.ccma.application.documents.requests.DocumentBase;
import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.application.modules.Module;
import bratenia.ccma.document.state.AutosaveModule;
import bratenia.ccma.document.state.DocumentState.DocumentFile;

import java.nio.file.Path;
import java.util.Map;

/** A request to open a document that is (or will be) a file. */
public class FileDocument extends DocumentBase implements Document {
    public FileDocument(Map<String, ?> properties) {
        super(properties);
    }

    public FileDocument(Path path) {
        super(path == null ? null : java.util.Collections.singletonMap(OPENED_FILE, path));
    }

    /** True when the document opens over the overlays already shown instead of replacing them. */
    public boolean retainsOverlays() {
        return Boolean.TRUE.equals(get("preserve.overlays"));
    }

    /** True when the file it names is the one a module has open, so opening it again is a reopen. */
    @Override
    public boolean isOpen() {
        final java.nio.file.Path path = getPath();
        if (path == null) {
            return false;
        }
        for (Module module : ActivationDialogs.getInstance().getModules()) {
            if (module instanceof AutosaveModule) {
                final DocumentFile file = ((AutosaveModule) module).getDocumentState().getFile();
                if (file != null && path.equals(file.getPath())) {
                    return true;
                }
            }
        }
        return false;
    }
}
