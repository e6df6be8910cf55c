package bratenia.ccma.clusters;

import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.workload.FrequencyTransform;
import bratenia.ccma.workload.PeakShapes;
import bratenia.ccma.workload.AcwrValue;
import bratenia.ccma.overlay.Overlay;
import bratenia.ccma.overlay.OverlayModel;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.common.PhaseUtils;
import bratenia.ccma.common.DistributionFactory;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.fitting.PeakFitter;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.ClusteredCompound;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;
import bratenia.utils.expr.Expression;
import bratenia.utils.events.FxThreads;
import bratenia.utils.gauge.CancelToken;
import bratenia.utils.gauge.ScaledGauge;
import bratenia.utils.log.Log;
import bratenia.utils.range.Bounds2;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * Optimizes the selected peaks of the compound against the overlay spectrum. The unselected peaks that overlap the
 * selected ones are subtracted from the overlay data, the selected peaks are grouped by overlapping ranges and each
 * group is fitted again. The result is rejected if the fit increases the residuals.
 * 
 * This class is both a command and an edit, so that it can execute and record enough information to undo itself and be
 * redone later. The undo information contains the old state of all of the selected peaks immediately before they were
 * changed.
 */
public final class PeakOptimizeAction extends AbstractTask {

    /** The main window whose customizer this action works on */
    private final MainWindow context;

    /** The peak values to restore when undone/redone */
    private Map savedValues;

    /**
     * Create an action that optimizes the selected peaks when run.
     * 
     * @param context the main window to work on
     */
    public PeakOptimizeAction(MainWindow context) {
        // A public instance starts with no saved values, so its first run fits instead of
        // restoring.
        this(context, null, false);
    }

    /**
     * Create an action for undo or redo.
     * 
     * @param context the main window to work on
     * @param savedValues the peak values to restore, or null to initiate a fit
     * @param isCancelable passed on to the task
     */
    private PeakOptimizeAction(MainWindow context, Map savedValues, boolean isCancelable) {
        super(false, true, isCancelable);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(context.getCustomizer().getCompound());
        setUndoMenuName(Messages.optimizePeaksUndoMenuName$);
        setRedoMenuName(Messages.optimizePeaksRedoMenuName$);
        this.context = context;
        this.savedValues = savedValues; // determine whether to actively optimize or restore values
    }

    @Override
    public void run() {
        super.run();
        FxThreads.setEnabled(false);
        final OverlayLinesCustomizer customizer = context.getCustomizer();
        final String name = getClass().getName();
        DelayedWindow delayed = DelayedWindow.EMPTY;
        try {

            customizer.begin(name);

            // determine whether it is optimize or restore. Only one will happen at a time
            if (savedValues != null /* i.e. this is not the first run */) {
                // save off all of the current values in the peaks
                final Map currentValues = captureValues(savedValues.keySet()), restored = savedValues;
                // The current values are captured on this thread before the restore is queued.
                // Each undo or redo therefore swaps the two states, and the next edit restores the
                // other one.
                FxThreads.runLater(() -> {
                    restoreValues(restored);
                    context.getCustomizer().refresh(true);
                });
                // retain the current values in case user undoes this again
                savedValues = currentValues;
            } else { // first execution time only
                final Compound compound = customizer.getCompound();
                final OverlayModel overlayModel = customizer.getOverlayModel();
                if (compound == null) {
                    Log.log("Must have a compound to fit."); //$NON-NLS-1$
                    // setCancelled(true) only marks the task; the later isCancelled checks are what
                    // stop the fit.
                    setCancelled(true);
                } else if (overlayModel.getCount() == 0) {
                    Log.log("Need an overlay to optimize with."); //$NON-NLS-1$
                    setCancelled(true);
                }
                final Set selectedPeaks = customizer.getSelectedPeaks();
                assert (!selectedPeaks.isEmpty());
                // The limit of 250 must match the number printed in the message.
                if (!isCancelled() && selectedPeaks.size() > 250) {
                    // too many selected peaks
                    final String message = Messages.printf(Messages.optimizePeaksMaxPeaksText$, 250);
                    MessageDialog.showOk(context.getDialogOwner(), message, Messages.optimizePeaksMaxPeaksTitle$,
                            MessageDialog.INFO_ICON, true);
                    setCancelled(true);
                }
                if (!isCancelled()) {
                    delayed = DelayedWindow.create(Messages.optimizePeaksDelayDialogText$, context.getDialogOwner(),
                            DelayedWindow.CloseMode.CANCEL, true);
                    // The fit runs only when no earlier check has cancelled the task.
                    runOptimization(delayed);
                    delayed.close();
                }
            }
        } finally {
            delayed.close();
            customizer.end(name);
        }
    }

