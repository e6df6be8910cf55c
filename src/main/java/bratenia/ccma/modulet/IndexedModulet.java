package bratenia.ccma.modulet;

import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.convert.Spectrum;
import bratenia.ccma.effect.Correction;
import bratenia.ccma.effect.EffectHistory;
import bratenia.ccma.processor.EffectType;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;

/**
 * Base class for ModuLets that work on a particular entry (index) in the effect history of a
 * spectrum.
 *
 */
public abstract class IndexedModulet<T extends Correction> extends Modulet<T> {

    /**
     * Both arrays stay null when an effect is being added (index -1). In that case the preview and
     * the restore do nothing.
     */
    private final double[] originalLines;
    private final double[] previewLines;
    private final int      effectIndex;

    //----------------------------------------------------------------------------------------------

    /**
     * Constructs a new (but not yet started) indexed modulet.
     *
     * @param host          the processor that will host this modulet
     * @param effect        the effect that will be edited
     * @param name          the name for this editor (used in undo/redo menu label)
     * @param index         the index of <code>effect</code> in the spectrum's effect history,
     *                      or -1 if effect is being added
     */
    public IndexedModulet(final ProcessorController host,
                          final Correction          effect,
                          final String              name,
                          final int                 index)
    {
        super(host, effect, name);

        // This check runs before the preview is built: buildPreview performs the same thread check
        // and the data recompute, so construction must not happen on the FX thread.
        FxThreads.assertFxThread(false);

        final SpectralAxis spectrum = host.getProcessorSettings().currentSpectrum();

        // For an existing effect, the current data is kept for restoring. The preview shows the
        // spectrum as it was before this effect and the ones after it were applied.
        if (index >= 0)
        {
            originalLines = spectrum.getFreqData();
            previewLines  = buildPreview(spectrum, index).getFreqData();

            // Only checked when assertions are enabled.
            assert originalLines != null && previewLines != null;
        }
        else
        {
            originalLines = null;
            previewLines  = null;
        }

        // Any value below -1 is stored as given, but EffectSelection rejects it later in onStart.
        effectIndex = index;
    }

    //----------------------------------------------------------------------------------------------

    public final int getEffectIndex()
    {
        return effectIndex;
    }

    /** Same as {@link #finish()}. */
    protected final int getIndex()
    {
        return effectIndex;
    }

    /** @return the history index the accepted effect takes: the edited effect's, or -1 to add it */
    protected final int finish()
    {
        return effectIndex;
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Marks the edited effect as the working effect and shows the preview data (computed from
     * the effect history up to <code>effectIndex</code>) in the spectrum view.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        //  Set working effect to cause the selected CSI line to be displayed in strong
        // coloring.
        final OverlayLinesProcessor.EffectSelection selection =
            new OverlayLinesProcessor.EffectSelection(EffectType.forEffect((Correction)getTarget()),
                                                      effectIndex);
        // Passes the precondition only while effectIndex is -1 or still inside the current
        // spectrum's history.
        getHost().getProcessorSettings().setWorkingEffect(selection);

        //  Show the preview in the spectrum view.
        applyPreview();
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Overridden method that is called when the user presses OK in the associated editor pane.
     * This implementation marks the chart busy and restores the original data before calling
     * super. Derived classes overriding this method should call super.
     * @param scripts passed on to <code>Modulet.onAccepted()</code>
     */
    @Override
    protected void onAccepted(final String scripts)
    {
        // The chart is marked busy before the original data comes back. onFinish clears this busy
        // flag, using the same "effect" key.
        getHost().getProcessingPanel().setBusy(true, "effect");

        // The data is restored before super.onAccepted runs, so subclasses that apply the edit
        // start from the unpreviewed spectrum.
        restoreOriginal();

        super.onAccepted(scripts);
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Overridden method that is called when the user cancels in the associated editor pane.
     * This implementation ensures that the original data is restored, then calls
     * super.onCancelled().
     */
    @Override
    protected void onCancelled()
    {
        //  Restore the original spectrum.
        restoreOriginal();

        // Called after the restore, so the superclass's logging runs on the original data.
        super.onCancelled();
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Overridden method that is called when the modulet is taken down. This method submits a
     * task that clears the working effect hilite in the spectrum view and the chart's busy state.
     */
    @Override
    protected void onFinish()
    {
        final AbstractTask o;
        // The clear is queued through the edit manager rather than done directly. This orders it
        // behind work the manager already holds, such as an accepted edit.
        o = new AbstractTask(true, false)
        {
            @Override
            public void run()
            {
                //  Clear the working (CSI) highlight.
                IndexedModulet.this.getHost().getProcessorSettings().setWorkingEffect(null);
                IndexedModulet.this.getHost().getProcessingPanel().setBusy(false, "effect");
            }
        };
        getHost().getEditManager().submit(o);

        super.onFinish();
    }

    //----------------------------------------------------------------------------------------------
    //  Private Methods
    //----------------------------------------------------------------------------------------------

    private void applyPreview()
    {
        // Nothing is shown when an effect is being added, since there is nothing earlier to
        // preview.
        if (previewLines != null)
        {
            getHost().getProcessorSettings().currentSpectrum().setFreqData(previewLines);
        }
    }

    //----------------------------------------------------------------------------------------------

    private void restoreOriginal()
    {
        if (originalLines != null)
        {
            getHost().getProcessorSettings().currentSpectrum().setFreqData(originalLines);
        }
    }

    //----------------------------------------------------------------------------------------------

    protected static final SpectralAxis buildPreview(final Spectrum spectrum, final int index)
    {
        // The copy and the data-array update may be expensive. The thread assertion keeps this
        // work off the FX thread.
        FxThreads.assertFxThread(false);

        final EffectHistory history = spectrum.getEffectHistory();

        // Works on a copy, so the history and data of the shown spectrum stay as they are until
        // the preview is applied.
        final SpectralAxis copy = new SpectralAxis(spectrum);
        // Keeps only the entries of the history before index, then recomputes the arrays from that
        // shorter history.
        copy.setEffectHistory(EffectHistory.prefix(history, index));
        copy.updateDataArrays(true, true);
        return copy;
    }

}
