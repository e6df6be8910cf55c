package bratenia.ccma.effectcommand;

import bratenia.ccma.effect.EffectHistory;
import bratenia.ccma.effect.ReverseSpectrum;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.utils.undo.UndoableEdit;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 *  Add a reverse effect.
 */
public final class AddReverseEffectCommand extends EffectChangeCommand {

    /** current GUI session */
    private final ProcessorController session;


    /**
     *  Create append task.
     *
     *  @param  session         current GUI session
     *
     *  @throws NullPointerException if {@code session} is null
     */
    public AddReverseEffectCommand(final ProcessorController session) {
        // Always appends a new effect; a null session fails inside the base constructor's history
        // build.
        super(session, new ReverseSpectrum(), -1);
        this.session = session;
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
    private AddReverseEffectCommand(final ProcessorController session, final EffectHistory effectHistory, final boolean undoing) {
        super(session, effectHistory, undoing);
        // Repeats the null check so this constructor's contract holds on its own.
        checkNotNull(session);
        this.session = session;
    }

    /**
     *  Copy this instance and change the associated effect history.
     *
     *  @param  undoing         true for an 'undo' task; false for a 'redo' task
     *  @param  effectHistory   new effect history
     *
     *  @returns    new 'undo' task if undoing is true; 'redo' task if undoing is false
     */
    @Override
    protected UndoableEdit createCommand(final EffectHistory effectHistory, final boolean undoing) {
        // The copy keeps this class so undo and redo keep the reverse menu names.
        return new AddReverseEffectCommand(session, effectHistory, undoing);
    }

    @Override
    protected String getUndoMenuName() {
        // Called from the base constructor before the subclass fields are set.
        return ProcessorMessages.addReverseEffectUndoMenuName$;
    }

    @Override
    protected String getRedoMenuName() {
        return ProcessorMessages.addReverseEffectRedoMenuName$;
    }
}