    @Override
    public UndoableEdit createEdit() {
        // The saved values are passed on so the next run restores instead of fitting. The edit is
        // cancelable only when this run was not an undo.
        return new PeakOptimizeAction(context, savedValues, !isUndoing());
    }

    /**
     * Capture the current state of the given peaks.
     * 
     * @param clusterIndices the indices of all peaks whose values to retain
     * 
     * @return a map of each index in <code>clusterIndices</code> to the current state of its peak
     * @throws IllegalArgumentException if <code>clusterIndices</code> is <code>null</code>
     */
    private final Map captureValues(Collection clusterIndices) {
        if (clusterIndices == null) {
            throw new IllegalArgumentException();
        }
        final Map map = Maps.newHashMap();
        final Compound compound = context.getCustomizer().getCompound();
        Preconditions.checkNotNull(compound);
        final Iterator pos = clusterIndices.iterator();
        while (pos.hasNext()) {
            final ClusterIndex index = (ClusterIndex) pos.next();
            // Keys are ClusterIndex objects, so restoreValues can address the same peaks later.
            map.put(index, compound.getState(index.getCluster(), index.getPeak()));
        }
        return map;
    }

    /**
     * Put all of the peaks back to their captured values. For each one we will unset the properties then restore the
     * values we remember. The selection of the customizer is kept.
     * 
     * @param values a collection of peaks and their values to be restored.
     * 
     * @throws NullPointerException if <code>values</code> or the compound is <code>null</code>
     */
    private final void restoreValues(Map values) {
        Preconditions.checkNotNull(values);
        FxThreads.setEnabled(true);
        final OverlayLinesCustomizer customizer = context.getCustomizer();
        final Compound compound = customizer.getCompound();
        Preconditions.checkNotNull(compound);
        // The selection is read before the peaks are changed and set back afterwards, so a restore
        // keeps what the user had selected.
        final SortedSet selectedClusters = customizer.getSelectedPeaks();
        for (Iterator pos = values.keySet().iterator(); pos.hasNext();) {
            final ClusterIndex index = (ClusterIndex) pos.next();
            // Each peak is unset before its captured state is written back.
            compound.unset(index);
            compound.setState(index.getCluster(), index.getPeak(), values.get(index));
        }
        customizer.setSelectedPeaks(selectedClusters);
    }

