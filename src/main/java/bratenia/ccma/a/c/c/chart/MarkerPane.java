package bratenia.ccma.a.c.c.chart;

import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.chart.overlaybase.LayoutRefreshingNode;
import bratenia.ccma.chart.overlaybase.LayoutRefreshingNode.RefreshTrigger;
import bratenia.ccma.app.ui.fx.event.DialogEventFilter;

import com.google.common.base.Preconditions;

import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;

/**
 * Draggable markers on the horizontal and vertical axes.
 */
public abstract class MarkerPane extends LayoutRefreshingNode
{
    // Bounds of the markers on each axis
    private ObservableList<Rectangle2D> horizontalMarkers = FXCollections
	    .observableArrayList();
    private ObservableList<Rectangle2D> verticalMarkers = FXCollections
	    .observableArrayList();

    // Number of markers on each axis currently visible within this node
    private int horizontalCount = 0;
    private int verticalCount = 0;

    // Information about the drag in progress
    private DragContext dragContext = null;

    // Cached listeners
    private InvalidationListener changeListener;
    private DialogEventFilter mouseReleaseHandler;

    /**
     * Constructs an instance and begins listening for changes.
     */
    public MarkerPane(final GraphView chartContext)
    {
	super(chartContext, true);
	addHandlers();
	requestRefresh();
    }

    @Override
    public void dispose()
    {
	removeHandlers();

	// Remove the horizontal markers
	while (horizontalCount > 0) removeLastMarker(Orientation.HORIZONTAL);

	// Remove the vertical markers
	while (verticalCount > 0) removeLastMarker(Orientation.VERTICAL);
	super.dispose();
    }

    private void addHandlers()
    {
	setRefreshTriggers(RefreshTrigger.SPECTRUM,
		RefreshTrigger.SCREEN_SPACE,
		RefreshTrigger.ZOOM);
	changeListener = observable -> requestRefresh();
	horizontalMarkers.addListener(changeListener);
	// One listener serves both axes, since a single refresh reconciles both.
	verticalMarkers.addListener(changeListener);

	// Clearing on release ends getDraggedMarker's report of the drag.
	mouseReleaseHandler = event -> dragContext = null;
	addEventHandler(MouseEvent.MOUSE_RELEASED, mouseReleaseHandler);
    }

    private void removeHandlers()
    {
	horizontalMarkers.removeListener(changeListener);
	verticalMarkers.removeListener(changeListener);

	removeEventHandler(MouseEvent.MOUSE_RELEASED, mouseReleaseHandler);
    }

    /** Sets the legend line whose colour the markers take. */
    protected final void setNodeId(final Object lineId)
    {
	setLineId(lineId);
    }

    /** Shows the menu on a context-menu request over the markers; null shows none. */
    protected final void setMarkerMenu(final javafx.scene.control.ContextMenu menu)
    {
	setContextMenu(menu);
    }

    /** Makes the markers refresh whenever the line they are drawn against refreshes. */
    protected final void attachLine(final LayoutRefreshingNode line)
    {
	addDependent(line);
    }

    protected final void detachLine(final LayoutRefreshingNode line)
    {
	removeDependent(line);
    }

    /** The plot the markers are drawn on, which holds the other layers. */
    protected final Node getChartNode()
    {
	return getChartData();
    }

    /**
     * Returns the markers for the given axis.
     */
    public final ObservableList getMarkers(final Orientation orientation)
    {
	return ((orientation == Orientation.VERTICAL)
		? verticalMarkers : horizontalMarkers);
    }

