/*
 * Lets the user move the CSI center by dragging across the chart, and draws a vertical line under
 * the mouse while the drag lasts. While a spectrum is present, each mouse press or drag is handed
 * to the base drag handling, and the mouse x is stored in visible units in mouseX; a release sets
 * mouseX back to NaN. A binding converts mouseX back to full coordinates to place the line. drag
 * builds the new target with CsiEditor.withDrag and pushes it as an undo step. beforeRefresh
 * disables the overlay when there is no spectrum or when the target calibration is not imaginary.
 */
package bratenia.ccma.csi.panel;

import bratenia.ccma.application.AppConfig;
import bratenia.ccma.application.Limits;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.core.fx.controls.handlers.MouseHandler;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.convert.CalibrationEditor;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.core.view.chart.overlay.DragOverlay;
import bratenia.utils.ranges.DoubleRange;
import bratenia.utils.range.Range;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;

/**
 *  Chart overlay for dragging the CSI position; while dragging, a vertical line
 *  follows the mouse.
 */
final class CsiSelectionOverlay extends DragOverlay {
	/**
	 * Supplies the chart context, the current target and the undo stack.
	 */
	private final CsiTab owner;
    private DoubleProperty mouseX = new SimpleDoubleProperty(Double.NaN); // mouse X in visible units, NaN when not dragging
    
	public CsiSelectionOverlay(CsiTab owner) {
		super(owner.getChartContext(), true);
		this.owner = owner;
		WidgetPane.setWidgetIndex(this, 31);
		buildNodes();
		bindEvents();
	}

    @Override
    public void dispose() {
		unbindEvents();
		super.dispose();
	}
    
	private void bindEvents() {
		// A spectrum change, a change of screen space or a zoom each requests a refresh, so
		// beforeRefresh checks the disabled conditions again.
		setRefreshTriggers(RefreshTrigger.SPECTRUM, RefreshTrigger.SCREEN_SPACE, RefreshTrigger.ZOOM);
		MouseHandler dragPan = event -> {
			// One handler serves press, release and drag events and tells them apart by event
			// type.
			if ((event.getEventType() == MouseEvent.MOUSE_PRESSED ||
                 event.getEventType() == MouseEvent.MOUSE_DRAGGED) ) {
				// interaction only proceeds while a spectrum is available
				if (getChartEvents().getSpectrum() != null) {
					handleDragEvent(event);
					// The position is stored only after the event has been handled; the stored
					// value is in visible units, and the line binding converts it back.
					mouseX.set(getChartData().toVisible(event.getX(), true));				
				}
			} else if (event.getEventType() == MouseEvent.MOUSE_RELEASED) {
				// NaN moves the line to the far off-screen x in the binding.
				mouseX.set(Double.NaN);
			}
		};
		// The same handler is registered for press, release and drag.
		setOnMousePressed(dragPan);
		setOnMouseReleased(dragPan);
		setOnMouseDragged(dragPan);
	}
	
	private void unbindEvents() {
		// Called without arguments, this clears every refresh trigger set in bindEvents.
		setRefreshTriggers();
		setOnMousePressed(null);
		setOnMouseReleased(null);
	}

	@Override
	protected void beforeRefresh() {
		super.beforeRefresh();
		// Each condition is set or cleared on every refresh under its own reason key, so one
		// condition can clear while the other stays.
		setDisabledIf(getChartEvents().getSpectrum() == null, "no-spectrum-available");
		setDisabledIf( ! owner.getTarget().getCalibration().isImaginary(), "csi-isnt-imaginary");
	}
    
