package bratenia.ccma.effectcommand;

import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.zoom.ZoomController;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.effect.Correction;
import bratenia.ccma.effect.EffectHistory;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.processor.ProcessorWindow;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;
import bratenia.utils.math.DataPoint;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import javafx.geometry.Rectangle2D;

/**
 *  Create a complex edit to add or change the effect history. This class is intended
 *  to be used by all edit tools that modify an effect, e.g. add an effect, remove
 *  an effect, and edit the effect parameters.
 *  <p>
 *      This class builds a new {@link EffectHistory} that is different from the current effect history.
 *  <p>
 *  The required behaviours include:
 *      <li> support redo/undo,
 *      <li> associated with an {@link AbstractTask},
 *      <li> applies the new effects to the spectral axis, and
 *      <li> only applies 'new' effects, i.e. if the new effect history has a prefix identical to the
 *              old effect history, only apply the remaining effects.
 *
 */
abstract class EffectChangeCommand extends AbstractTask {

    /** GUI session */
    private final ProcessorController session;

    /** the effect history to apply */
    private EffectHistory effect;

    /** the result edit command for this task */
    private UndoableEdit resultCommand;


    /**
     *  Create an edit to either append a new effect or replace the effect at an index.
     *
     *  @param  session     current GUI session
     *  @param  effect      effect to append or replace with
     *  @param  index       >= 0 for replace, < 0 for append
     *
     *  @throws NullPointerException if {@code session} or {@code effect} is null
     */
    public EffectChangeCommand(final ProcessorController session, final Correction effect, final int index) {
        // A negative index appends to the current history; zero or more replaces the effect at
        // that index and drops every effect after it.
        this(session, (index < 0) ? buildHistory(session, effect) : buildHistory(session, effect, index));
    }

    /**
     *  Create an edit to replace the current effect history with the specified effect history.
     *
     *  @param  session     current GUI session
     *  @param  effect      effects to apply
     *
     *  @throws NullPointerException if {@code session} or {@code effect} is null
     */
    public EffectChangeCommand(final ProcessorController session, final EffectHistory effect) {
        this(session, effect, false);
    }

    /**
     *  Copy constructor used for 'do' and 'undo' edits.
     *
     *  @param  session         current GUI session
     *  @param  effectHistory   new effect history
     *  @param  undoing         true if this is an 'undo' instance; false for 'do' and 'redo'.
     *
     *  @throws NullPointerException if {@code session} or {@code effectHistory} is null
     */
    protected EffectChangeCommand(final ProcessorController session, final EffectHistory effectHistory, final boolean undoing) {
        // The undoing flag is passed to the task base class; run() reads it back through isUndoing() to
        // pick the direction of the result command.
        super(false, true, undoing);

        checkNotNull(session);
        checkNotNull(effectHistory);
        this.session = session;
        this.effect = effectHistory;
        // These calls run before any subclass fields are assigned, so the overrides must not rely
        // on subclass state.
        setUndoName(getUndoMenuName());
        setRedoName(getRedoMenuName());
    }

    /**
     *  Build an {@code EffectHistory} with the new effect appended to the
     *  end of the current effects.
     *
     *  @param  session         current GUI session
     *  @param  newEffect       new effect to append
     *
     *  @returns new effect history
     *
     *  @throws NullPointerException if {@code session} or {@code newEffect} is null
     */
    private static EffectHistory buildHistory(final ProcessorController session, final Correction newEffect) {
        checkNotNull(session);
        checkNotNull(newEffect);
        return EffectHistory.append(
            session.getProcessorSettings().getSpectralAxis().getEffectHistory(),
            newEffect);
    }

    /**
     *  Build an {@code EffectHistory} where the effect at {@code index} is replaced
     *  by {@code newEffect}. All effects following the specified index are removed from
     *  the resultant EffectHistory. It is an error to set {@code index} to an invalid value.
     *
     *  @param  session         current GUI session
     *  @param  newEffect       new effect to use
     *  @param  index           index of the new effect
     *
     *  @returns new effect history
     *
     *  @throws IllegalArgumentException if {@code index} is out of range,
     *              or the type of {@code newEffect} does not match the type of
     *              the existing effect at {@code index}
     *  @throws NullPointerException if {@code session} or {@code newEffect} is null
     */
    private static EffectHistory buildHistory(final ProcessorController session, final Correction newEffect, final int index) {
        checkNotNull(session);
        checkNotNull(newEffect);
        final EffectHistory oldHistory = session.getProcessorSettings().getSpectralAxis().getEffectHistory();
        // Only the upper bound is checked here; a negative index never reaches this method because
        // the caller routes it to the append overload.
        checkArgument(index < oldHistory.size());
        // A replacement must be the same concrete effect class as the one it replaces, so an edit
        // cannot change an effect's kind.
        checkArgument(oldHistory.getEffect(index).getClass().equals(newEffect.getClass()));
        // Example: history [A, B, C] with index 1 and effect B2 gives [A, B2]; C is discarded.
        return EffectHistory.append(
            EffectHistory.prefix(oldHistory, index),
            newEffect);
    }

