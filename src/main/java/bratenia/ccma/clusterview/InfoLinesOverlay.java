/*
 * Keeps a column of text lines on the graph that describe the current selection in the loaded
 * compound, plus an area figure for the compound line over the visible range. A change listener on
 * the customizer and a peak-data listener on its overlay both only call invalidate, so the lines
 * are rebuilt from the customizer's state instead of being patched. On each rebuild,
 * buildInfoLines either shows a single adding-mode message or chains four helpers, each taking the
 * next free line index and returning it advanced by the number of lines it added. Listeners are
 * attached at construction and detached in dispose.
 */
package bratenia.ccma.clusterview;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.overlay.GraphInfoBase;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.compound.ClusteredCompound;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.event.CompoundListener;
import bratenia.ccma.core.data.compound.event.PeakDataAdapter;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.core.ui.text.format.ConcentrationFormat;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.common.PhaseUtils;
import bratenia.ccma.customizer.InfoLineStyle;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.range.Range;

import java.text.NumberFormat;
import java.util.Set;
import java.util.SortedSet;

/**
 * The information lines overlay that appears on the graph.
 */
final class InfoLinesOverlay extends GraphInfoBase {

    private final MainWindow graph;

    /**
     * Held so that detachListeners can remove the same instance that was registered; replaced each
     * time attachListeners runs.
     */
    private StateListener selectionListener;

    private CompoundListener compoundListener;

    /**
     * Formats the center of the selected peaks in PPM; the unit symbol is added separately from
     * ppmUnit.
     */
    private NumberFormat numberFormat = new ConcentrationFormat(Unit.PPM);

    private final String ppmUnit = Unit.PPM.getSymbol();

    /**
     * Create the information lines overlay with the given graph instance.
     *
     * @param graph - the graph instance
     */
    InfoLinesOverlay(final MainWindow graph) {
        super(graph);
        this.graph = graph;
        // Listeners are registered before the overlay is activated, so it reacts to selection and
        // data changes from its first display.
        attachListeners();
        setActive(true);
    }

    @Override
    public void dispose() {
        // Listeners are removed before the base disposal so no callback can invalidate an overlay
        // that is being torn down.
        detachListeners();
        super.dispose();
    }

    private final void attachListeners() {
        // Remove any previously attached listeners first.
        detachListeners();

        // Make sure to update these information lines based on
        // changes in selection.
        OverlayLinesCustomizer customizer = graph.getCustomizer();
        // Any change of the listed properties only marks the overlay stale; the text is produced
        // later through buildInfoLines.
        selectionListener = change -> {
            invalidate();
        };
        customizer.addChangeListener(selectionListener,
            OverlayLinesCustomizer.Property.ADDING_MODE_CS,
            OverlayLinesCustomizer.Property.SELECTED_CLUSTERS_CS,
            OverlayLinesCustomizer.Property.SELECTED_PEAKS_CS,
            OverlayLinesCustomizer.Property.COMPOUND,
            GraphState.Aspect.SPECTRUM);

        // Make sure to update these information lines based on
        // changes in peak data.
        compoundListener = new PeakDataAdapter() {
            // Each of these peak-data events triggers a full rebuild, without checking which
            // cluster or peak changed.
            @Override
            public void clusterChanged(final int clusterId, final boolean includeLines) {
                invalidate();
            }
            @Override
            public void peakChanged(final int clusterId, final int peakId) {
                invalidate();
            }
            @Override
            public void peakAdded(final int clusterId, final int peakId) {
                invalidate();
            }
            @Override
            public void peakRemoved(final int clusterId, final int peakId) {
                invalidate();
            }
            @Override
            public void peakUpdated(final int clusterId, final int peakId, final boolean fromUndo) {
                invalidate();
            }
        };
        customizer.getOverlay().addCompoundListener(false, compoundListener);
    }

    private final void detachListeners() {
        OverlayLinesCustomizer customizer = graph.getCustomizer();
        // Removes the listener instances stored in the fields, so it has to run while the fields
        // still refer to what was registered.
        customizer.removeChangeListener(selectionListener);
        customizer.getOverlay().removeCompoundListener(compoundListener);
    }

    @Override
    protected String compoundInfoText() {
        // Stays null when there is no compound, axis or visible range.
        String result = null;

        // Try to get the volume of the compound line in this graph:
        OverlayLinesCustomizer customizer = graph.getCustomizer();
        Compound comp = customizer.getCompound();
        SpectralAxis axis = customizer.getSpectralAxis();
        Range xRng = customizer.getVisibleRange(Unit.PTS);
        if (comp != null && axis != null && xRng != null) {
            // The compound is integrated over the visible x range in points, so the reported area
            // changes with zoom and scrolling, not only with peak edits.
            double volume = comp.integrate(xRng, axis).getValue();
            result = Messages.printf(Messages.graphInfoLinesCompLineAreaText$, formatValue(volume));
        }
        return result;
    }

    @Override
    protected void buildInfoLines() {
        // In adding mode one message at index 0 replaces all of the selection lines.
        if (graph.getCustomizer().isAddingMode()) {
            addInfoLine(Messages.graphInfoLinesAddingPeaksText$, 0);
        } else {
            // Build and add the overlay info lines.
            addPhSensitiveLine(addCenterLines(addPeakLines(addClusterLines(0))));
        }
    }

