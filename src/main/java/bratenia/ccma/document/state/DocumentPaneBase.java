package bratenia.ccma.document.state;

import bratenia.ccma.application.command.document.FileDocument;
import bratenia.ccma.application.documents.requests.DocumentBase;
import bratenia.ccma.graph.control.ApplicationContext;
import bratenia.utils.log.Log;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

/**
 * A request to open a document in a given module's window, with steps the module runs before and
 * after the file is read (such as keeping the zoom).
 */
public abstract class DocumentPaneBase extends FileDocument implements Runnable {
    private final ApplicationContext controller;
    private final Object document;

    protected DocumentPaneBase(ApplicationContext controller, Object document) {
        super(properties(document));
        this.controller = controller;
        this.document = document;
    }

    private static Map<String, ?> properties(Object document) {
        if (document instanceof DocumentBase)
            return ((DocumentBase) document).getProperties();
        if (document instanceof Path)
            return Collections.singletonMap(OPENED_FILE, document);
        return Collections.emptyMap();
    }

    /** True when the run opened nothing (no file chosen, or it could not be read). */
    public abstract boolean isCancelled();

    protected ApplicationContext getController() { return controller; }

    protected Object getDocument() { return document; }

    /** Called before the file is read into the module. */
    protected void beforeOpen(Path path) {
        Log.log("Opening " + path + " in " + controller);
    }

    /** Called after the file was read into the module. */
    protected void afterOpen(Path path) {
        Log.log("Opened " + path + " in " + controller);
    }

    /** Called before the module's current file is replaced by the one being opened. */
    protected void beforeFileChange(Path file) {
        Log.log("Replacing the file of " + controller + " by " + file);
    }

    /** Called after the module's file was replaced; {@code previous} is the file it had, or null. */
    protected void afterFileChange(Path previous) {
        Log.log("Replaced " + previous + " in " + controller);
    }

    /** The module the document opens in. */
    protected AutosaveModule getAutosaveModule() {
        return (AutosaveModule) controller;
    }

    /** The request: the file and the options it is opened with. */
    protected DocumentBase getDocumentBase() {
        return this;
    }
}
