package bratenia.ccma.effectcommand;

import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.effect.EffectHistory;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.utils.undo.UndoableEdit;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 *  Clear the current effect. Clear the selected effect and all effects following it.
 */
public final class ClearEffectCommand extends EffectChangeCommand {

    /** current GUI session */
    private final ProcessorController session;


    /**
     *  Create clear task.
     *
     *  @param  session     current GUI session
     *
     *  @throws NullPointerException if {@code session} is null
     */
    public ClearEffectCommand(final ProcessorController session) {
        // The history is computed from the current selection before construction, so later
        // selection changes do not affect this command.
        this(session, effectAtCursor(session), false);
    }

    /**
     *  Private copy constructor used for 'do' and 'undo' edits.
     *
     *  @param  session         current GUI session
     *  @param  effectHistory   new effect history
     *  @param  undoing         true if this is an 'undo' instance; false for 'do' and 'redo'.
     *
     *  @throws NullPointerException if {@code session} or {@code effectHistory} is null
     */
    private ClearEffectCommand(final ProcessorController session, final EffectHistory effectHistory, final boolean undoing) {
        super(session, effectHistory, undoing);
        // Any null session has already failed inside effectAtCursor or the base constructor.
        checkNotNull(session);
        this.session = session;
    }

    /**
     *  Return history of all effects preceding the selected effect.
     *
     *  @param  session     current GUI session
     *
     *  @returns EffectHistory of the effects preceding the selected effect
     *
     *  @throws NullPointerException if {@code session} is null
     */
    private static EffectHistory effectAtCursor(final ProcessorController session) {
        checkNotNull(session);
        final SpectralAxis spectralAxis = session.getProcessorSettings().getSpectralAxis();
        checkNotNull(spectralAxis);
        final EffectHistory unclearedEffects = spectralAxis.getEffectHistory();
        checkNotNull(unclearedEffects);

        // get index
        final int index = session.getProcessorSettings().getSelectedIndex();
        // A negative index means nothing is selected, and the command refuses to build in that
        // state.
        checkArgument(index >= 0);
        // An index equal to the size is allowed and yields the whole history unchanged; run() then
        // cancels because there is nothing to clear.
        checkArgument(index <= unclearedEffects.size());

        // prefix to index
        return EffectHistory.prefix(unclearedEffects, index);
    }

    /**
     *  Copy this instance and change the associated effect history.
     *
     *  @param  undoing         true for an 'undo' task; false for a 'redo' task
     *  @param  effectHistory   new effect history
     *
     *  @return    new 'undo' task if undoing is true; 'redo' task if undoing is false
     */
    @Override
    protected UndoableEdit createCommand(final EffectHistory effectHistory, final boolean undoing) {
        // The undo and redo copies carry a fixed history, so they never re-read the selection.
        return new ClearEffectCommand(session, effectHistory, undoing);
    }

    @Override
    protected String getUndoMenuName() {
        return ProcessorMessages.clearEffectUndoMenuName$;
    }

    @Override
    protected String getRedoMenuName() {
        return ProcessorMessages.clearEffectRedoMenuName$;
    }
}