    /**
     * Drags a marker along its axis.
     */
    @Override
    public final Object drag(final Node node,
	                     final Point2D clickStartPlotCoord,
	                     final Point2D clickEndPlotCoord,
	                     final Object context)
    {
	GraphState graphState = getChartEvents();
	boolean process = graphState.getSpectrum() != null
		&&  graphState.isDragEnabled();

	// If this is the first drag, save off the information for
	// the current drag since the current context will change upon
	// mouse up
	if (process)
	{
	    if (context == null)
	    {
		// Get the marker
		Marker marker = (Marker)node.getUserData();
		// Stores the axis marker count at mouse-down; the DragContext field called index holds
		// this count, not the marker's index.
		int axisNum = getMarkers(
			marker.getOrientation()).size();

		// Instantiate a drag context and save it
		dragContext = new DragContext(marker, axisNum, null, Double.NaN);
	    }
	    else
	    {
		// Otherwise, retrieve the context from the last drag
		dragContext = (DragContext)context;
		int axisNum = getMarkers(
			dragContext.marker.getOrientation()).size();

		// If the number of markers on the axis has changed since mouse down, don't allow any drag
		if (axisNum != dragContext.index)
		{
		    process = false;
		}
	    }
	}

	// Process if initialized
	if (process)
	{
	    // Is this adjusting the vertical or horizontal marker?
	    Marker marker = dragContext.marker;

	    if (marker.getOrientation() == Orientation.HORIZONTAL)
	    {
		// Convert start and end points to chart data space
		double clickStartChartCoord = getChartData()
			.toDataCoordinate(clickStartPlotCoord.getX(), true);
		double clickEndChartCoord = getChartData()
			.toDataCoordinate(clickEndPlotCoord.getX(), true);

		// Calculate the x delta
		double chartDelta = (clickEndChartCoord - clickStartChartCoord);

		// If there is nothing to do, don't do it
		if (chartDelta != 0)
		{
		    // Convert current position of the marker to chart data space
		    double cutX = getChartData().toDataCoordinate(marker
			    .getPixelPosition(), true);

		    // Adjust the position
		    double newX = cutX + chartDelta;

		    // Set the new position
		    Object value = moveMarker(marker, cutX, newX, dragContext.value);

		    // Save off the new value
		    dragContext = new DragContext(marker, dragContext.index, value, Double.NaN);
		}
	    }
	    else
	    {
		// Calculate the y delta
		double clickStartChartCoord = getChartData()
			.toDataCoordinate(clickStartPlotCoord.getY(), false);
		double clickEndChartCoord = getChartData()
			.toDataCoordinate(clickEndPlotCoord.getY(), false);
		double chartDelta = (clickEndChartCoord - clickStartChartCoord);

		// If there is nothing to do, don't do it
		if (chartDelta != 0)
		{
		    // Where the last step left the marker (it may not be redrawn yet), or where it stands at the first
		    double cutY = Double.isNaN(dragContext.position) ? getChartData().toDataCoordinate(marker
			    .getPixelPosition(), false) : dragContext.position;

		    // Adjust the position
		    double newY = cutY + chartDelta;

		    // Set the new position, keeping the Y coordinate from going below zero
		    Object value = moveMarker(marker, Math.max(0, cutY), Math.max(0, newY), dragContext.value);

		    // Save off the new value and where the mouse has taken the marker, below zero too
		    dragContext = new DragContext(marker, dragContext.index, value, newY);
		}
	    }
	}

	// May return a context from an earlier drag when this event was not processed.
	return dragContext;
    }

    /**
     * Apply the effect of the given offset to the marker associated with the given marker node.
     *
     * @param panePosition The original position of the marker (that was dragged) in data pane coordinates.
     * @param newPosition The new position of the marker (that was dragged) in data pane coordinates.
     * @param dragContext The value returned by this method on the previous call for this drag operation.
     * @return Data to be passed in when a drag operation is ongoing.
     */
    protected Object moveMarker(final Marker marker,
	                        final double panePosition,
	                        final double newPosition,
	                        final Object dragContext)
    {
	assert (marker != null);
	assert !((dragContext != null) && (dragContext == null) && (panePosition != 0) && (newPosition != 0));
	// The default keeps no drag state; subclasses return whatever they need on the next call.
	return null;
    }

    /**
     * Returns the marker being dragged, or null if there is none.
     */
    public final Marker getDraggedMarker()
    {
	return dragContext == null ? null : dragContext.marker;
    }

    /** The marker the user is working on (being dragged), or null. */
    public final Marker getFocusedMarker()
    {
	return getDraggedMarker();
    }

    /** The host's document state. */
    public final bratenia.ccma.document.state.DocumentState getState()
    {
	return getLines();
    }