	@Override
	public Object drag(Node node, Point2D dragBeginPt, Point2D dragEndPt, Object dragUndoState) {
		final SpectralAxis axis = owner.getChartContext().getOverlayProcessor().getSpectralAxis();
		final SpectrumPlotCanvas chartData = getChartData();
		
		// Both points are converted to visible units first, so withDrag moves the center by a
		// distance in visible units.
		final Point2D dragBeginVis  = chartData.toVisiblePoint(dragBeginPt);     // visible point where drag started
		final Point2D targetCenterVis = chartData.toVisiblePoint(dragEndPt); // placed under the mouse
		// The current target is saved before the push so it can be restored if the viewport check
		// fails.
		final CalibrationEditor targetEditor = owner.getTarget();

		// perform drag
		final CalibrationEditor dragTargetEditor = CsiEditor.withDrag(owner, dragBeginVis, targetCenterVis);
		// The flag passed to pushUndo is true only when no drag undo state was passed in.
		owner.pushUndo(dragTargetEditor, dragUndoState == null);
		
		DoubleRange allowedRange;
		allowedRange = Limits.PPM_RANGE;
		final Rectangle2D viewport = chartData.getViewport();
		// The viewport's x range is converted from points to ppm; the drag is kept only if that
		// whole range lies inside PPM_RANGE.
		boolean targetVisible = allowedRange.contains((Range) axis.convertRange(
					Unit.PTS, Unit.PPM, new DoubleRange(viewport.getMinX(), viewport.getMaxX())));
		if ( ! targetVisible) {
			// the viewport is outside the allowed range: restore the previous target
			owner.pushUndo(targetEditor, false);		
		}
		// The same value is returned whether the drag was kept or reverted.
		return Boolean.TRUE;
	}
    
    void refreshNodes() {
        refresh();
    }

    private void refresh() {
        requestRefresh();
    }

	private void buildNodes() {
		// get required environment objects
		final SpectrumPlotCanvas chartData = getChartData();
		final ReadOnlyObjectProperty boundsProperty = chartData.boundsProperty();
		final ReadOnlyObjectProperty plotAreaProperty = chartData.plotAreaProperty();

		// background rectangle
		final Rectangle bkgd = new Rectangle();
		// The invisible rectangle covers the strip below the plot area: it starts at the plot's
		// bottom edge, and its height is the bounds height minus the plot height, so bounds of 400
		// and a plot of 350 give a 50 px strip.
		bkgd.xProperty().bind(Bindings.selectDouble(plotAreaProperty, "minX"));        // left
		bkgd.yProperty().bind(Bindings.selectDouble(plotAreaProperty, "maxY"));        // bottom
		bkgd.widthProperty().bind(Bindings.selectDouble(plotAreaProperty, "width"));
		bkgd.heightProperty().bind(Bindings.selectDouble(boundsProperty, "height").
                                   subtract(Bindings.selectDouble(plotAreaProperty, "height")));
		// At opacity 0 the rectangle is not seen but still receives mouse events and shows the
		// move cursor.
		bkgd.setOpacity(0);
		bkgd.setCursor(Cursor.MOVE);
		
		// vertical line following the mouse; its X is converted back to full coordinates
		Line selectionLine = new Line();
        // The line's x is recomputed when the mouse value, the plot area or the zoom viewport
        // changes, so the line stays on the same visible x after a zoom.
        selectionLine.startXProperty().bind(new DoubleBinding() {
            { super.bind( mouseX,
                          chartData.plotAreaProperty(),
                          chartData.zoomViewportProperty() );
            }
            protected double computeValue() {
                final double mouse = mouseX.get();
                return Double.isInfinite(mouse) || Double.isNaN(mouse)
                    ? -9.999999E06 // far off-screen
                    : chartData.toFull(mouse, true);
            }
        });
        // Binding the end x to the start x keeps the line vertical.
        selectionLine.endXProperty().bind(selectionLine.startXProperty());
        selectionLine.startYProperty().bind(Bindings.selectDouble(plotAreaProperty, "minY"));    // top
        selectionLine.endYProperty().bind(Bindings.selectDouble(plotAreaProperty, "maxY"));      // bottom
		selectionLine.setStroke(AppConfig.palette.getColor("processor.color.csi"));
		selectionLine.setStrokeWidth(1);
		// Visibility compares mouseX with the off-screen x, with a tolerance of 0.
		selectionLine.visibleProperty().bind(Bindings.equal(mouseX, -9.999999E06, 0).not());
		// The line takes no mouse events, so presses reach the overlay beneath it.
		selectionLine.setMouseTransparent(true);
		
		// The rectangle is added first, so the line is drawn above it.
		getChildren().addAll(bkgd, selectionLine);
	}
}
