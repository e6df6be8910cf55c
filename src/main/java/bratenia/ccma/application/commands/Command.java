package bratenia.ccma.application.commands;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.documents.requests.DocumentBase;
import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.application.modules.Module;
import bratenia.utils.events.FxThreads;

/**
 * Opens a module, optionally with a document: from the command line, the launcher, the Files
 * sidebar or a restored session.
 */
public abstract class Command {
    private final ModuleId moduleId;
    private final DocumentBase document;

    protected Command(ModuleId moduleId, DocumentBase document) {
        this.moduleId = moduleId;
        this.document = document;
    }

    public ModuleId getModuleId() { return moduleId; }

    public DocumentBase getDocument() { return document; }

    /** Runs the command on the JavaFX thread. */
    public void execute() {
        FxThreads.runOnFxThread(this::onActivate);
    }

    /** Shows this command's module with its document. */
    protected void onActivate() {
        showModule(moduleId);
    }

    /**
     * Shows the module: the open one when there is no document to open, or else a new one, which
     * then opens the document.
     */
    protected void showModule(ModuleId id) {
        ActivationDialogs.getInstance().show(id, document, this::newModule);
    }

    /** Builds a new instance of the module. */
    protected abstract Module newModule();
}
