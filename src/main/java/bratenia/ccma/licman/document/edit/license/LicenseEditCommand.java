package bratenia.ccma.licman.document.edit.license;

import bratenia.ccma.license3.LicenseData;
import bratenia.ccma.licman.LicmanModule;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;

import java.util.Objects;

/**
 * An undoable edit of one field of the licence being authored: it remembers the value it replaced,
 * and its reverse edit puts that value back.
 */
abstract class LicenseEditCommand<T> extends AbstractTask {
    protected final LicmanModule module;
    private final T value;
    private T previous;

    protected LicenseEditCommand(LicmanModule module, T value) {
        super(true, true);
        this.module = module;
        this.value = value;
    }

    protected abstract T get(LicenseData data);

    protected abstract void set(LicenseData data, T value);

    /** The same edit with another value. */
    protected abstract LicenseEditCommand<T> with(T value);

    @Override
    public void run() {
        super.run();
        LicenseData data = module.getLicenseData();
        previous = get(data);
        if (Objects.equals(previous, value)) {
            setNoOp(true);
        } else {
            set(data, value);
            data.setDirty(true);
        }
    }

    @Override
    public UndoableEdit createUndoTask() {
        return isNoOp() ? null : with(previous);
    }
}
