/*
 * Draws one range marker per cluster of the selected compound, converting each cluster's ppm range
 * to points on the spectrum axis. The constructor installs three listeners and dispose removes
 * them; each of them ends in requestRefresh when its event concerns what is drawn. The state
 * listener first rebuilds the set of highlighted cluster indices from the selected and hovered
 * clusters. onRefresh then rebuilds the list of ranges and sets the opacity, and checkMarker hides
 * or colors each marker by its index.
 */
package bratenia.ccma.h.selection;

import bratenia.ccma.core.model.fit.ChangeListener2;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.model.fit.ModelListener;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.data.compound.ref.Cluster;
import bratenia.ccma.core.data.compound.ref.CompoundId;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.analysis.io.cnx.document.CnxDocumentBase;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.a.c.c.chart.AbstractMarkerPane;
import bratenia.ccma.a.c.c.chart.RangeMarker;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.profiler.Palette;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.cache.SelectionListener;
import bratenia.ccma.cache.SelectionObserver;
import bratenia.ccma.overlaylines.OverlayLines;
import bratenia.utils.ObjectUtils;
import bratenia.utils.range.Range;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.scene.paint.Color;

/**
 * Marker pane showing the cluster ranges of the selected compound, converted from ppm to points.
 */
final class PeakCompareSelectionView extends AbstractMarkerPane {

    private final ProfilerApplication profiler;

    /** Indices of the selected or hovered clusters */
    private final Set highlightedIds = Sets.newHashSet();

    /** Listener for general updates */
    private StateListener stateListener = null;

    /** Listener for single-compound events */
    private SelectionObserver selectionListener = null;

    /** Listener for compound and cluster events */
    private ChangeListener2 changeListener = null;

    /**
     * Construct a new instance.
     *
     * @param app Instance of Profiler Application that owns this widget
     */
    PeakCompareSelectionView(ProfilerApplication app) {
        super(app, false);
        profiler = app;

        setLineId(OverlayLines.LineId.SEL_LINE_ID);

        installListeners();
    }

    @Override
    public void dispose() {
        uninstallListeners();
        super.dispose();
    }

    private void installListeners() {
        final OverlayLines lines = profiler.getOverlayLines();

        // Every registered change refreshes, but only selection or hover changes rebuild
        // highlightedIds.
        stateListener = change -> {
            if (OverlayLines.ChangeEvent.SELECTED_CLUSTERS_PR.equals(change) ||
                OverlayLines.ChangeEvent.HOVERED_CLUSTER.equals(change)) {
                // The copy lets the hovered cluster be added without changing the collection
                // returned by getSelectedClusters.
                final Set newSet = new HashSet(lines.getSelectedClusters());
                final Cluster hov = lines.getHoveredCluster();

                if (hov != null) newSet.add(hov);

                // Clearing first makes a cluster that is no longer selected or hovered lose its
                // highlight. Only cluster indices are kept, because checkMarker looks markers up
                // by index.
                highlightedIds.clear();
                for (Cluster cluster : (Set<Cluster>) newSet) highlightedIds.add(cluster.getIndex());
            }
            requestRefresh();
        };
        lines.addStateListener(stateListener, GraphState.GraphProperty.SPECTRUM,
            OverlayLines.ChangeEvent.SELECTED_COMPOUNDS_PR,
            OverlayLines.ChangeEvent.SELECTED_CLUSTERS_PR,
            OverlayLines.ChangeEvent.HOVERED_CLUSTER,
            OverlayLines.ChangeEvent.ENFORCE_XFORMS, CnxDocumentBase.ChangeKind.METAPROFILE);

        selectionListener = new SelectionListener() {
            @Override
            public void selectionChanged(final CompoundId compound, final boolean ghost) {
                // Only events for the single selected compound cause a redraw.
                if (ObjectUtils.equal(lines.getSingleCompound(), compound)) requestRefresh();
            }
        };
        lines.getCompoundSelection().addSelectionListener(selectionListener);

        changeListener = new ModelListener() {

            @Override
            public void modelChanged(boolean ghost) {
                // Ghost changes are ignored here, so only changes that are not flagged as ghost
                // refresh the markers.
                if (!ghost) requestRefresh();
            }

            @Override
            public void concentrationChanged(CompoundId compound, Concentration oldConc, Concentration newConc,
                                             boolean ghost) {
                final CompoundId single = ((OverlayLines) getChartEvents()).getSingleCompound();
                // Refreshes only when the concentration switches between unknown and known, which
                // is what flips the opacity chosen in onRefresh. A change from 2.0 to 3.0 does
                // nothing here.
                if (!ghost && compound.equals(single) && oldConc.isUnknown() != newConc.isUnknown()) {
                    requestRefresh();
                }
            }

            @Override
            public void clusterChanged(Cluster cluster, bratenia.ccma.core.values.Cluster prev, bratenia.ccma.core.values.Cluster replacement, boolean ghost) {
                final CompoundId single = ((OverlayLines) getChartEvents()).getSingleCompound();
                // Cluster edits refresh only for the single selected compound and only when not
                // flagged as ghost.
                if (!ghost && cluster.getCompoundId().equals(single)) {
                    requestRefresh();
                }
            }
        };
        profiler.getOverlayLines().getLines().addChangeListener(false, changeListener);
    }

