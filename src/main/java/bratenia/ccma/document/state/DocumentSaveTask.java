package bratenia.ccma.document.state;

import bratenia.utils.log.Log;
import bratenia.utils.task.AbstractTask;

/** Saves a module's document (for autosave or on request) and tells whether that worked. */
public abstract class DocumentSaveTask extends AbstractTask {
    private final AutosaveModule module;
    private volatile boolean successful = false;

    protected DocumentSaveTask(AutosaveModule module) {
        super(false, false);
        this.module = module;
    }

    @Override
    public void run() {
        super.run();
        successful = false;
        module.notifyAutosaveStarted();
        try {
            successful = save();
        } catch (Exception e) {
            Log.logWithCause("Saving the " + module.getDescriptor() + " document failed", e);
        } finally {
            module.notifyAutosaveFinished();
        }
    }

    /** Writes the document; false if it could not be saved. */
    protected abstract boolean save() throws Exception;

    public boolean isSuccessful() {
        return successful;
    }
}
