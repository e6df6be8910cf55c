package bratenia.ccma.prefs.model;

import bratenia.ccma.graph.control.ChangeSource;
import bratenia.ccma.prefs.PrefMode;
import bratenia.ccma.ui.widgets.StatusLabel.StatusMessage;

import java.util.HashSet;
import java.util.Set;

/**
 * The state of the Preferences window: the page shown, which pages have changes not applied yet,
 * which report invalid input (with a message), and which changes take effect only after a restart.
 */
public final class PrefsModel extends ChangeSource {
    public enum Key { MODE, CONDITION, CHANGES_PENDING, RESTART_REQUIRED }

    private PrefMode mode = PrefMode.GENERAL;
    private StatusMessage message = null;
    private final Set<String> pending = new HashSet<>();
    private final Set<String> invalid = new HashSet<>();
    private final Set<String> restart = new HashSet<>();

    public PrefMode getMode() { return mode; }

    public void setMode(PrefMode mode) {
        if (mode != null && mode != this.mode) {
            this.mode = mode;
            fireChange(Key.MODE);
        }
    }

    /** The message of invalid input to show, or null. */
    public StatusMessage getStatus() { return message; }

    public void setMessage(StatusMessage message) {
        this.message = message;
        fireChange(Key.CONDITION);
    }

    public void setStatusMessage(StatusMessage message) { setMessage(message); }

    /** Marks (or clears) invalid input on the named page; while any page has some, nothing can be applied. */
    public void setError(boolean error, String owner) {
        if (error ? invalid.add(owner) : invalid.remove(owner))
            fireChange(Key.CONDITION);
    }

    public void setInvalid(boolean error, String owner) { setError(error, owner); }

    public boolean isValid() { return invalid.isEmpty(); }

    /** Marks (or clears) changes not yet applied on the named page. */
    public void setDirty(boolean dirty, String owner) {
        if (dirty ? pending.add(owner) : pending.remove(owner))
            fireChange(Key.CHANGES_PENDING);
    }

    public void setModified(boolean dirty, String owner) { setDirty(dirty, owner); }

    public boolean isChangesPending() { return !pending.isEmpty(); }

    /** Marks (or clears) a pending change on the named page that needs a restart. */
    public void setRestartRequired(boolean required, String owner) {
        if (required ? restart.add(owner) : restart.remove(owner))
            fireChange(Key.RESTART_REQUIRED);
    }

    public boolean isRestartRequired() { return !restart.isEmpty(); }
}
