package bratenia.ccma.clusters;

import bratenia.ccma.workload.AcwrValue;
import bratenia.ccma.workload.PeakShapes;
import bratenia.ccma.overlay.Overlay;
import bratenia.ccma.overlay.OverlayModel;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.core.units.YScale;
import bratenia.ccma.common.PhaseUtils;
import bratenia.ccma.common.DistributionFactory;
import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.ClusteredCompound;
import bratenia.ccma.fitting.PeakFitter;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.customizer.commands.peak.select.ClusterApplier;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;
import bratenia.utils.expr.Expression;
import bratenia.utils.events.FxThreads;
import bratenia.utils.range.Bounds2;
import bratenia.utils.range.Range;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

/**
 * Generates a new cluster of peaks in the selected range of the overlay spectrum. The existing peaks of the compound
 * that overlap the selected range are subtracted from the overlay data first, then new peaks are fitted to what is
 * left and added to the compound as a new cluster.
 * 
 * This class is both a command and an edit, so that it can execute and record enough information to undo itself and be
 * redone later. Undoing removes the last cluster of the compound and keeps its state so that a redo can put it back.
 */
public final class ClusterGenerateAction extends AbstractTask {

    /** The main window whose customizer this action works on */
    private final MainWindow context;

    /** The cluster state removed by an undo and put back by a redo; null when the clusters are to be generated. */
    private Object savedState;

    /**
     * Create an action that generates clusters when run.
     * 
     * @param context the main window to work on
     */
    public ClusterGenerateAction(MainWindow context) {
        // A public instance starts with no saved state, so its first run generates clusters rather
        // than replaying a redo.
        this(context, false, null);
    }

    /**
     * Create an action for undo or redo.
     * 
     * @param context the main window to work on
     * @param isCancelable passed on to the task
     * @param savedState the cluster state to put back on redo, or null to generate
     */
    private ClusterGenerateAction(MainWindow context, boolean isCancelable, Object savedState) {
        super(false, true, isCancelable);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(context.getCustomizer().getCompound());
        setUndoMenuName(Messages.generateClusterUndoMenuName$);
        setRedoMenuName(Messages.generateClusterRedoMenuName$);
        this.context = context;
        this.savedState = savedState;
    }

    @Override
    public void run() {
        super.run();
        // The body runs with FxThreads disabled; every change to the compound is queued with
        // runLater so it happens on the FX thread.
        FxThreads.setEnabled(false);
        final OverlayLinesCustomizer customizer = context.getCustomizer();
        final String name = getClass().getName();
        DelayedWindow delayed = DelayedWindow.EMPTY;
        try {

            // The begin/end pair shares the class name as its key, and end sits in the finally
            // block so it runs even when an exception escapes.
            customizer.begin(name);
            // determine whether it is generate/redo or undo. Only one will happen at a time
            final Compound compound = customizer.getCompound();
            if (!isUndoing() /* generating */) {
                if (savedState == null /* never been generated */) {
                    // an overlay is needed to generate from
                    if (customizer.getOverlayModel().getCount() == 0) {
                        Log.log("Need an overlay to optimize with."); //$NON-NLS-1$
                        // setCancelled(true) only marks the task; the isCancelled check below is what
                        // skips generation when there is no overlay.
                        setCancelled(true);
                    }
                    if (!isCancelled()) {
                        delayed = DelayedWindow.create(Messages.generateClusterDelayDialogText$, context.getDialogOwner(),
                                DelayedWindow.CloseMode.CANCEL, true);
                        generateClusters(delayed);
                        // This close happens on the normal path; the finally block closes again so
                        // the window is also closed when generateClusters throws.
                        delayed.close();
                    }
                }
                // having generated it already, it is a simple matter to redo the edit
                else {
                    // Undo always removes the last cluster, so inserting at the current count puts
                    // the saved cluster back in the same position.
                    FxThreads.runLater(() -> {
                        assert (savedState != null);
                        compound.insertClusterState(compound.getClusterCount(), savedState);
                        customizer.refresh(true);
                    });
                }
            }
            // was generated, so undo is really just a matter of pulling out the last cluster of the compound.
            else {
                // The state is read on this thread before the removal is queued, so it holds the
                // cluster that is about to be removed. This requires at least one cluster.
                savedState = compound.copyClusterState(compound.getClusterCount() - 1);
                FxThreads.runLater(() -> {
                    customizer.setSelectedClusters(null);
                    customizer.setSelectedPeaks(null);
                    compound.setClusterCount(compound.getClusterCount() - 1);
                    customizer.refresh(true);
                });
            }
        } finally {
            delayed.close();
            customizer.end(name);
        }
    }

