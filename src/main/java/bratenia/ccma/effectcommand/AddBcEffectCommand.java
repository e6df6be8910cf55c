package bratenia.ccma.effectcommand;

import bratenia.ccma.effect.BaselineCorrection;
import bratenia.ccma.effect.EffectHistory;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.utils.undo.UndoableEdit;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 *  Add a baseline correction effect.
 */
public final class AddBcEffectCommand extends EffectChangeCommand {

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
    public AddBcEffectCommand(final ProcessorController session, final BaselineCorrection effect, final int index) {
        // The base constructor builds the new history from the session before these checks run, so
        // a null session or effect fails inside buildHistory, not here.
        super(session, effect, index);
        // Repeats the null checks so the contract on this constructor holds even if the base class
        // changes.
        checkNotNull(session);
        checkNotNull(effect);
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
    private AddBcEffectCommand(final ProcessorController session, final EffectHistory effectHistory, final boolean undoing) {
        // The history was already computed by the command that created this undo/redo copy;
        // nothing is rebuilt from the current axis.
        super(session, effectHistory, undoing);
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
        // The copy keeps this class so undo and redo show the baseline correction menu names.
        return new AddBcEffectCommand(session, effectHistory, undoing);
    }

    @Override
    protected String getUndoMenuName() {
        // Read by the base constructor before this subclass's fields are set, so it must not use
        // the session field.
        return ProcessorMessages.addBCEffectUndoMenuName$;
    }

    @Override
    protected String getRedoMenuName() {
        // Also called from the base constructor; it must return a constant.
        return ProcessorMessages.addBCEffectRedoMenuName$;
    }
}
