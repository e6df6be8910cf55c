package bratenia.ccma.effectcommand;

import bratenia.ccma.effect.EffectHistory;
import bratenia.ccma.effect.ShimCorrection;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.utils.undo.UndoableEdit;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 *  Add a shim correction effect.
 */
public final class AddRdEffectCommand extends EffectChangeCommand {

    /** current GUI session */
    private final ProcessorController session;


    /**
     *  Create append task.
     *
     *  @param  session     current GUI session
     *  @param  effect      effect to append or replace with
     *  @param  index       >= 0 for replace, < 0 for append
     *
     *  @throws NullPointerException if {@code session} or {@code effect} is null
     */
    public AddRdEffectCommand(final ProcessorController session, final ShimCorrection effect, final int index) {
        // The base constructor builds the history first, so a null argument fails there before
        // this check.
        super(session, effect, index);
        checkNotNull(session);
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
    private AddRdEffectCommand(final ProcessorController session, final EffectHistory effectHistory, final boolean undoing) {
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
        // The copy keeps this class so undo and redo keep its menu names.
        return new AddRdEffectCommand(session, effectHistory, undoing);
    }

    @Override
    protected String getUndoMenuName() {
        // Called from the base constructor before the subclass fields are set.
        return ProcessorMessages.addRDEffectUndoMenuName$;
    }

    @Override
    protected String getRedoMenuName() {
        // Also called during base construction; it must return a constant.
        return ProcessorMessages.addRDEffectRedoMenuName$;
    }
}
