/*
 * Adds one peak to a cluster of the overlay's compound, or to a newly created cluster, as an
 * undoable task, and takes that peak away again when run in the undo direction. The public
 * constructor rounds height, width and frequency to the application precisions and turns them into
 * expressions against the overlay's spectral axis. In the forward direction, run() records the
 * cluster's height and width, adds the peak, notes its index and selects it. In the undo
 * direction, it deselects and removes that peak and writes back the recorded values. copy() builds
 * the opposite edit from the fields the last run filled in, so it relies on run() having completed
 * first.
 */
package bratenia.ccma.b.commands;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.common.PhaseUtils;
import bratenia.ccma.compound.ClusteredCompound;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.events.FxThreads;
import bratenia.utils.expr.Expression;
import bratenia.utils.log.Log;
import bratenia.utils.math.ArrayStats;
import bratenia.utils.range.Range;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public final class AddPeakCommand extends AbstractTask
{
    private final MainWindow document;

    /**
     * Target cluster index, or -1 to put the peak in a newly created cluster.
     */
    private final int clusterIndex;
    private final Expression height;
    private final Expression width;
    private final Expression frequency;

    /**
     * Cluster and peak index of the added peak; a forward run sets it and an undo run reads it to
     * find the peak to remove.
     */
    private ClusterIndex peakId;

    /**
     * Cluster height and width read by the latest run before it changed anything; copy() hands
     * them on as the next edit's restore values.
     */
    private Expression savedHeight;
    private Expression savedWidth;
    /**
     * Values an undo run writes back into an existing cluster; null leaves that value as it is.
     */
    private Expression restoreHeight;
    private Expression restoreWidth;

    /**
     * Frequency defaults to 1.0, no peak index is known yet and the redo flag is false.
     */
    public AddPeakCommand(final MainWindow document, final int clusterIndex, final double heightValue, final double widthValue)
    {
        this(document, clusterIndex, heightValue, widthValue, 1.0, null, false);
    }

    private AddPeakCommand(final MainWindow document, final int clusterIndex, final double heightValue, final double widthValue,
            final double frequencyValue, final ClusterIndex peakId, final boolean redo)
    {
        super(true, true, redo);

        Preconditions.checkNotNull(document);

        // round to the configured precisions
        final Double height = AppDefaults.heightPrecision.round(heightValue);
        final Double width = AppDefaults.widthPrecision.round(widthValue);
        final Double frequency = AppDefaults.frequencyPrecision.round(frequencyValue);

        setUndoName(Messages.addPeakUndoMenuName);
        setRedoName(Messages.addPeakRedoMenuName);

        // The frequency expression is built from the rounded frequency alone, and the width
        // expression from both the rounded width and the rounded frequency.
        final SpectralAxis spectralAxis = document.getOverlayCustomizer().getSpectralAxis();
        assert spectralAxis != null;

        // Height becomes a constant expression parsed from the rounded value's text.
        this.height = Expression.parse(height.toString());
        this.frequency = PhaseUtils.phaseExpression(spectralAxis, frequency);
        this.width = PhaseUtils.phaseRatioExpression(spectralAxis, width, frequency);

        this.document = document;
        this.clusterIndex = clusterIndex;
        this.peakId = peakId;
    }

    /**
     * Used only by copy(), which passes ready-built expressions and restore values, so no rounding
     * or axis conversion happens again.
     */
    private AddPeakCommand(final MainWindow document, final int clusterIndex, final Expression height, final Expression width,
            final Expression frequency, final Expression restoreHeight, final Expression restoreWidth, final ClusterIndex peakId,
            final boolean redo)
    {
        super(true, true, redo);

        Preconditions.checkNotNull(document);

        setUndoName(Messages.addPeakUndoMenuName);
        setRedoName(Messages.addPeakRedoMenuName);

        this.document = document;
        this.clusterIndex = clusterIndex;
        this.height = height;
        this.width = width;
        this.frequency = frequency;
        this.peakId = peakId;

        this.restoreHeight = restoreHeight;
        this.restoreWidth = restoreWidth;
    }

    @Override
    public UndoableEdit copy()
    {
        // The saved height and width become the new edit's restore values, and the same peak index
        // lets it find the peak; its redo flag is the opposite of this edit's undo state.
        return new AddPeakCommand(this.document, this.clusterIndex, this.height, this.width, this.frequency, this.savedHeight,
                this.savedWidth, this.peakId, !isUndoing());
    }

    @Override
    public void run()
    {
        super.run();
        FxThreads.setBusy(true);

        final OverlayLinesCustomizer over = this.document.getOverlayCustomizer();
        final Compound compound = over.getCompound();
        if (compound == null)
        {
            // With no compound there is nothing to change, so the task is marked cancelled.
            setCancelled(true);
        }
        else
        {
            // note clusterIndex will be set to -1 if we are supposed to create a new cluster
            if ((this.clusterIndex == -1) || compound.getClusterCount() > this.clusterIndex)
            {

                if (isUndoing())
                {
                    // The assert flags a missing peak index in runs with assertions enabled; the
                    // null check below makes other runs skip the undo instead of failing.
                    assert this.peakId != null;

                    if (this.peakId != null)
                    {

                        final int clusterId = this.peakId.getCluster();
                        final int peakId = this.peakId.getPeak();

                        // deselect deleted peak
                        final Set<ClusterIndex> peaks = new HashSet<ClusterIndex>(over.getSelectedPeaks());
                        // The selection is copied and pushed back only when the removed peak was
                        // actually in it.
                        if (peaks.remove(this.peakId))
                        {
                            over.setSelectedPeaks(peaks);
                        }

                        // save values for redo, then remove the added peak
                        this.savedHeight = compound.getHeight(clusterId);
                        this.savedWidth = compound.getWidth(clusterId);
                        compound.removePeak(clusterId, peakId);

                        // A peak that had its own new cluster leaves that cluster empty, so the
                        // cluster is taken out of the selection and then out of the compound.
                        if (this.clusterIndex == -1)
                        {

                            // remove the added cluster
                            final Set<Integer> clusters = new TreeSet<Integer>(over.getSelectedClusters());
                            if (clusters.remove(clusterId))
                            {
                                over.setSelectedClusters(clusters);
                            }
                            assert ((ClusteredCompound) compound).getPeakCount(clusterId) == 0;
                            compound.removeCluster(clusterId);
                        }
                        else
                        {
                            // restore values that changed because of the add peak
                            if (this.restoreHeight != null)
                            {
                                compound.setHeight(clusterId, this.restoreHeight);
                            }
                            if (this.restoreWidth != null)
                            {
                                compound.setWidth(clusterId, this.restoreWidth);
                            }
                        }
                    }
                }
                else
                {
                    int clusterId = this.clusterIndex;
                    final Set<ClusterIndex> oldSelectedPeaks = Sets.newHashSet();

                    // For a new cluster the id is the cluster count before addCluster, e.g. 3
                    // existing clusters give id 3, and the old peak selection is not kept, so only
                    // the new peak ends up selected.
                    if (this.clusterIndex == -1)
                    {
                        clusterId = compound.getClusterCount();
                        compound.addCluster();
                    }
                    else
                    {
                        // save values that will be changed by the add peak
                        this.savedHeight = compound.getHeight(clusterId);
                        this.savedWidth = compound.getWidth(clusterId);
                        // For an existing cluster the current peak selection is kept and the new
                        // peak joins it.
                        oldSelectedPeaks.addAll(over.getSelectedPeaks());
                    }

                    // The peak count read before addPeak is recorded as the new peak's index, e.g.
                    // a cluster holding 2 peaks gives index 2, so a new cluster's first peak is
                    // ClusterIndex(3, 0) in the example above.
                    final int peakId = ((ClusteredCompound) compound).getPeakCount(clusterId);
                    compound.addPeak(clusterId, this.width, this.height, this.frequency);

                    // adjust the cluster's stored values when the new value lies outside its range
                    final double areaValue = compound.getHeightValue(clusterId);
                    final Range areaRange = compound.getHeightRange(clusterId);
                    final NumberFormat areaFormat = AppDefaults.displayFormat.getFormat();

                    // When the cluster's height value after the add exceeds its range maximum, the
                    // height is set to that value rounded up to the display digits and formatted
                    // with the display format.
                    if (areaRange.getMax() < areaValue)
                    {
                        final double newArea = ArrayStats.roundUp(areaValue, AppDefaults.displayFormat.getDigits());
                        compound.setHeight(clusterId, Expression.parse(areaFormat.format(newArea)));
                    }
                    if (areaRange.getMin() > areaValue)
                    {
                        final double newFreq = ArrayStats.roundDown(areaValue, AppDefaults.displayFormat.getDigits());
                        compound.setWidth(clusterId, Expression.parse(areaFormat.format(newFreq)));
                    }

                    // Recorded so an undo run and copy() address this exact peak.
                    this.peakId = new ClusterIndex(clusterId, peakId);

                    // select the new peak and its cluster

                    final Set<Integer> clusterIds = Sets.newTreeSet();
                    clusterIds.add(clusterId);
                    oldSelectedPeaks.add(this.peakId);

                    // The cluster selection becomes only this cluster.
                    over.setSelectedClusters(clusterIds);
                    over.setSelectedPeaks(oldSelectedPeaks);

                } // redoing

            }
            else
            {
                // Reached when the index is past the last cluster, e.g. index 3 with 3 clusters;
                // nothing in the compound is changed.
                Log.log("Invalid cluster " + this.clusterIndex);
                setCancelled(true);
            }

            // The dirty flag is set unless the task is silent, including after a cancel for a bad
            // index.
            if (!isSilent())
            {
                over.setDirty(true);
            }
        }
    } // run
}