    @Override
    public UndoableEdit createEdit() {
        if (isUndoing()) {
            // An undo hands its saved state to the edit so the next run redoes; otherwise the edit
            // starts from null and regenerates.
            return new ClusterGenerateAction(context, false, savedState);
        }
        return new ClusterGenerateAction(context, true, null);
    }

    /**
     * Subtract the existing peaks that overlap the selected range from the overlay data, fit new peaks in the selected
     * ppm range and add them to the compound as a new cluster. A message is shown and the action is cancelled if the
     * range is too wide, if too many peaks are found or if no usable peaks are found.
     * 
     * @param delayed the progress window of this run
     * 
     * @throws NullPointerException if the compound is null
     */
    private final void generateClusters(DelayedWindow delayed) {
        final OverlayLinesCustomizer customizer = context.getCustomizer();
        final Compound compound = customizer.getCompound();

        Preconditions.checkNotNull(compound);
        final OverlayModel overlayModel = customizer.getOverlayModel();
        assert (overlayModel.getCount() == 1) : "can't generate clusters with multiple overlays"; //$NON-NLS-1$

        final SpectralAxis axis = overlayModel.getAxis((Overlay) overlayModel.getOverlays().first());
        assert (axis != null);
        final Range systemWindow = customizer.getRange(Unit.PPM);
        // the selected range in points
        final Range segmentRange = customizer.getRange(Unit.PTS);
        assert (systemWindow != null);

        // The axis data is copied so the subtraction below leaves the overlay itself unchanged.
        final double[] processData = new double[axis.getSize()];
        System.arraycopy(axis.getData(), 0, processData, 0, processData.length);
        // get the combination of all of the already-calculated peaks for subtraction
        final PeakShapes acwrValues;
        // build the collection of peaks that overlap the pts range
        if (compound.getPeakCount() > 0) {
            List list = Lists.newArrayList();
            for (int cluster = 0, clen = compound.getClusterCount(); cluster < clen; cluster++) {
                for (int peak = 0, plen = ((ClusteredCompound) compound).getClusterSize(cluster); peak < plen; peak++) {
                    // ignore peaks wholly outside the segment range.
                    final double ppm = compound.getPpm(cluster, peak);
                    // Amplitude and centre are converted into points, the unit evaluate() is
                    // called in below.
                    final double acute = axis.convertSizeUnit(YScale.SI, YScale.PTS, compound.getSi(cluster, peak));
                    final double chronic = axis.convertAxisUnit(Unit.PPM, Unit.PTS, ppm);
                    final double hzWidth = compound.getWidth(cluster, peak) * axis.getHzWidth();
                    // skip zero-sized peaks
                    if (acute != 0.0 || hzWidth != 0.0) {
                        // This is the 90% confidence range around the centre in points; only peaks
                        // whose range touches the selected point range are subtracted.
                        final Range peakSurface = DistributionFactory.confidenceRange(chronic, hzWidth, 0.90);
                        if (peakSurface.overlaps((Bounds2) segmentRange)) {
                            list.add(AcwrValue.of(acute, chronic, hzWidth));
                        }
                    }
                }
            }
            acwrValues = new PeakShapes((AcwrValue[]) list.toArray(new AcwrValue[list.size()]));
        } else { // the compound has no peaks
            acwrValues = null;
        }

        if (acwrValues != null) {
            // subtract the existing peaks from the data
            for (int pti = 0; pti < processData.length; pti++) {
                // The shapes are evaluated at each integer point index, the same unit as the peak
                // centres.
                processData[pti] -= acwrValues.evaluate(pti);
            }
        }

        // the selected range may be at most 32768 points wide
        if (axis.convertAxisDelta(Unit.PPM, Unit.PTS, systemWindow.getWidth()) > 32768.0) {
            delayed.close();
            MessageDialog.showOk(context.getDialogOwner(), Messages.generateClusterTooWideText$,
                    Messages.generateClusterTooWideTitle$, MessageDialog.WARNING_ICON, true);
            // setCancelled(true) only marks the task; the isCancelled check below skips the fit.
            setCancelled(true);
        }
        List peaks = Lists.newArrayList();
        if (!isCancelled()) {
            try {
                // fit new peaks over the selected ppm range
                peaks = PeakFitter.fitPeaksInRange(axis, processData, systemWindow, delayed.getCancelToken(), delayed.getGauge());
                if (peaks == null) {
                    peaks = Lists.newArrayList();
                }
                // A cancel from the progress window cancels the task, so nothing is added to the
                // compound.
                setCancelled(delayed.getCancelToken().isCancelled());
            } catch (RuntimeException rte) {
                Log.logWithCause("Generate cluster failed!", rte); //$NON-NLS-1$
                // On failure the peak list is left empty, which leads to the no-peaks message
                // below.
                peaks = Lists.newArrayList();
            }
        }
        // The limit of 250 must match the number printed in the message.
        if (!isCancelled() && peaks.size() > 0 && peaks.size() > 250) {
            // too many peaks
            peaks = Lists.newArrayList();
            delayed.close();
            MessageDialog.showOk(context.getDialogOwner(),
                    Messages.printf(Messages.generateClusterMaxPeaksText$, 250),
                    Messages.generateClusterMaxPeaksTitle$, MessageDialog.WARNING_ICON, true);
            setCancelled(true);
        }

        if (!isCancelled()) {
            final List values = toPeakArrays(axis, peaks);
            if (values != null && values.size() > 0) {
                // add the peaks as a new cluster on the fx thread
                FxThreads.runLater(() -> {
                    // The new cluster's index is the current count, so it is appended after every
                    // existing cluster. Undo relies on this when it removes the last one.
                    int clusterIndex = compound.getClusterCount();
                    compound.clear();
                    for (Iterator peakIterator = values.iterator(); peakIterator.hasNext();) {
                        final double[] params = (double[]) peakIterator.next();
                        final double ratio = params[0];
                        final double ppm = params[1];
                        final double width = params[2];
                        // The ppm is stored as a literal expression built from its decimal text.
                        final Expression ppmExpr = Expression.of(Double.toString(ppm));
                        final Expression ratioExpr = PhaseUtils.phaseRatioExpression(axis, ratio, width);
                        final Expression widthExpr = PhaseUtils.phaseExpression(axis, width);
                        compound.addPeak(clusterIndex, ratioExpr, ppmExpr, widthExpr);
                    }

                    // now formally create the cluster.
                    new ClusterApplier(context, clusterIndex).run();
                    customizer.refresh(true);
                });
            }
            // no usable peaks
            else {
                // The task is marked cancelled before the dialog is shown, so no edit is recorded
                // for an empty generation.
                setCancelled(true);
                delayed.close();
                MessageDialog.showOk(context.getDialogOwner(), Messages.generateClusterNoPeaksText$,
                        Messages.generateClusterNoPeaksTitle$, MessageDialog.INFO_ICON, true);
            }
        }
    }