    private void uninstallListeners() {
        final OverlayLines lines = profiler.getOverlayLines();
        lines.removeStateListener(stateListener);
        lines.getCompoundSelection().removeSelectionListener(selectionListener);
        profiler.getOverlayLines().getLines().removeChangeListener(changeListener);
    }

    @Override
    protected void beforeRefresh() {
        super.beforeRefresh();

        // With no single compound selected, the pane is marked unavailable with that reason.
        setUnavailable(null == profiler.getOverlayLines().getSingleCompound(), "no-peakcomp-selected");
    }

    @Override
    protected void applyMarkerOffset(RangeMarker srcLine, double offset, boolean lower, boolean upper) {
        // No offset is applied
    }

    @Override
    protected void onRefresh() {
        final OverlayLines model = profiler.getOverlayLines();
        final Compound d = model.getSelectedCompoundDetails();
        final SpectralAxis ax = model.getSpectrum();

        final List ranges = Lists.newLinkedList();
        // Without compound details or a spectrum the list stays empty, so setAll removes every
        // marker.
        if (null != d && null != ax) {
            // Each cluster gets exactly one list slot, so the list position equals the cluster
            // index used by checkMarker and highlightedIds.
            for (int i = 0, count = d.getClusterCount(); i < count; ++i) {
                final Range range = d.getClusterRange(i);
                if (!range.isEmpty()) {
                    ranges.add(new Range(
                        ax.convert(Unit.PPM, Unit.PTS, range.getUpper()),
                        ax.convert(Unit.PPM, Unit.PTS, range.getLower())));
                } else {
                    // A null entry holds the slot of a cluster with an empty range and keeps the
                    // later indices aligned.
                    ranges.add(null);
                }
            }
        }

        getRanges().setAll(ranges);

        // Go nearly invisible while the compound's concentration is unknown.
        final ChannelMap map = model.getChannelMap();
        // A missing channel map or compound counts as unknown. For example, an unknown
        // concentration gives opacity 0.35, and a known one gives 1.0.
        setOpacity((map == null || d == null ? Concentration.UNKNOWN : map.getConcentration(d.getId())).isUnknown()
            ? 0.35 : 1.0);

        super.onRefresh();
    }

    @Override
    protected void checkMarker(RangeMarker marker, int index) {
        super.checkMarker(marker, index);
        // Markers of clusters that are neither selected nor hovered stay hidden.
        marker.setHidden(!highlightedIds.contains(index));
        final int handle = profiler.getOverlayLines().getSelectedCompoundDetails().getShiftDirection(index);
        // The sign of the shift direction picks the colored edge: a positive value colors the
        // lower edge, a negative value colors the upper edge, and zero colors neither. For
        // example, a direction of -1 gives only an upper color of Palette.HIGHLIGHT.
        final boolean fill = (handle > 0), stroke = (handle < 0);
        final Color fillColor = Palette.HIGHLIGHT;
        marker.setLowerColor(fill ? fillColor : null);
        marker.setUpperColor(stroke ? fillColor : null);
    }
}