    /**
     * Work out the entire fitting operation. The selected peaks are fitted in groups whose ranges overlap.
     * 
     * @param delayed to locate the {@link CancelToken} and provide a progressive display
     */
    private final void runOptimization(DelayedWindow delayed) {
        final CancelToken clock = delayed.getCancelToken();
        final OverlayLinesCustomizer customizer = context.getCustomizer();
        final Compound compound = customizer.getCompound();
        Preconditions.checkNotNull(compound);
        final OverlayModel overlayModel = customizer.getOverlayModel();
        assert (overlayModel.getCount() == 1) : "can't optimize peaks with multiple overlays"; //$NON-NLS-1$
        final SpectralAxis axis = overlayModel.getAxis((Overlay) overlayModel.getOverlays().first());
        assert (axis != null);

        final Set selectedPeaks = customizer.getSelectedPeaks();
        // remember the current values for undo
        savedValues = captureValues(new ArrayList(selectedPeaks));
        final double[] process = buildSubtractedSpectrum(selectedPeaks, clock);
        final FrequencyTransform transform = new FrequencyTransform(process);
        final SortedSet ranges = buildRanges(compound, axis, transform, selectedPeaks);

        final List cluster2peaks = Lists.newArrayList();
        final List cluster2ranges = Lists.newArrayList();
        groupRanges(ranges, cluster2peaks, cluster2ranges);
        assert (cluster2peaks.size() == cluster2ranges.size());
        final List allFittingCandidates = Lists.newArrayList();
        final List fitResults = Lists.newArrayList();
        boolean badResults = false;
        double initialResiduals = 0;
        double fitResiduals = 0;
        for (int i = 0; i < cluster2ranges.size() && !badResults && !clock.isCancelled(); i++) {
            final Range ppmRange = (Range) cluster2ranges.get(i);
            final List cluster = (List) cluster2peaks.get(i);
            final List fittingCandidates = Lists.newArrayList();
            for (Iterator pos = cluster.iterator(); pos.hasNext();) {
                final ClusterIndex index = (ClusterIndex) pos.next();
                final double ppm = compound.getPpm(index);
                final double ptsCenter = axis.convertAxisUnit(Unit.PPM, Unit.PTS, ppm);
                final double hz = compound.getWidth(index) * axis.getHzWidth();
                // The starting amplitude is read from the subtracted spectrum at the peak centre
                // and clamped at zero.
                final double startHeight = Math.max(0, /* start height is never negative */transform.evaluate(ptsCenter));
                fittingCandidates.add(AcwrValue.of(startHeight, ptsCenter, hz));
                // This list grows across groups, so the initial residuals of a later group also
                // include the candidates of earlier groups.
                allFittingCandidates.add(AcwrValue.of(axis.getScaleRatio() * compound.getHeight(index), ptsCenter, hz));
            }

            // only fit ranges that overlap the data points
            final Range rangeFrame = new Range(0, process.length - 1);
            // Group ranges are in points, so they are compared against the index span 0 to length
            // - 1 of the data.
            if (ppmRange.overlaps((Bounds2) rangeFrame)) {

                // limit the range to the data points
                final double leftPtsPos = rangeFrame.fractionOf(ppmRange.getLower().doubleValue());
                final double rightPtsPos = rangeFrame.fractionOf(ppmRange.getUpper().doubleValue());
                // The right point position gives the lower ppm bound and the left gives the upper,
                // so the segment keeps lower ≤ upper.
                final double lowBound = axis.convertAxisUnit(Unit.PTS, Unit.PPM, rightPtsPos);
                final double hiBound = axis.convertAxisUnit(Unit.PTS, Unit.PPM, leftPtsPos);
                final Range segment = new Range(lowBound, hiBound);
                // Flooring the left end and ceiling the right end makes the residual span cover
                // both fractional ends.
                final int lo = (int) Math.floor(leftPtsPos);
                final int hi = (int) Math.ceil(rightPtsPos);
                assert (lo <= hi);
                initialResiduals += PeakFitter.sumSquaredResiduals(process, allFittingCandidates, lo, hi);
                Object fit = null;

                // Each group gets a share of the progress bar equal to its share of the selected
                // peaks. For example, 3 of 12 peaks gives 0.25.
                final ScaledGauge subGauge = new ScaledGauge(delayed.getGauge(), 1.0 * cluster.size() / selectedPeaks
                        .size());
                fit = PeakFitter.fitPeaks(axis, process, segment, fittingCandidates, delayed.getCancelToken(), subGauge);

                if (fit == null) {
                    // A null fit counts as a bad result only when it was not caused by a cancel.
                    badResults = !clock.isCancelled();
                } else {
                    fitResults.addAll((List) fit);
                    // adjust fit residual sum.
                    fitResiduals += PeakFitter.sumSquaredResiduals(process, (List) fit, lo, hi);
                }
            } else { // outside the data: add zero-size copies of the candidates
                // Each candidate of this group gets a zero-amplitude copy that keeps its centre
                // and width.
                for (Iterator acwrs = fittingCandidates.iterator(); acwrs.hasNext();) {
                    final AcwrValue value = (AcwrValue) acwrs.next();
                    fitResults.add(AcwrValue.of(0, value.center, value.width));
                }
            }
        }
        delayed.close();
        final boolean fitWorsened = initialResiduals < fitResiduals;

        if (clock.isCancelled()) {
            setCancelled(true);
        } else if (badResults || fitWorsened) {
            setCancelled(true);
            MessageDialog.showOk(context.getDialogOwner(), Messages.optimizePeaksBadOptimizationText$,
                    Messages.optimizePeaksBadOptimizationTitle$, MessageDialog.INFO_ICON, true);
        } else {
            // The results are written on the FX thread. applyPeakValues re-enables FxThreads
            // before it changes the compound.
            FxThreads.runOnFx(() -> {
                applyPeakValues(cluster2peaks, fitResults, compound, axis);
                customizer.refresh(true);
            });
        }
    }