    /**
     * Convert the fitted peaks into arrays of {si, ppm, width}.
     * 
     * @param axis the generating spectral axis
     * @param peaks all of the PTS peaks to convert
     * @return the converted peaks, or null if there are none or one of them is out of the valid range
     */
    private List toPeakArrays(SpectralAxis axis, List peaks) {
        // The result stays null when there are no peaks; the caller treats null and empty alike as
        // no usable peaks.
        List arrays = null;
        if (peaks != null && peaks.size() != 0) {
            arrays = Lists.newLinkedList();
            for (Iterator pos = peaks.iterator(); pos.hasNext();) {
                AcwrValue value = (AcwrValue) pos.next();
                final double si = axis.convertSizeUnit(YScale.PTS, YScale.SI, value.amplitude);
                final double ppm = axis.convertAxisUnit(Unit.PTS, Unit.PPM, value.center);
                // The width in points is divided by the axis Hz width, the inverse of the
                // conversion used when subtracting.
                final double hz = value.width / axis.getHzWidth();
                // if this looks like a bad result, generate a warning.
                if (AppDefaults.ppmPrecision.isValid(ppm) && AppDefaults.siPrecision.isValid(si)
                        && AppDefaults.swPrecision.isValid(hz)) {
                    arrays.add(new double[] { si, ppm, hz });
                } else {
                    Log.log("Generated illegally sized peak: " + ppm + " ppm, " + si + " si, " + hz + " sw"); //$NON-NLS-1$
                    // One peak outside the precision limits discards the whole result, not only
                    // that peak.
                    return null;
                }
            }
        }
        return arrays;
    }
}
