package bratenia.ccma.effectcommand;

import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.effect.BaselineCorrection;
import bratenia.ccma.effect.Correction;
import bratenia.ccma.effect.LineBroadening;
import bratenia.ccma.effect.Phasing;
import bratenia.ccma.effect.RegionDeletion;
import bratenia.ccma.effect.ShimCorrection;
import bratenia.ccma.processor.ProcessorController;
import bratenia.utils.task.AbstractTask;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 *  Dispatch an event to edit an effect.
 */
public final class EffectDispatchCommand extends AbstractTask {

    /** GUI session */
    private final ProcessorController session;

    /** the command index to edit */
    private final int index;


    /**
     *  Create an edit task.
     *
     *  @param  session     GUI session
     *
     *  @throws NullPointerException if {@code session} is null
     *  @throws AssertionError if {@link #isApplicable(ProcessorController)} is false
     */
    public EffectDispatchCommand(final ProcessorController session) {
        super(true, false);
        checkNotNull(session);
        // This is a Java assert, so it only runs when assertions are enabled; without them, a bad
        // selection surfaces later in run().
        assert isApplicable(session);

        this.session = session;
        // The index is captured at construction; run() clears the selection before it dispatches.
        this.index = session.getProcessorSettings().getSelectedIndex();
    }

    @Override
    public void run() {
        super.run();

        // dispatch appropriate edit effect command
        final Correction effect = session.getProcessorSettings()
            .getSpectralAxis()
            .getEffectHistory()
            .getEffect(index);
        // The selection is cleared before the editor starts, so the dispatched command is not
        // affected by a stale selection.
        session.getProcessorSettings().setSelectedIndex(-1);
        final AbstractTask newCommand;
        if ( effect instanceof Phasing) {
            newCommand = new InstallEditModuleCommand(session, index);
        } else if ( effect instanceof LineBroadening) {
            newCommand = new EditLineBroadeningCommand(session, index);
        } else if ( effect instanceof BaselineCorrection) {
            newCommand = new EditBaselineCorrectionCommand(session, index);
        } else if ( effect instanceof ShimCorrection) {
            newCommand = new InstallScModuleCommand(session, index);
        } else if ( effect instanceof RegionDeletion) {
            newCommand = new EditRegionDeletionCommand(session, index);
        } else {
            // Reached only for effect types that isApplicable rejects, such as a reverse effect.
            throw new IllegalStateException();
        }
        // Edits go through the session, so each dispatched command runs as a task of its own.
        session.execute(newCommand);
    }

    /**
     *  Return flag, true if effect edit is applicable.
     *
     *  @param  session     GUI session
     *
     *  @returns flag, true if effect edit is applicable
     */
    public static final boolean isApplicable(final ProcessorController session) {
        final Correction effect = getSelectedEffect(session);
        // A null effect fails every instanceof check, so having no selection returns false.
        return (effect instanceof Phasing)
            || (effect instanceof LineBroadening)
            || (effect instanceof BaselineCorrection)
            || (effect instanceof ShimCorrection)
            || (effect instanceof RegionDeletion);
    }

    /**
     *  Get the currently selected effect from the session, or null if there is
     *  no effect currently selected.
     *
     *  @param  session     GUI session
     *
     *  @returns selected effect, or null if no effect currently selected
     */
    private static Correction getSelectedEffect(final ProcessorController session) {
        Correction effect = null;
        final SpectralAxis axis = session.getProcessorSettings().getSpectralAxis();
        final int index = session.getProcessorSettings().getSelectedIndex();
        // A null axis or a negative index means no selection; a non-negative index is not checked
        // against the history size here.
        if ( (index >= 0) && (axis != null)) {
            effect = axis.getEffectHistory().getEffect(index);
        }
        return effect;
    }
}
