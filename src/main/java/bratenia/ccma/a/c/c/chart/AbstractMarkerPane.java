package bratenia.ccma.a.c.c.chart;

import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.chart.overlaybase.LayoutRefreshingNode;
import bratenia.ccma.chart.overlaybase.LayoutRefreshingNode.RefreshTrigger;
import bratenia.utils.range.Range;

import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;

/**
 * Draggable range markers over the spectrum.
 */
public abstract class AbstractMarkerPane extends LayoutRefreshingNode
{
    private ObservableList<Range> markers = FXCollections.observableArrayList();
    private int markerCount = 0;
    private final boolean interactive;

    private InvalidationListener invalidationListener;

    /**
     * Constructs an instance and begins listening for changes.
     */
    public AbstractMarkerPane(final GraphView chartContext,
	                      final boolean interactive)
    {
	// The superclass receives the same interactive flag, so it must be set up before listeners are
	// added.
	super(chartContext, interactive);
	this.interactive = interactive;
	// Listeners are attached before the first refresh so that any marker change after construction
	// also triggers a refresh.
	attachListeners();
	// The first refresh creates a node for every range already in the list.
	requestRefresh();
    }

    @Override
    public void dispose()
    {
	// Listeners are removed first so that removing nodes below cannot schedule another refresh on
	// a disposed pane.
	removeListeners();

	// Remove the markers
	while (markerCount > 0) removeLastMarker();
	super.dispose();
    }

    private void attachListeners()
    {
	setRefreshTriggers(RefreshTrigger.SPECTRUM,
		           RefreshTrigger.SCREEN_SPACE,
		           RefreshTrigger.ZOOM);
	// Any change to the list, including reordering or replacing a range, only schedules a refresh;
	// nodes are reconciled in onRefresh.
	invalidationListener = observable -> requestRefresh();
	markers.addListener(invalidationListener);
    }

    private void removeListeners()
    {
	markers.removeListener(invalidationListener);
    }

    public final ObservableList getMarkers()
    {
	return markers;
    }

    /** The ranges of the markers, in points; a null entry shows no marker in its slot. */
    public final ObservableList<Range> getMarkerRanges() {
        return markers;
    }

    public final ObservableList<Range> getRanges() {
        return markers;
    }

    public final boolean isInteractive()
    {
	return interactive;
    }

    /**
     * Drags the nearer edge of the clicked range marker.
     */
    @Override
    public final Object drag(final Node node,
	                     final Point2D clickStartPlotCoord,
	                     final Point2D clickEndPlotCoord,
	                     final Object context)
    {
	// Non-interactive panes return null, so each later call on them looks like the first drag
	// event again.
	if (!interactive) return null;

	SpectrumPlotCanvas canvas = getChartData();

	final double deltaClickToMarker;
	final boolean draggingStart;

	final Object lastContext = null;

	// Figure out which marker was clicked
	RangeMarker clickedMarker = (RangeMarker)node.getUserData();

	// On the first drag event of a clicked marker, work out which edge is dragged
	if ((context == null) && (clickedMarker != null))
	{
	    // Is the click on the start edge or end edge of the marker?
	    // Use the mouse down point.
	    final double edgeThreshold = canvas
		    .toDataCoordinate(clickStartPlotCoord.getX(), true);
	    // The node index selects the range, so node indices must stay in step with positions in
	    // the list.
	    final int markerIndex = clickedMarker.getIndex();
	    final Range markerRange = markers.get(markerIndex);
	    // The mouse-down point, not the current point, picks the edge, so the choice holds for the
	    // whole drag.
	    final double markerEdge = markerRange.nearestEnd(edgeThreshold);

	    // Is the start or end of range?
	    draggingStart = (markerEdge == markerRange.getStart()
		    .doubleValue());

	    // Calculate the delta to the edge of the marker (in pixels) so
	    // it drags from the correct point
	    final double markerEdgePx = canvas.toPixelCoordinate(markerEdge, true);
	    // Keeping the pixel gap between the click and the edge stops the edge from jumping to the
	    // cursor. Example: edge at 200 px and click at 195 px gives +5, so a drag to 300 px moves
	    // the edge to 305 px.
	    deltaClickToMarker = markerEdgePx - clickStartPlotCoord.getX();
	}
	else
	{
	    // Restore drag context
	    final DragState dragState = (DragState) context;
	    // Later events reuse the edge and offset from the first event instead of working them out
	    // again from a moved range.
	    deltaClickToMarker = dragState.deltaClickToMarker;
	    draggingStart = dragState.draggingStart;
	}

	// Update drag state
	final DragState dragState = new DragState(clickedMarker,
		deltaClickToMarker, draggingStart, context == null);

	// Constrain marker to within plot area and other markers
	// and set marker position
	constrainMarker(clickEndPlotCoord, dragState);

	// The returned state comes back as the context on the next drag event of this operation.
	return dragState;
    }

