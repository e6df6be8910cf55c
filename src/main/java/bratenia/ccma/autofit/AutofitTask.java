package bratenia.ccma.autofit;

import bratenia.ccma.compound.AnalysisMethod;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.library.compound.key.CompoundKey;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.ccma.markup.ChangeTracker;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.cache.CompoundCache;
import bratenia.ccma.cache.ConcentrationSolver;
import bratenia.ccma.profiler.analysis.tasks.support.AutofitGate;
import bratenia.ccma.overlaylines.OverlayLines;
import bratenia.utils.events.BackgroundTask;
import bratenia.utils.events.FxThreads;
import bratenia.utils.gauge.CancelToken;
import bratenia.utils.gauge.Gauge;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This implements the Multi-compound Autofit backend.
 *
 * The first stage computes the fit for the selection; the task returned by getNextTask()
 * commits the precomputed peak sets and concentrations.
 */
public final class AutofitTask extends AbstractTask {

    private final ProfilerApplication sheet;
    private final Set selection;
    private final Map precomputed;
    private final boolean showDialogs;

    private UndoableEdit nextTask = null;


    /**
     * Primary method to run an autofit, returning a Task for registering with the App's undo manager.
     *
     * @param sheet Application to modify.
     * @return Undoable Task.
     * @throws IllegalStateException if selection is empty.
     */
    public static final UndoableEdit create(ProfilerApplication sheet) {
        final Set selection = sheet.getOverlayLines().getSelectedCompounds();
        Preconditions.checkState(!selection.isEmpty());
        // The selection itself is the size check for dialogs: one compound reports on the status
        // bar, several get a modal dialog.
        return new AutofitTask(sheet, selection, null, selection.size() > 1, false);
    }

    /**
     * This constructor has an arg for selection xor precomputed.
     * The goal is to defer the heavy computation:
     * BUILD(selection) -> REPORT(precomputed) -> COMMIT
     *
     * @param sheet to operate on.
     * @param selection of compounds, xor null.
     * @param precomputed map of compound autofit results, xor null.
     * @param showDialogs if true, report results with a modal dialog, else just use the status bar.
     * @param quiet setting to pass to Task.
     */
    private AutofitTask(ProfilerApplication sheet, Set selection, Map precomputed,
            boolean showDialogs, boolean quiet) {
        // Quiet is false here; only the follow-up tasks built from precomputed results pass a
        // quiet flag derived from isReversed().
        super(false, true, quiet);
        Preconditions.checkNotNull(sheet);
        // Exactly one of selection and precomputed may be set; both null passes these checks, and
        // run() then treats the task as a commit with nothing to apply.
        Preconditions.checkArgument(selection == null || precomputed == null);
        Preconditions.checkArgument(selection == null || selection.size() > 0);
        // An empty map is rejected here, so the isEmpty branch in applyPrecomputed is unreachable
        // through this constructor.
        Preconditions.checkArgument(precomputed == null || precomputed.size() > 0);


        // Set state
        this.sheet = sheet;
        this.selection = selection;
        this.precomputed = precomputed;
        this.showDialogs = showDialogs;


        // Undo and redo menu labels:
        setUndoName(Messages.autofitUndoMenuName$);
        setRedoName(Messages.autofitRedoMenuName$);
    }


    /*
     * Main entrypoint.
     */
    @Override
    public void run() {
        super.run();

        try {
            // Every path through run(), including a demo gate or an exception, ends the change
            // tracking in the finally block with the same markup id.
            ChangeTracker.begin(sheet.getSettings().markup.getId());

            if (this.precomputed == null) {
                assert ! sheet.getOverlayLines().getCompoundSelection().isLoading();
                // The demo check runs on a background task and blocks until done; when it is
                // required, the task becomes a no-op and nothing is fitted.
                boolean needDemo = new BackgroundTask<Boolean>() {
                    @Override protected Boolean compute() {
                        return AutofitGate.requiresDemo(sheet, selection);
                    }
                }.runAndWait();

                if (needDemo) {
                    setNoOp(true);
                } else {
                    computeWithProgress();
                }

            } else {
                // The redo and undo path: commitAll returns the values it replaced, and those
                // become the next task, so undo and redo alternate by swapping maps.
                applyPrecomputed();
            }

        } finally {
            ChangeTracker.end(sheet.getSettings().markup.getId());
        }
    }


    /*
     * Apply the precomputed concentrations and peak picks to the sheet, on the FX thread.
     */
    private void applyPrecomputed() {
        assert this.precomputed != null;

        OverlayLines linesBean = sheet.getOverlayLines();
        SpectralAxis axis = linesBean.getAxis();
        Preconditions.checkNotNull(axis);

        // Writes to the channel map must happen on the FX thread, and invokeAndWait keeps nextTask
        // set before run() returns and getNextTask() is read.
        FxThreads.invokeAndWait(() -> {
            if (precomputed.isEmpty()) {
                setNoOp(true);
                nextTask = null;

            } else {
                ChannelMap channels = linesBean.getChannelMap();
                Map map = AutofitSolver.commitAll(precomputed, channels);
                // The map returned by commitAll holds the previous values, so this next task
                // restores what was just overwritten.
                nextTask = new AutofitTask(sheet, null, map, false, !isReversed());
                linesBean.setModified(true);
            }
        });
    }


