/*
 * Adds a calibration to the shared CSI reference list, or removes it when the edit is built as an
 * undo. The inverse is the same edit on the same calibration with the direction flipped, so undo
 * and redo alternate between adding and removing.
 */
package bratenia.ccma.processor.history.edit.library.csi;

import bratenia.ccma.core.model.Calibration;
import bratenia.ccma.core.model.CsiReferenceTypes;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.utils.undo.AbstractUndoable;
import bratenia.utils.undo.Undoable;

import com.google.common.base.Preconditions;

/**
 * The undoable edit of accepting a custom CSI: it adds the CSI to the user's CSI references, and
 * its undo removes it again.
 */
public final class AddCsiEdit extends AbstractUndoable {

    private final ProcessorController host;
    private final Calibration calibration;

    public AddCsiEdit(ProcessorController host, Calibration calibration) {
        this(host, calibration, false);
    }

    /**
     * Only createInverse calls this constructor; the public one passes false, so an edit made from
     * outside starts as an add.
     */
    private AddCsiEdit(ProcessorController host, Calibration calibration, boolean undo) {
        super(true, true, undo);
        Preconditions.checkNotNull(host);
        Preconditions.checkNotNull(calibration);
        this.host = host;
        this.calibration = calibration;
        setUndoName(ProcessorMessages.changeCcsiUndoMenuName$);
        setRedoName(ProcessorMessages.changeCcsiRedoMenuName$);
    }

    @Override
    public void run() {
        super.run();
        if (isUndo()) {
            CsiReferenceTypes.remove(calibration);
        } else {
            CsiReferenceTypes.add(calibration);
        }
    }

    /**
     * Each call makes a new edit on the same calibration with the opposite flag. An add yields a
     * remove and a remove yields an add.
     */
    @Override
    public Undoable createInverse() {
        return new AddCsiEdit(host, calibration, !isUndo());
    }
}