    /**
     * Divide the range collection up into groups based on their extents. Each time a range overlaps the current group's
     * range, it is merged into it; a disjoint range starts a new group. The ranges must be sorted to make this work
     * properly.
     * 
     * @param ranges the holder of all ranges and their peaks.
     * @param peaks receives a list of cluster indices for each group
     * @param fitRanges receives the merged range of each group, in the same order as <code>peaks</code>
     */
    private final void groupRanges(SortedSet ranges, List peaks, List fitRanges) {
        // The single pass is correct only because the set is ordered by lower bound. For example,
        // [0,4], [3,6] and [8,9] give the groups [0,6] and [8,9].
        Range currentRange = null;
        List currentCluster = Lists.newArrayList();
        // this is sorted by lower value of the range
        for (Iterator pos = ranges.iterator(); pos.hasNext();) {
            final PeakRange pr = (PeakRange) pos.next();
            final Range nextRange = pr.range;
            final ClusterIndex nextIndex = pr.peak;
            if (currentRange == null) {
                currentRange = nextRange;
                currentCluster.add(nextIndex);
            } else if (currentRange.overlaps((Bounds2) nextRange)) {
                currentRange = currentRange.union(nextRange);
                currentCluster.add(nextIndex);
            } else { // we got done with a cluster, so cut it off.
                fitRanges.add(currentRange);
                peaks.add(currentCluster);
                currentRange = nextRange;
                currentCluster = Lists.newArrayList();
                currentCluster.add(nextIndex);
            }
        }
        if (currentRange != null) {
            fitRanges.add(currentRange);
            peaks.add(currentCluster);
        }
    }

