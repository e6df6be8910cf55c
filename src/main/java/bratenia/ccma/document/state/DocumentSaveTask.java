package bratenia.ccma.document.state;

import bratenia.ccma.application.autosave.AutoSaveCache;
import bratenia.utils.files.FileUtils;
import bratenia.utils.log.Log;
import bratenia.utils.task.AbstractTask;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Saves a module's document on request and tells whether that worked; run as the autosave
 * ({@link #asAutosave()}), it stores a copy in the auto-save cache instead, leaving the document's
 * file and modified flag as they are.
 */
public abstract class DocumentSaveTask extends AbstractTask {
    private final AutosaveModule module;
    private volatile boolean successful = false;
    private boolean autosave = false;

    protected DocumentSaveTask(AutosaveModule module) {
        super(false, false);
        this.module = module;
    }

    /** Makes this task the autosave. */
    public DocumentSaveTask asAutosave() {
        autosave = true;
        return this;
    }

    @Override
    public void run() {
        super.run();
        successful = false;
        module.notifyAutosaveStarted();
        try {
            successful = autosave ? cache() : save();
            if (successful && !autosave) {
                module.discardAutosave(); // saved: the auto-saved copy is no longer needed
            }
        } catch (Exception e) {
            Log.logWithCause("Saving the " + module.getDescriptor() + " document failed", e);
        } finally {
            module.notifyAutosaveFinished();
        }
    }

    /** Writes a modified document that has a file into the auto-save cache, or drops its entry there once it is unmodified. */
    private boolean cache() throws Exception {
        final DocumentState state = module.getDocumentState();
        final DocumentState.DocumentFile file = state.getFile();
        if (!state.isDirty()) {
            module.discardAutosave();
        } else if (file != null) {
            final Path copy = FileUtils.createTempFile("");
            boolean written = false;
            try {
                written = write(copy);
            } finally {
                if (!written) {
                    Files.deleteIfExists(copy);
                }
            }
            if (!written) {
                return false;
            }
            AutoSaveCache.put(module.getCacheKey(), file, path -> {
                try {
                    Files.move(copy, path, StandardCopyOption.REPLACE_EXISTING);
                    return true;
                } catch (Exception e) {
                    Log.logWithCause("Could not store the auto-saved copy " + copy, e);
                    return false;
                }
            });
        }
        return true;
    }

    /** Writes the document to its file; false if it could not be saved. */
    protected abstract boolean save() throws Exception;

    /** Writes the document to the path, leaving its file and modified flag as they are; false if it could not. */
    protected abstract boolean write(Path path) throws Exception;

    public boolean isSuccessful() {
        return successful;
    }
}