    /**
     * Adds one line at index when a compound with clusters is loaded and at least one cluster is
     * selected, returning index + 1; otherwise returns index unchanged.
     */
    private int addClusterLines(final int index) {
        int newIndex = index;
        OverlayLinesCustomizer customizer = graph.getCustomizer();
        Compound comp = customizer.getCompound();
        SortedSet<Integer> clusters = customizer.getSelectedClusters();
        int numSelClusters = clusters.size();
        if (comp != null && comp.getClusterCount() > 0 && numSelClusters > 0) {
            boolean showClusterIds = Preferences.getBoolean("platform.clusterids.show");

            // Use the singular form, if appropriate.
            String text;
            // With exactly one cluster selected and the preference on, the line names that
            // cluster's ID; otherwise it gives the count, for example 3 selected clusters use the
            // plural text filled with 3.
            if (numSelClusters == 1 && showClusterIds) {
                text = Messages.printf(Messages.graphInfoLinesClusterIDText$, clusters.first());
            } else {
                String clusterMsg = Messages.graphInfoLinesClustersText$;
                clusterMsg = Messages.pluralize(clusterMsg, numSelClusters != 1);
                text = Messages.printf(clusterMsg, numSelClusters);
            }
            addInfoLine(text, newIndex++);
        }
        return newIndex;
    }

    /**
     * Uses the same guard as the cluster line, so the peak count line appears whenever clusters
     * are selected, even with no peaks selected; after a cluster line at 0 it lands at 1.
     */
    private int addPeakLines(final int index) {
        int newIndex = index;
        OverlayLinesCustomizer customizer = graph.getCustomizer();
        Compound comp = customizer.getCompound();
        int numSelClusters = customizer.getSelectedClusters().size();
        if (comp != null && comp.getClusterCount() > 0 && numSelClusters > 0) {
            Set<ClusterIndex> selected = customizer.getSelectedPeaks();
            int numSelPeaks = selected.size();

            // Use the singular form, if appropriate.
            String peaksMsg = Messages.graphInfoLinesPeaksText$;
            peaksMsg = Messages.pluralize(peaksMsg, numSelPeaks != 1);
            addInfoLine(Messages.printf(peaksMsg, numSelPeaks), newIndex++);
        }
        return newIndex;
    }

    private int addCenterLines(final int index) {
        int newIndex = index;

        // Get the selected clusters and peaks from the graph.
        OverlayLinesCustomizer customizer = graph.getCustomizer();
        SortedSet<Integer> clusters = customizer.getSelectedClusters();
        int clusterCount = clusters.size();
        Set<ClusterIndex> peaks = customizer.getSelectedPeaks();
        int peakCount = peaks.size();
        Compound comp = customizer.getCompound();
        // The center line needs at least one selected cluster and peak and a compound that has
        // clusters.
        boolean havePeaks = clusterCount > 0 &&
            peakCount > 0 &&
            comp != null &&
            comp.getClusterCount() > 0;

        // If there are any peaks selected, then report the center value.
        if (havePeaks) {
            String centerMsg = Messages.graphInfoLinesCenterText$;
            // The plural form is used unless exactly one cluster is selected and all its peaks are
            // selected: for a cluster of 4 peaks, selecting all 4 gives the singular text,
            // selecting 2 the plural.
            boolean multiClusters = clusterCount != 1;
            if (!multiClusters) {
                // The cast requires the loaded compound to be a ClusteredCompound whenever one
                // cluster is selected.
                ClusteredCompound ccomp = (ClusteredCompound) comp;
                int clusterId = clusters.first();
                int numPeaks = ccomp.getPeakCount(clusterId);
                multiClusters = peakCount != numPeaks;
            }
            centerMsg = Messages.pluralize(centerMsg, multiClusters);

            assert peakCount != 0;
            SpectralAxis axis = customizer.getSpectralAxis();
            // The center comes from PhaseUtils.summarizePeaks over every selected peak and is
            // shown with the PPM format and unit symbol.
            double centerPPM = PhaseUtils.summarizePeaks(comp, axis, peaks).center;
            String centerPPMText = numberFormat.format(centerPPM);
            addInfoLine(Messages.printf(centerMsg, centerPPMText, ppmUnit), newIndex++);
        }
        return newIndex;
    }

    private int addPhSensitiveLine(final int index) {
        int newIndex = index;

        // Get the selected clusters from the graph.
        OverlayLinesCustomizer customizer = graph.getCustomizer();
        Compound comp = customizer.getCompound();
        SortedSet<Integer> clusters = customizer.getSelectedClusters();
        int clusterCount = clusters.size();
        // The line appears only when exactly one cluster is selected and PhaseUtils reports phase
        // data for it, and it is drawn in the emphasis style.
        boolean haveClusters =
            comp != null &&
            comp.getClusterCount() > 0 &&
            clusterCount > 0 &&
            clusterCount == 1 &&
            PhaseUtils.hasPhaseData(comp, clusters.first());

        // If there is a selected cluster that is phase sensitive, then show the message.
        if (haveClusters) {
            String text = Messages.graphInfoLinesPhSensitiveText$;
            addInfoLine(text, InfoLineStyle.EMPHASIS, newIndex++);
        }
        return newIndex;
    }
}