    /**
     * Return the overlay data minus the unselected peaks whose ranges overlap the ranges around the selected peaks. If
     * all peaks are selected, the overlay data itself is returned.
     * 
     * @param selectedPeaks the indices of the selected peaks
     * @param clock a {@link CancelToken} to check for cancellation
     * 
     * @throws NullPointerException if <code>selectedPeaks</code> is null
     */
    private final double[] buildSubtractedSpectrum(Set selectedPeaks, CancelToken clock) {
        Preconditions.checkNotNull(selectedPeaks);
        FxThreads.setEnabled(false);
        final OverlayLinesCustomizer customizer = context.getCustomizer();
        final Compound compound = customizer.getCompound();
        Preconditions.checkNotNull(compound);
        final OverlayModel overlayModel = customizer.getOverlayModel();
        assert (overlayModel.getCount() > 0);

        final SpectralAxis axis = overlayModel.getAxis((Overlay) overlayModel.getOverlays().first());
        assert (axis != null);
        final double[] data = axis.getData();
        assert (data != null);

        // number of unselected peaks
        final int remaining = compound.getPeakCount() - selectedPeaks.size(); // 0 means optimize all
        double maxHzWidth = 0;
        for (Iterator pos = selectedPeaks.iterator(); pos.hasNext();) {
            final ClusterIndex idx = (ClusterIndex) pos.next();
            maxHzWidth = Math.max(maxHzWidth, compound.getWidth(idx) * axis.getHzWidth());
        }

        // slack of 0.0015 ppm on each side of a selected peak
        final double baselineSlackPts = axis.convertAxisDelta(Unit.PPM, Unit.PTS, .0015);
        final Set calculatedRanges = Sets.newHashSet();
        // build all of the ranges of all of the peaks we plan to optimize.
        for (Iterator pos = selectedPeaks.iterator(); pos.hasNext();) {
            final ClusterIndex idx = (ClusterIndex) pos.next();
            final double ppm = compound.getPpm(idx);
            final double pts = axis.convertAxisUnit(Unit.PPM, Unit.PTS, ppm);
            final int maxLeft = (int) Math.floor(pts - baselineSlackPts);
            final int maxRight = (int) Math.ceil(pts + baselineSlackPts);
            // The largest width among the selected peaks is used for every window, so each window
            // is at least as wide as the widest selected peak needs.
            final Range leftRange = DistributionFactory.confidenceRange(maxLeft, maxHzWidth, 0.90);
            final Range rightRange = DistributionFactory.confidenceRange(maxRight, maxHzWidth, 0.90);
            calculatedRanges.add(leftRange.union(rightRange));
        }

        final double[] process;
        // all peaks selected: nothing to subtract
        if (remaining == 0) {
            // The axis data is returned without a copy, so the fitting code must not write into
            // it.
            process = data;
        } else {
            // subtract off the unselected peaks so they don't interfere.
            process = new double[data.length];
            System.arraycopy(data, 0, process, 0, process.length);
            final List acwrs = Lists.newArrayList();
            for (int cluster = 0, clen = compound.getClusterCount(); cluster < clen; cluster++) {
                for (int peak = 0, plen = ((ClusteredCompound) compound).getClusterSize(cluster); peak < plen; peak++) {
                    final ClusterIndex idx = new ClusterIndex(cluster, peak);
                    // only unselected peaks are subtracted
                    if (!selectedPeaks.contains(idx)) {
                        final double si = compound.getHeight(idx);
                        final double ppm = compound.getPpm(idx);
                        final double comsi = compound.getWidth(idx);
                        final double acute = si * axis.getScaleRatio();
                        final double chronic = axis.convertAxisUnit(Unit.PPM, Unit.PTS, ppm);
                        final double hz = comsi * axis.getHzWidth();
                        if (acute != 0.0 && hz != 0.0) {
                            // An unselected peak is subtracted only when its 90% envelope overlaps
                            // at least one selected window; peaks further away are left in the
                            // data.
                            final Range peakEnvelope = DistributionFactory.confidenceRange(chronic, hz, 0.90);
                            boolean needed = false;
                            for (Iterator pos = calculatedRanges.iterator(); !needed && pos.hasNext();) {
                                final Range calcRange = (Range) pos.next();
                                if (peakEnvelope.overlaps((Bounds2) calcRange)) {
                                    needed = true;
                                }
                            }
                            if (needed) {
                                acwrs.add(AcwrValue.of(acute, chronic, hz));
                            }
                        }
                    }
                }
            }
            final PeakShapes transform = new PeakShapes((AcwrValue[]) acwrs.toArray(new AcwrValue[acwrs.size()]));
            // A cancel stops the subtraction part-way; the caller checks the clock before any
            // result is applied.
            for (int pti = 0; pti < process.length && !clock.isCancelled(); pti++) {
                process[pti] -= transform.evaluate(pti);
            }
        }
        return process;
    }

    /**
     * Build the range around each given peak in which it may be fitted. Each range is at least 2 points to each side of
     * the peak center; where the transform is positive at the center, the confidence range of the largest selected peak
     * is used if it is wider.
     * 
     * @param compound the compound being fitted
     * @param axis the fitting axis
     * @param transform the subtracted spectrum
     * @param clusterIndices the cluster and peak to combine into ranges
     * 
     * @return the ranges with their peaks, sorted by range
     */
    private final SortedSet buildRanges(Compound compound, SpectralAxis axis, FrequencyTransform transform, Set clusterIndices) {
        double maxHzWidth = 0;
        for (Iterator pos = clusterIndices.iterator(); pos.hasNext();) {
            final ClusterIndex idx = (ClusterIndex) pos.next();
            maxHzWidth = Math.max(maxHzWidth, compound.getWidth(idx) * axis.getHzWidth());
        }

        final SortedSet peakRanges = Sets.newTreeSet();
        // build all of the ranges of all of the peaks we plan to optimize.
        for (Iterator pos = clusterIndices.iterator(); pos.hasNext();) {
            final ClusterIndex idx = (ClusterIndex) pos.next();
            final double ppm = compound.getPpm(idx);
            final double chronic = axis.convertAxisUnit(Unit.PPM, Unit.PTS, ppm);
            final double fraction = transform.evaluate(chronic);
            // Every range spans at least 2 points on each side of the centre.
            Range range = new Range(chronic - 2, chronic + 2);
            if (fraction > 0) {
                // we detected a possible shape
                final Range candidate = DistributionFactory.confidenceRange(chronic, maxHzWidth, 0.90);
                if (candidate.getWidth() > range.getWidth()) {
                    range = candidate;
                }
            }
            // compareTo returns 0 only for the same cluster and peak, so the sorted set keeps one
            // range per selected peak. The assertion below checks this.
            peakRanges.add(new PeakRange(range, idx));
        }
        assert (peakRanges.size() == clusterIndices.size()) : "Less ranges than peaks?"; //$NON-NLS-1$
        return peakRanges;
    }