    /*
     * Compute the best fit (peak picks, and then concentrations) for the selection, behind a
     * progress dialog when more than one compound is selected, then commit and report the result.
     */
    private void computeWithProgress() {
        assert this.precomputed == null;

        OverlayLines linesBean = sheet.getOverlayLines();
        SpectralAxis axis = linesBean.getAxis();
        Preconditions.checkNotNull(axis);
        Preconditions.checkNotNull(selection);
        Preconditions.checkArgument(selection.size() > 0);
        final boolean singleCpd = selection.size() == 1;

        try {
            // Batch the edits when fitting several compounds:
            if (!singleCpd) {
                // Batching is skipped for a single compound, and endBatch in the finally is skipped
                // likewise, so beginBatch and endBatch stay balanced.
                linesBean.beginBatch(getClass().getName());
            }


            // With one compound no progress window is shown; DelayedWindow.EMPTY still supplies
            // the executor and clock used below.
            DelayedWindow window = singleCpd ? DelayedWindow.EMPTY : DelayedWindow.create(
                    Messages.autofitDelayDialogText$, sheet.getWindow(), DelayedWindow.CloseMode.CANCEL, false);

            final Map map;
            // The window is closed even if the fit throws, so a failure never leaves the progress
            // dialog open.
            try {
                map = AutofitSolver.computeMap(selection, axis, new AutofitOptions(window.getGauge(),
                        window.getCancelToken(), null, linesBean.getCompoundSelection(), computeCorrections(selection),
                        null, linesBean.getChannelMap()));
            } finally {
                window.close();
            }

            // Commit on the FX thread:
            FxThreads.invokeAndWait(() -> {
                // The cancel state is read after the window is closed; a cancelled run commits
                // nothing and leaves nextTask null.
                if (window.getCancelToken().isCancelled()) { // cancelled: discard the results
                    setNoOp(true);
                } else if (map == null || map.isEmpty()) {
                    nextTask = null;
                    setNoOp(true);
                } else {
                    Map map2 = AutofitSolver.commitAll(map, linesBean.getChannelMap());
                    nextTask = new AutofitTask(sheet, null, map2, false, !isReversed());
                    linesBean.setModified(true);
                }
            });

            // Passing null tells reportResult the run was cancelled; an empty map means it
            // completed with no fit.
            reportResult(window.getCancelToken().isCancelled() ? null : map);

        } finally {
            if (!singleCpd) {
                linesBean.endBatch(getClass().getName());
            }
        }
    }

    /**
     * Compute the signal of all lines/compounds NOT included in the current selection.
     *
     *
     * @param selection being updated.
     */
    private double[] computeCorrections(Set selection) {
        // Returns the complete model signal minus that of the selected compounds found in the
        // channel map, with one value per axis point.
        CompoundCache cache = sheet.getOverlayLines().getCompoundSelection();
        ChannelMap channels = sheet.getOverlayLines().getChannelMap();
        SpectralAxis axis = sheet.getOverlayLines().getAxis();
        assert ! cache.isLoading();

        // Selected compounds present in the channel map:
        Set compounds = new HashSet<>();
        for (CompoundKey cpd : (Set<CompoundKey>) selection) {
            if (channels.contains(cpd)) {
                Compound rCpd = cache.getEntry(cpd);
                if (rCpd == null) {
                    // Every selected compound in the channel map must already be loaded in the
                    // cache; a missing one is treated as a broken state, not skipped.
                    throw new IllegalStateException("cache is missing sumline cpd!");
                }
                compounds.add(rCpd);
            }
        }

        // "correction" is whatever is excluded per the selection above:
        ConcentrationSolver solver = sheet.getFitModel().getSolver();
        ConcentrationSolver correction = new ConcentrationSolver(axis, true);
        correction.updateFromDetections(compounds); // compute signal from selection only
        // The totals are cloned because the subtraction below is in place and must not change the
        // solver's own totals.
        double[] signal = solver.getTotals().clone(); // complete signal
        double[] protect = correction.getTotals(); // selected line signal

        // Subtract in place:
        assert signal.length == axis.getPoints().length && protect.length == signal.length;
        for (int i = 0; i < signal.length; i++) {
            // For example, a total of 10.0 with 4.0 from the selection leaves 6.0, the signal of
            // everything outside the selection.
            signal[i] -= protect[i];
        }

        return signal;
    }