    private void constrainMarker(final Point2D clickEndPlotCoord,
	                         final DragState dragState)
    {
	//
	// Constrain it to the plot area and other markers
	//

	Rectangle2D plotArea = getChartData().getPlotArea();
	double plotMin = plotArea.getMinX();
	// One pixel is taken off so that the right edge stays inside the plot: a plot from 0 to 500
	// allows 0 to 499.
	double plotMax = plotArea.getMaxX() - 1;

	double clickEndPx = clickEndPlotCoord.getX();
	double markerEndPx = clickEndPx + dragState.deltaClickToMarker;
	// The edge is clamped to the plot area first; the check against the opposite edge comes after
	// it.
	double constrainedEndPx = Math.max(Math.min(markerEndPx, plotMax), plotMin);

	// Find pixel bounds of marker range
	int markerIndex = dragState.marker.getIndex();
	assert markerIndex != -1;
	Range marker = markers.get(markerIndex);

	double markerMinPx = getChartData()
		.toPixelCoordinate(marker.getStart().doubleValue(), true);
	double markerMaxPx = getChartData()
		.toPixelCoordinate(marker.getEnd().doubleValue(), true);

	// Get pixel position of marker point being constrained
	double markerPointPx = dragState.draggingStart ? markerMinPx : markerMaxPx;

	// Constrain pixel position of marker point
	if (dragState.draggingStart)
	{
	    // Don't allow min marker to be moved beyond max marker
	    if (constrainedEndPx > markerMaxPx) constrainedEndPx = markerMaxPx;
	}
	else
	{
	    // Don't allow max marker to be moved below min marker
	    if (constrainedEndPx < markerMinPx) constrainedEndPx = markerMinPx;
	}

	// If marker position has changed, update it
	if (constrainedEndPx != markerPointPx)
	{
	    // Subclasses receive a pixel offset from the current edge position, not an absolute
	    // position.
	    double deltaPx = constrainedEndPx - markerPointPx;

	    applyMarkerOffset(dragState.marker, deltaPx,
		    dragState.draggingStart, dragState.assigned);
	}
    }

    /**
     * Apply the effect of the given offset to the marker associated with the given marker node.
     *
     * @param pixelOffset Delta in pixels from the current position of the dragged end.
     * @param draggingStart True if dragging the minimum value in the Range,
     * False if dragging the maximum.
     * @param assigned True for the first drag event of a drag operation.
     */
    protected abstract void applyMarkerOffset(final RangeMarker marker,
	                                      final double pixelOffset,
	                                      final boolean draggingStart,
	                                      final boolean assigned);

    @Override
    protected void updateDisableReasons()
    {
	super.updateDisableReasons();
	disableFor(getChartEvents().getSpectrum() == null,
		"no-spectrum-available");
    }

    @Override
    protected void onRefresh()
    {
	super.onRefresh();

	// Make sure each of the markers we need are in place
	while (markerCount < markers.size())
	{
	    // Nodes are only ever added or removed at the end, so node indices always run from 0 to
	    // count minus 1.
	    addMarker();
	}

	// Remove extra markers (if needed)
	while (markerCount > markers.size()) removeLastMarker();

	// Verify markers
	for (Node node : getChildren())
	{
	    if (node instanceof RangeMarker)
	    {
		RangeMarker marker = (RangeMarker)node;
		// Subclasses see every marker node on each refresh, even ones that did not change.
		checkMarker(marker, marker.getIndex());
	    }
	}
    }

    /**
     * Called for each marker node on every refresh with the index of its range.
     */
    protected void checkMarker(final RangeMarker marker,
	                       final int index)
    {
	assert marker != null;
	assert index >= 0;
    }

    /**
     * Add a single marker node to the pane.
     */
    private void addMarker()
    {
	// The count is raised before the node is built, so the new node takes the next free index.
	int index = markerCount++;

	// Add the marker to the pane
	RangeMarker marker = new RangeMarker(index, this);
	// The index in the user data is what removeLastMarker matches on to find the node.
	marker.setUserData(index);
	getChildren().add(marker);
    }

    /**
     * Remove one marker node from the pane.
     */
    private void removeLastMarker()
    {
	// The count is lowered first, so the value removed is the highest index in use.
	int axisNumToRemove = --markerCount;

	// Remove the highest numbered marker from the pane
	List<Node> children = getChildren();
	// Walking backwards keeps the remaining indices valid while nodes are removed.
	for (int index = children.size() - 1; index >= 0; index--)
	{
	    Object userData = children.get(index).getUserData();

	    // Children without an Integer tag are never removed here.
	    if (!(userData instanceof Integer)) continue;

	    int numOnAxis = (Integer)userData;

	    if (numOnAxis != axisNumToRemove) continue;

	    children.remove(index);
	}
    }

    private static final class DragState
    {
	// Which marker was clicked
	private final RangeMarker marker;

	// px delta between where click occurred and the marker edge
	// Using edge here rather than center, otherwise the marker
	// will jump to keep the click under the center of the marker
	// even though the click was only on the edge
	private final double deltaClickToMarker;

	// If true, we are dragging the minimum point in the Range.
	// If false, we are dragging the maximum.
	private final boolean draggingStart;

	/**
	 * True only when the state is built for the first event of a drag.
	 */
	private final boolean assigned;

	private DragState(final RangeMarker marker,
		final double deltaClickToMarker,
		final boolean draggingStart,
		final boolean assigned)
	{
	    this.marker = marker;
	    this.deltaClickToMarker = deltaClickToMarker;
	    this.draggingStart = draggingStart;
	    this.assigned = assigned;
	}
    }
}