    /**
     * Returns the marker clicked if in the given mouse event or null if it could not be found.
     */
    public final Marker findMarker(MouseEvent ev)
    {
	Marker marker = null;

	// Only targets whose user data is a Marker count; in this class that is the hit area.
	if (ev.getTarget() instanceof Node)
	{
	    Node node = (Node)ev.getTarget();

	    if (node.getUserData() instanceof Marker)
	    {
		marker = (Marker)node.getUserData();
	    }
	}

	return marker;
    }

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
	while (horizontalCount < horizontalMarkers.size())
	{
	    // Horizontal and vertical nodes are kept separately, each with its own run of indices.
	    addMarker(Orientation.HORIZONTAL);
	}

	while (verticalCount < verticalMarkers.size())
	{
	    addMarker(Orientation.VERTICAL);
	}

	// Remove extra markers (if needed)
	while (horizontalCount > horizontalMarkers.size())
	{
	    removeLastMarker(Orientation.HORIZONTAL);
	}

	while (verticalCount > verticalMarkers.size())
	{
	    removeLastMarker(Orientation.VERTICAL);
	}

	// Verify markers
	for (Node node : getChildren())
	{
	    if (node instanceof Marker)
	    {
		Marker marker = (Marker)node;
		validateMarker(marker, marker.getIndex());
	    }
	}
    }

    /**
     * Called for each marker node on every refresh with its index within the axis.
     */
    protected void validateMarker(final Marker marker, final int index)
    {
	assert marker != null;
	assert index >= 0;
    }

    /**
     * Add a single marker node to the pane.
     */
    private void addMarker(final Orientation orientation)
    {
	int index = (orientation == Orientation.HORIZONTAL
		? horizontalCount++
		: verticalCount++);

	// Add the marker to the pane
	Marker marker = new Marker(index, this, orientation);
	marker.setUserData(index);
	getChildren().add(marker);

	// Add the highlight line in the background
	Node highlightNode = marker.getHighlightShape();
	marker.getChildren().remove(highlightNode);
	// Both axes tag nodes with the bare index; removeLastMarker tells the axes apart by the
	// marker's orientation and its highlight shape.
	highlightNode.setUserData(index);
	// Putting the line at child position 0 draws it behind every marker.
	getChildren().add(0, highlightNode);

	// Notify marker that it has a slot
	checkMarkerSlot(marker, marker.getIndex());
    }

    /**
     * Remove one marker node from the pane.
     */
    private void removeLastMarker(final Orientation orientation)
    {
	int axisNumToRemove = (orientation == Orientation.HORIZONTAL)
		? --horizontalCount
		: --verticalCount;

	// Remove the nodes tagged with the highest index of the given axis from the pane
	List<Node> children = getChildren();
	Node highlight = null;
	for (Node child : children)
	{
	    if (child instanceof Marker && ((Marker)child).getOrientation() == orientation
		    && ((Marker)child).getIndex() == axisNumToRemove)
	    {
		highlight = ((Marker)child).getHighlightShape();
	    }
	}
	// Walking backwards keeps positions valid while nodes are removed.
	for (int index = children.size() - 1; index >= 0; index--)
	{
	    Object userData = children.get(index).getUserData();

	    if (!(userData instanceof Integer)) continue;

	    int numOnAxis = (Integer)userData;

	    if (numOnAxis != axisNumToRemove) continue;

	    Node child = children.get(index);
	    if (child instanceof Marker ? ((Marker)child).getOrientation() != orientation
		    : child != highlight) continue;

	    children.remove(index);
	}
    }

    /**
     * Called after a marker has been added at the given index within the axis.
     */
    protected void checkMarkerSlot(final Marker marker, final int index)
    {
	assert marker != null;
	assert index >= 0;
    }

    /**
     * Remembers the marker being dragged, the number of markers on its axis
     * when the drag began, the value from the last move and where it took the marker.
     */
    private final class DragContext
    {
	// Which marker was clicked
	public final Marker marker;

	// Number of markers on the axis when the drag began
	public final int index;

	// Data to be passed in when a drag operation is ongoing
	public final Object value;

	// Where the last move took a vertical marker, in chart data space; NaN before the first
	public final double position;

	DragContext(final Marker marker,
		final int index,
		final Object value,
		final double position)
	{
	    Preconditions.checkArgument(marker != null);
	    this.marker = marker;
	    this.index = index;
	    this.value = value;
	    this.position = position;
	}
    }
}
