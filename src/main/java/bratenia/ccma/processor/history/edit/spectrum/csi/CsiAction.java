/*
 * Sets the calibration peak of the processor's spectral axis to the target and marks the settings
 * changed. Run records the peak it replaced, and createUndoTask builds a CsiAction back to that
 * peak with the undoing flag flipped. A target equal to the current peak marks the edit a no-op
 * and leaves the axis untouched.
 */
package bratenia.ccma.processor.history.edit.spectrum.csi;

import bratenia.ccma.convert.CalibrationEditor;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;

import com.google.common.base.Preconditions;

/**
 * Undoable edit that sets the CSI of the open spectrum; its inverse puts back the CSI it replaced.
 */
public final class CsiAction extends AbstractTask {

    private final ProcessorController session;
    private final CalibrationEditor target;
    /**
     * Set by run and null before it, which createUndoTask reads as there being nothing to go back
     * to.
     */
    private CalibrationEditor previous;

    public CsiAction(ProcessorController session, CalibrationEditor target) {
        this(session, target, false);
    }

    private CsiAction(ProcessorController session, CalibrationEditor target, boolean undoing) {
        super(true, true, undoing);
        this.session = Preconditions.checkNotNull(session);
        this.target = Preconditions.checkNotNull(target);
        setUndoName(ProcessorMessages.changeCSIUndoMenuName$);
        setRedoName(ProcessorMessages.changeCSIRedoMenuName$);
    }

    @Override
    public void run() {
        super.run();
        // Needs a spectrum open: the axis is used without a null check.
        final SpectralAxis axis = session.getProcessorSettings().getSpectralAxis();
        // Read before the equality test, so a no-op run has also recorded the current peak.
        previous = axis.getCalibPeak();
        if (target.equals(previous)) {
            setNoOp(true);
            return;
        }
        axis.setCalibPeak(target);
        session.getProcessorSettings().setChanged(true);
    }

    @Override
    public UndoableEdit createUndoTask() {
        // No inverse before run has recorded a peak, or when the run changed nothing.
        return previous == null || isNoOp() ? null : new CsiAction(session, previous, !isUndoing());
    }
}