    /**
     * Tell the user what happened, with a dialog or on the status bar.
     *
     * @param map result to report, or null if cancelled.
     */
    private void reportResult(Map map) {
        // Only a computing task reports; a commit task has no selection to count against.
        Preconditions.checkArgument(this.precomputed == null);
        if (map == null) {
            sheet.getStatusBar().showMessage(Messages.printf(Messages.autofitCancelledStatusText$));

        } else if (map.isEmpty()) {
            if (showDialogs) {
                MessageDialog.showOk(sheet.getWindow(), Messages.autofitFailedDialogText$,
                        Messages.autofitFailedDialogTitle$, MessageDialog.INFO_ICON, true);

            } else {
                sheet.getStatusBar().showMessage(Messages.printf(Messages.autofitFailedStatusText$));
            }

        } else {
            if (showDialogs) {
                // The success message reads the count of fitted compounds against the count
                // selected; pluralized when more than one fitted.
                String message = Messages.printf(Messages.pluralize(Messages.autofitSuccessDialogText$,   map.size() > 1),
                                        map.size(), selection.size());
                String title   = Messages.pluralize(Messages.autofitSuccessDialogTitle$, map.size() > 1);

                MessageDialog.showOk(sheet.getWindow(), message, title, MessageDialog.INFO_ICON, true);
            } else {
                int count = 0;
                // This branch runs only when dialogs are off, so the selection has exactly one
                // compound and the first key is that compound.
                final CompoundKey key = (CompoundKey) Iterables.getFirst(map.keySet(), null);
                final Object[] writeVec = (Object[]) map.get(key);
                // Slot 0 of the vector is the concentration and the rest are clusters, so the
                // count below is fitted clusters out of all clusters; for example, a vector of
                // length 4 gives 3 lines.
                final int nLines = writeVec.length -1;
                for (int i = 0; i < nLines; i++) {
                    count += (writeVec[i+1] != null) ? 1 : 0;
                }

                sheet.getStatusBar().showMessage(Messages.printf(Messages.pluralize(Messages.autofitSuccessStatusText$, nLines > 1), count,
                        nLines));

                Compound model = sheet.getOverlayLines().getCompoundSelection().getEntry(key);
                // The region-based note is shown only on a forward run, never when the task
                // replays reversed.
                if (model != null && model.getAnalysisMethod() == AnalysisMethod.REGION_BASED && ! isReversed()) {
                    AutofitGate.notifyRegionBased(sheet);
                }
            }
        }
    }

    @Override
    public UndoableEdit getNextTask() {
        return this.nextTask;
    }



    /*
     * Helper Container Types.
     */


    /**
     * This class allows convenient grouping for the several internal Autofit-related API entrypoints.
     */
    public static class AutofitOptions {
        private final Gauge gauge;
        private final CancelToken cancelToken;
        private final CompoundCache cache;
        private final Map overrides;
        private final double[] baseline;
        private final ChannelMap filter;
        private final ChannelMap lineFilter;

        /** Construct an options class with all of the defaults. */
        public AutofitOptions() {
            this(null, null, null, null, null, null, null);
        }

        /**
         * Construct an options instance.
         *
         * @param gauge progress gauge; a default gauge is used when null.
         * @param cancelToken cancellation token; a default token is used when null.
         * @param overrides compounds by key, consulted after the cache; library loads are added to it.
         * @param cache if present, compounds are taken from it first.
         * @param baseline if present, a baseline to subtract from the signal.
         * @param filter if present, the compounds of its non-empty concentrations are subtracted from the signal.
         * @param lineFilter channel map attached to each compound being fitted.
         */
        public AutofitOptions(Gauge gauge, CancelToken cancelToken, Map overrides, CompoundCache cache,
                double[] baseline, ChannelMap filter, ChannelMap lineFilter) {
            super();
            // Null defaults are replaced with no-op objects so callers can use the gauge and token
            // without checks.
            this.gauge = (gauge==null) ? Gauge.NULL_GAUGE    : gauge;
            this.cancelToken = (cancelToken==null) ? CancelToken.NONE  : cancelToken;
            this.overrides = overrides;
            this.cache = cache;
            this.baseline = baseline;
            this.filter = filter;
            this.lineFilter = lineFilter;
        }

        public Gauge getGauge() {
            return this.gauge;
        }
        public CancelToken getCancelToken() {
            return this.cancelToken;
        }
        public Map getOverrides() {
            return this.overrides;
        }
        public CompoundCache getCache() {
            return this.cache;
        }
        public double[] getBaseline() {
            return this.baseline;
        }
        public ChannelMap getFilter() {
            return this.filter;
        }
        public ChannelMap getLineFilter() {
            return this.lineFilter;
        }
    }


/*
     * CONVENIENCE ENTRYPOINTS
     */


    /**
     * Given a selection, run the Autofit Solver for every one.
     *
     * @param selection of compounds.
     * @param axis describing the data.
     * @param options to describe particular run parameters.
     * @param fit channel map to write the results to.
     * @throws NullPointerException if axis, selection or fit is null.
     */
    public static void autofitAll(Set selection, SpectralAxis axis,
                                  AutofitOptions options, ChannelMap fit) {

        // Fails if called on the FX thread, because computeMap is the heavy step and invokeAndWait
        // below would block on the same thread.
        FxThreads.checkFxThread(false);
        Preconditions.checkNotNull(axis);
        Preconditions.checkNotNull(selection);
        Preconditions.checkNotNull(fit);

        // Do all the heavy work first from a background thread:
        Map map = AutofitSolver.computeMap(selection, axis, options);

        // Now write the map on the FX thread:
        FxThreads.invokeAndWait(() -> AutofitSolver.commitAll(map, fit));
    }
}
