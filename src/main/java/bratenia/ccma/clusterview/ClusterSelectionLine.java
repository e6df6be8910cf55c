package bratenia.ccma.clusterview;

import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.compound.ClusteredCompound;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.event.CompoundListener;
import bratenia.ccma.core.data.compound.event.PeakDataAdapter;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.a.c.c.chart.AbstractMarkerPane;
import bratenia.ccma.a.c.c.chart.RangeMarker;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.b.commands.peaks.AdjustTransform;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer.LineId;
import bratenia.utils.range.Range;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javafx.geometry.Point2D;
import javafx.scene.Node;

/**
 * Control for displaying adjustable markers mapped to selected applied peaks.
 */
final class ClusterSelectionLine extends AbstractMarkerPane
{
    /** Owning plot. */
    private final MainWindow plot;

    /**
     * Invalidates the markers when the compound, spectrum, adding mode or selection changes, and
     * after each edit (as of the transform window).
     */
    private StateListener selectionListener;

    /** Invalidates the markers when cluster data changes. */
    private CompoundListener clusterListener;

    /** A press began a drag that has not moved the window yet: its first step is an Undo of its own. */
    private boolean pressed;
    
    ClusterSelectionLine (MainWindow plot)
    {
        // The constructor arguments mirror those of PeakSelectionLine, and both set the same line
        // id.
        super(plot, true);
        this.plot = plot;

        setLineId(LineId.SEL_LINE_ID);
        // Listeners are installed after the plot field is set, since they read it.
        attachListeners();
    }

    /** {@inheritDoc} */
    @Override
    public void dispose()
    {
        // Listeners are detached before super.dispose so that no callback reaches a disposed pane.
        removeListeners();
        super.dispose();
    }

    /**
     * Installs listeners to track data set and selection changes.
     */
    private final void attachListeners()
    {
        // Track viewer changes
        final OverlayLinesCustomizer customizer = this.plot.getCustomizer();
        
        selectionListener = (c) ->
        {
            invalidate();
        };

        customizer.addStateListener(selectionListener, OverlayLinesCustomizer.ChangeType.COMPOUND,
                GraphState.GraphProperty.SPECTRUM,
                OverlayLinesCustomizer.ChangeType.ADDING_MODE_CS,
                OverlayLinesCustomizer.ChangeType.SELECTED_CLUSTERS_CS,
                OverlayLinesCustomizer.ChangeType.SELECTED_PEAKS_CS,
                DocumentState.DocumentEvent.DOCUMENT_AUTOSAVE_NEEDED);

        // Track changes to cluster data of the selected clusters.
        clusterListener = new PeakDataAdapter()
        {
            @Override
            public void clusterAdded(int clusterID)
            {
                if (customizer.getSelectedClusters().contains(clusterID))
                    invalidate();
            }
           
            @Override
            public void clusterModified(int clusterID)
            {
                if (customizer.getSelectedClusters().contains(clusterID))
                    invalidate();
            }
           
        };
        customizer.getOverlay().addListener(false, clusterListener);
    }

    /**
     * Removes listeners tracking widget and database changes.
     */
    private final void removeListeners()
    {
        OverlayLinesCustomizer customizer = plot.getCustomizer();
        customizer.removeStateListener(selectionListener);
        customizer.getOverlay().removeListener(clusterListener);
    }

    /** {@inheritDoc} */
    @Override
    protected void updateStateFlags()
    {
        super.updateStateFlags();
        
        final OverlayLinesCustomizer customizer = plot.getCustomizer();
        // Based on the selected peaks, not the selected clusters.
        setStateFlag(customizer.getSelectedPeaks().isEmpty(), "no-clusters-selected");
        setStateFlag(customizer.getCompound() == null, "no-compound-loaded");
        setStateFlag(customizer.isAddingMode(), "in-adding-mode");
    }

    /** {@inheritDoc} */
    @Override
    public Object handleDrag(Node target, Point2D last, Point2D current, Object lastState)
    {
        pressed |= lastState == null;
        return super.handleDrag(target, last, current, lastState);
    }

    /** {@inheritDoc} */
    @Override
    protected void applyMarkerOffset(RangeMarker marker, double markerX, boolean undoable, boolean newMarker)
    {
        // Update queue with command to adjust correction transform using marker
        // coordinate
        WidgetPane pane = plot.getWidgetPane();
        // Subtracting the point value of pixel 0 turns an absolute position into a shift; for
        // example, with 0 at 10 pts and the marker at 25 pts, the shift is 15 pts.
        double zero = pane.toPointsX(0, true);
        markerX = pane.toPointsX(markerX, true) - zero;
        // The command is queued rather than run at once; undoable is passed through unchanged, and
        // the drag's first step (the press moves nothing) is not merged into the edit before it.
        AdjustTransform job = AdjustTransform.createFromShift(plot, markerX, undoable, newMarker || pressed);
        pressed = false;
        plot.execute(job); // recorded for undo, as the Builder's other edits
    }

    /** {@inheritDoc} */
    @Override
    protected void onRefresh()
    {
        final OverlayLinesCustomizer customizer = plot.getCustomizer();
        Set<ClusterIndex> peaks = customizer.getSelectedPeaks();
        Compound compound = customizer.getCompound();
        SpectralAxis axis = customizer.getSpectralAxis();

        // A marker range is shown only when all peaks of a single cluster are selected
        List<Range> bounds = Lists.newLinkedList();
        
        if (compound != null && axis != null)
        {
            // -1 means no cluster seen yet; it assumes real cluster ids are never -1.
            int lastID = -1;
            int uniq = 0;
            int count = 0;

            // The loop stops once a second cluster is found; uniq only counts changes between
            // neighbouring entries, so it relies on the set being ordered by cluster.
            for(Iterator<ClusterIndex> ci = peaks.iterator(); ci.hasNext() && uniq <= 1; )
            {
                ClusterIndex peak = (ClusterIndex) ci.next();
                if (lastID != peak.getClusterId())
                {
                    lastID = peak.getClusterId();
                    uniq++;
                }
                count++;
            }
                        
            if (uniq == 1)
            {
                assert(lastID != -1);
                // The cast assumes the loaded compound is always a ClusteredCompound. The count
                // must equal the cluster's peak count, so a partial selection shows no marker.
                if (((ClusteredCompound)compound).getPeakCount(lastID) == count)
                {
                    Range range = compound.getTransformRange(lastID);
                    if (!range.isEmpty())
                    {
                        // Converted from ppm to points; the upper ppm bound is the start, the end
                        // the drag of the start edge moves (AdjustTransform.createFromShift).
                        double dmin = axis.convert(Unit.PPM, Unit.PTS, range.getUpper().doubleValue());
                        double dmax = axis.convert(Unit.PPM, Unit.PTS, range.getLower().doubleValue());
                        bounds.add(new Range(dmin, dmax));
                    }
                    else
                        bounds.add(null);
                }
                else
                    bounds.add(null);
            }
            else
                bounds.add(null);
        }
        
        // Update markers in place
        getMarkerRanges().setAll(bounds);
        
        // Marker ranges are set before super.onRefresh so the base class sees the new bounds.
        super.onRefresh();
    }
}
