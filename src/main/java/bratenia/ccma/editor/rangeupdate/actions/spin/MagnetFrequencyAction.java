package bratenia.ccma.editor.rangeupdate.actions.spin;

import bratenia.ccma.editor.EditorContext;
import bratenia.ccma.editor.model.EditorModel;
import bratenia.ccma.simulator.Messages;
import bratenia.utils.events.FxThreads;
import bratenia.utils.undo.AbstractUndoable;
import bratenia.utils.undo.Undoable;

import com.google.common.base.Preconditions;

/**
 * Undoable change of the simulation's magnet frequency (MHz). The frequency it replaces is read when
 * the action first runs, so its inverse restores exactly that value.
 */
public final class MagnetFrequencyAction extends AbstractUndoable {
    private final EditorContext context;
    private final double frequency;
    private double previous;

    /**
     * @param context the editor whose model is changed
     * @param frequency the new magnet frequency in MHz; positive
     */
    public MagnetFrequencyAction(EditorContext context, double frequency) {
        this(context, frequency, Double.NaN, false);
    }

    private MagnetFrequencyAction(EditorContext context, double frequency, double previous, boolean undo) {
        super(true, true, undo);
        Preconditions.checkNotNull(context);
        Preconditions.checkArgument(frequency > 0.0 && !Double.isInfinite(frequency), "bad magnet frequency %s", frequency);
        setUndoName(Messages.editFrequencyUndoMenuName$);
        setRedoName(Messages.editFrequencyRedoMenuName$);
        this.context = context;
        this.frequency = frequency;
        this.previous = previous;
    }

    public double getFrequency() {
        return frequency;
    }

    @Override
    public void run() {
        super.run();
        FxThreads.checkFxThread(true);
        EditorModel model = context.getModel();
        if (Double.isNaN(previous)) {
            previous = model.getMagnetFrequency();
        }
        model.setMagnetFrequency(frequency);
        model.setModified(true);
    }

    @Override
    public Undoable createInverse() {
        // Runs only after run(), which has recorded the frequency being replaced.
        assert !Double.isNaN(previous);
        return new MagnetFrequencyAction(context, previous, frequency, !isUndo());
    }
}
