package bratenia.ccma.document.state;

import bratenia.ccma.sidebar.SidebarState;
import bratenia.utils.ObjectUtils;
import bratenia.utils.events.FlagBinding;
import bratenia.utils.events.FxThreads;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.Objects;

/**
 * Represents the state of document that is being managed.
 */
public class DocumentState extends SidebarState {
    /**
     * NO_FILE is null, so getFile returning null means no file is loaded.
     */
    private static final DocumentFile NO_FILE = null;

    private boolean dirty = false;
    private boolean readOnly = false;

    private DocumentFile file = NO_FILE;

    private final FlagBinding saveLock = new FlagBinding() {
        @Override
        public void onChanged(boolean isLocked) {
            // Lock changes must arrive on the FX thread. Every lock change fires
            // DOCUMENT_SAVE_PROHIBITED, whichever way it went.
            FxThreads.assertFxThread(true);
            fireEvent(DocumentState.this, DocumentEvent.DOCUMENT_SAVE_PROHIBITED);
        }
    };

    /**
     * Reset the state to defaults and tells listeners to re-read it.
     */
    public void reset() {
        // The reset is queued on the FX thread. Each setter publishes only if its value actually
        // changes.
        FxThreads.runOnFxThread(() -> {
            setReadOnly(false);
            setFile(NO_FILE);
            setDirty(false);
            saveLock.clear();
        });
    }

    public boolean isEditable() {
        // A document is editable when it is not read-only.
        return !readOnly;
    }

    /**
     * Whether the current file is read only.
     * @param readOnly the value to set.
     */
    public void setReadOnly(boolean readOnly) {
        FxThreads.runOnFxThread(() -> {
            if (readOnly != DocumentState.this.readOnly) {
                DocumentState.this.readOnly = readOnly;
                publish(DocumentEvent.DOCUMENT_FILE_READ_ONLY);
            }
        });
    }

    /**
     * Whether the state has unsaved changes.
     * @return true if the state is dirty else false.
     */
    public boolean isDirty() {
        return dirty;
    }

    /** Same as {@link #isDirty()}. */
    public boolean isModified() {
        return isDirty();
    }

    /** Same as {@link #setDirty(boolean)}. */
    public void setModified(boolean modified) {
        setDirty(modified);
    }

    /**
     * Sets the dirty flag for the document.
     * @param dirty whether there are unsaved changes that require saving.
     */
    public void setDirty(boolean dirty) {
        FxThreads.runOnFxThread(() -> {
            // DOCUMENT_AUTOSAVE_NEEDED fires on every setDirty(true), even when the document was
            // already dirty, so AutosaveModule can track each edit's time.
            if (dirty) {
                publish(DocumentEvent.DOCUMENT_AUTOSAVE_NEEDED);
            }
            // DOCUMENT_SAVE_NEEDED fires only when the flag flips, and it is published after the
            // field is updated, so listeners see the new isDirty.
            if (dirty != DocumentState.this.dirty) {
                DocumentState.this.dirty = dirty;
                publish(DocumentEvent.DOCUMENT_SAVE_NEEDED);
            }
        });
    }

    /**
     * Returns the file currently managed by the DocumentState.
     * @return the current file, or null if there is none.
     */
    public DocumentFile getFile() {
        return file;
    }

    /**
     * Sets this file as the current one managed by the DocumentState.
     * @param file the file to manage.
     */
    public void setFile(DocumentFile file) {
        FxThreads.runOnFxThread(() -> {
            // The comparison is null-safe, so setting NO_FILE twice publishes nothing the second
            // time.
            if (!ObjectUtils.equal(file, DocumentState.this.file)) {
                DocumentState.this.file = file;
                publish(DocumentEvent.DOCUMENT_FILE);
            }
        });
    }

    /**
     * Whether saving the current file is prohibited.
     * @return true if the file is prohibited from a save
     */
    public boolean isSaveProhibited() {
        return saveLock.isSet();
    }

    /**
     * Set this document to prevent (or enable) saving.
     *
     * @param isLocked True prevents saving for this reason, False releases it.
     * @param reason Optional reason message for blocking the auto-save.
     */
    public void setSaveProhibitedBy(boolean isLocked, String reason) {
        // The lock holds one entry per reason, and saving is blocked while any reason remains.
        FxThreads.runOnFxThread(() -> {
            if (isLocked) {
                saveLock.add(reason);
            } else {
                saveLock.remove(reason);
            }
        });
    }

    /**
     * Fire an event in the DocumentState.
     * Allows a restricted client access to fire an event in sidebar state.
     * @param self the DocumentState to use so the event has a source.
     * @param event the event to fire for Subscribers.
     */
    static void fireEvent(DocumentState self, Object event) {
        self.publish(event);
    }

    public enum DocumentEvent {
        DOCUMENT_FILE,
        DOCUMENT_FILE_READ_ONLY,
        DOCUMENT_SAVE_NEEDED,
        DOCUMENT_SAVE_PROHIBITED,
        DOCUMENT_AUTOSAVE_NEEDED
    }

    /**
     * An immutable reference to the file of the document.
     */
    /** The document events by their other name. */
    public static final class StateKey {
        public static final DocumentEvent DOCUMENT_FILE = DocumentEvent.DOCUMENT_FILE;
        public static final DocumentEvent DOCUMENT_SAVE_NEEDED = DocumentEvent.DOCUMENT_SAVE_NEEDED;

        private StateKey() {}
    }

    public static class DocumentFile {
        private final Path path;
        /**
         * readOnly is boxed, so equals compares it with ==. This relies on Boolean.valueOf caching
         * TRUE and FALSE.
         */
        private final Boolean readOnly;

        public DocumentFile(Path path, boolean readOnly) {
            // A DocumentFile always has a path. Use a null DocumentFile for "no file".
            Preconditions.checkNotNull(path);
            this.path = path;
            this.readOnly = readOnly;
        }

        public Path getPath() {
            return path;
        }

        public boolean isReadOnly() {
            return readOnly;
        }

        @Override
        public boolean equals(Object object) {
            boolean equals = false;
            if (object instanceof DocumentFile) {
                DocumentFile other = (DocumentFile) object;
                equals = path.equals(other.path) && readOnly == other.readOnly;
            }

            return equals;
        }

        @Override
        public int hashCode() {
            return Objects.hash(path, readOnly);
        }
    }

}