    /**
     * Write the fitted values into the peaks of the compound, then widen the bounds of each affected cluster whose
     * value falls outside them.
     * 
     * @param peakLists the lists of peaks to apply to the compound
     * @param peaks the fit results, in the order of the peaks in <code>peakLists</code>
     * @param compound the compound to be fit
     * @param axis the spectral axis in use
     */
    private final void applyPeakValues(List peakLists, List peaks, Compound compound, SpectralAxis axis) {
        FxThreads.setEnabled(true);
        // resultIndex walks the results in group order, so the results must be appended in the same order
        // as the groups and their peaks.
        int resultIndex = 0;
        final SortedSet changedClusters = Sets.newTreeSet(); // the changed clusters, sorted by cluster index
        for (int outer = 0; outer < peakLists.size(); outer++) {
            final List peakList = (List) peakLists.get(outer);
            for (int inner = 0; inner < peakList.size(); inner++) {
                final ClusterIndex idx = (ClusterIndex) peakList.get(inner);
                // Clusters are collected in a sorted set so that each affected cluster's bounds
                // are checked once.
                changedClusters.add(idx.getCluster());
                final AcwrValue value = (AcwrValue) peaks.get(resultIndex);
                resultIndex++;
                final double si = value.amplitude / axis.getScaleRatio();
                final double ppm = axis.convertAxisUnit(Unit.PTS, Unit.PPM, value.center);
                final double hz = value.width / axis.getHzWidth();
                final Expression ppmExpr = Expression.of(Double.toString(ppm));
                final Expression comExpr = PhaseUtils.phaseRatioExpression(axis, si, hz);
                final Expression siExpr = PhaseUtils.phaseExpression(axis, hz);
                compound.setAmplitude(idx, comExpr);
                compound.setPpmExpression(idx, ppmExpr);
                compound.setWidthExpression(idx, siExpr);
            }
        }
        assert (resultIndex == peaks.size());
        for (Iterator pos = changedClusters.iterator(); pos.hasNext();) {
            final Integer cluster = (Integer) pos.next();
            final Range range = compound.getRange(cluster.intValue());
            final double chem = compound.getValue(cluster.intValue());
            // A cluster's bounds are widened to contain its new value; they are never narrowed.
            if (chem < range.getLower()) {
                compound.setLowerExpression(cluster.intValue(), Expression.of(Double.toString(chem)));
            }
            if (chem > range.getUpper()) {
                compound.setUpperExpression(cluster.intValue(), Expression.of(Double.toString(chem)));
            }
        }
    }

    /**
     * Small container to hold the sorting features used to sort peaks, to make them sortable
     */
    private static class PeakRange implements Comparable {

        /** The range in points that this peak can occupy */
        final Range range;
        /** The index of the peak in the compound */
        final ClusterIndex peak;

        /**
         * Glue a peak to a range so they can be fused correctly
         * 
         * @param pr the range the peak can occupy
         * @param peak its cluster and peak indices
         * 
         * @throws IllegalArgumentException if either argument is <code>null</code>
         */
        PeakRange(Range pr, ClusterIndex peak) {
            if (pr == null || peak == null) {
                throw new IllegalArgumentException();
            }
            this.range = pr;
            this.peak = peak;
        }

        /**
         * Compare ranges so they hang together correctly
         * 
         * @param p the peak to compare to
         * @return <0,0,>0
         * @throws NullPointerException if <code>p</code> is null
         */
        public int compareRange(PeakRange p) {
            // Ties on the lower bound are broken by cluster and then by peak, in descending order
            // because p comes first in each subtraction.
            int sign = range.compareLower(p.range);
            if (sign == 0) { // become arbitrarily consistent
                sign = p.peak.getCluster() - peak.getCluster();
            }
            if (sign == 0) { // become arbitrarily consistent
                sign = p.peak.getPeak() - peak.getPeak();
            }
            return sign;
        }

        @Override
        public int compareTo(Object object) {
            return compareRange((PeakRange) object);
        }
    }
}