    @Override
    public void run() {
        super.run();

        // Effect processing can be slow, so this must run off the FX thread; the assertion fails
        // on the FX thread.
        FxThreads.assertFxThread(false);
        final OverlayLinesProcessor settings = session.getProcessorSettings();
        final ProcessorWindow window = session.getWindow();

        // LOCK FOR EFFECT CHANGES
        final SpectralAxis spectralAxis = settings.getSpectralAxis();
        // The lock key is the concrete class name, so each command subclass locks under its own
        // key.
        final String lock = getClass().getName();
        try {
            // Lock 1 - effect changes
            settings.lock(lock);

            // edit the results command based on the resultant effect change
            final EffectHistory oldEffect = spectralAxis.getEffectHistory();
            // Applying a history equal to the current one is cancelled, and no undo entry is
            // produced because resultCommand stays null.
            if ( oldEffect.equals(effect)) {
                // no edits
                resultCommand = null;
                setCancelled(true);
            } else {
                // if there are effects to apply, notify the user
                resultCommand = createCommand(oldEffect, !isUndoing());
                final DelayedWindow apply = DelayedWindow.create(getDelayDialogText(), window);

                // apply partial or full change based on the resultant new effect
                double[] data = null;
                try {
                    // partial change: the new effect history extends the old one, so only apply the remaining effects
                    if ( (oldEffect.size() > 0) && effect.startsWith(oldEffect)) {
                        final double[] fdata = spectralAxis.getProcessedData();

                        data = effect.applyRemaining(oldEffect, fdata);

                    // else perform full change
                    } else {
                        // Any history that does not extend the old one, such as a replacement or a
                        // clear, is recomputed from raw data.
                        final DataPoint[] tdata = spectralAxis.getRawData();

                        data = effect.apply(tdata);
                    }
                } finally {
                    // The lambda-like anonymous class needs an effectively final reference, so the
                    // possibly null result is captured here.
                    final double[] dataCopy = data;
                    // create a new effect command application that applies the full undo/redo effect changes
                    final AbstractTask applyCommand = new AbstractTask(true, false) {
                        @Override
                        public void run() {
                            final SpectrumPlotCanvas chart = session.getProcessingPanel();
                            final ZoomController zc = chart.getZoomController();
                            // The zoom position is captured before the data changes so it can be
                            // restored if the chart bounds move.
                            final Object oldIntHistory = zc.getZoomCoordinates();
                            final javafx.geometry.Bounds oldBounds = chart.getBounds();

                            // apply the FULL change
                            spectralAxis.setData(dataCopy);
                            settings.setChanged(true);
                            spectralAxis.setEffectHistory(effect);

                            // maintain the current zoom
                            if ( !chart.getBounds().equals(oldBounds)) {
                                // full reset
                                zc.clearHistory();
                                // Zoom history is cleared first so the restored view does not
                                // stack on coordinates that belong to the old bounds.
                                zc.zoomToCoordinates(oldIntHistory, ZoomController.ZoomMode.SINGLE, false);
                            }

                            // update layout
                            session.getProcessingPanel().update(true);
                        }
                    };

                    // close delay dialog
                    apply.close();

                    // defer processing as an event or directly
                    if ( data != null) {
                        // If an effect throws, data stays null and nothing is applied, but the
                        // dialog is still closed and the lock is still released.
                        if (isDeferred()) {
                            session.runLater(applyCommand);
                        } else {
                            session.runNow(applyCommand);
                        }
                    }
                }
            }
        } finally {
            // Always released, including on the no-change path and when applying the effects
            // throws.
            settings.unlock(lock);
        }
    }

    @Override
    public UndoableEdit getResultCommand() {
        // Null when the task was cancelled because nothing changed.
        return resultCommand;
    }

    /**
     *  Get the text message to use in the delay dialog.
     *
     *  @returns    dialog message
     */
    protected String getDelayDialogText() {
        return ProcessorMessages.changeEffectDelayDialogText$;
    }

    /** determine whether processing should be deferred or performed directly */
    protected boolean isDeferred() {
        // Subclasses return true to queue the data update with runLater instead of running it
        // immediately.
        return false;
    }

    /**
     *  Get the 'undo' menu name for an effect addition.
     *
     *  @return menuName    menu name for an 'undo'
     */
    protected abstract String getUndoMenuName();

    /**
     *  Get the 'redo' menu name for an effect addition.
     *
     *  @return menuName    menu name for a 'redo'
     */
    protected abstract String getRedoMenuName();

    /**
     *  Copy this instance and change the associated effect history.
     *
     *  @param  undoing         true for an 'undo' task; false for a 'redo' task
     *  @param  effectHistory   new effect history
     *
     *  @return    new 'undo' task if undoing is true; 'redo' task if undoing is false
     *
     *  @throws NullPointerException if {@code effectHistory} is null
     */
    protected abstract UndoableEdit createCommand(EffectHistory effectHistory, boolean undoing);
}
