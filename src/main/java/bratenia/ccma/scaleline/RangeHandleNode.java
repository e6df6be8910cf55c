package bratenia.ccma.scaleline;

import bratenia.ccma.effect.ShimCorrection;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.chart.overlaybase.LayoutRefreshingNode;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor.LineId;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.IntegerBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.Line;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Rectangle;

/**
 * Handles at the left and right ends of the range of a shim correction;
 * dragging them changes that range.
 */
final class RangeHandleNode extends LayoutRefreshingNode {

    /**
     * Widths are scaled UI units converted to whole pixels.
     */
    private static final int handleWidth = UiScale.toPixels(4.0d / 3.0d);
    private static final int handleOffset = UiScale.toPixels(2.0d / 3.0d);

    private final ScaleLineTool tool;
    
    // Graph space x-locations of the range ends, which the handles follow.
    private DoubleProperty minBound = new SimpleDoubleProperty(0);
    private DoubleProperty maxBound = new SimpleDoubleProperty(0);

    // Screen x-locations of the left and right handles.
    private IntegerBinding minX = null;
    private IntegerBinding maxX = null;

    RangeHandleNode(ScaleLineTool tool) {
        super(tool.getHost(), true);
        this.tool = tool;
        setLineId(LineId.PROC_TOOL_LINE_ID);
        // Index 92 is shared with the axis triangles.
        WidgetPane.setWidgetIndex(this, Integer.valueOf(92));
        // The bindings and nodes must exist before the bounds are set from the target.
        updateFromLegend();
        updateRange();
    }

    @Override
    public void reset() {
        super.reset();
    }

    /// ============================================================================
    /// Event Handlers

    /**
     * Sets the range bounds from the current shim correction and requests a refresh.
     */
    void updateRange() {
        ShimCorrection sc = (ShimCorrection) tool.getTarget();
        double x = sc.getCenter();
        double width = sc.getRange();
        // The range extends on both sides of the center, e.g. center 100 and range 10 give bounds
        // 90 and 110.
        minBound.set(x - width);
        maxBound.set(x + width);

        requestRefresh();
    }

    /**
     * Changes the range of the correction; the direction depends on
     * which handle is being dragged.
     */
    @Override
    public Object drag(Node node, Point2D start, Point2D end, Object token) {
        SpectrumPlotCanvas chart = tool.getHost().getProcessingPanel();
        Point2D g_start = chart.toGraph(start);
        Point2D g_end = chart.toGraph(end);
        // Only the left handles carry the user data marker.
        boolean left_handle = node.getUserData() == Boolean.TRUE; 
        // A null token marks the first step of a drag, which opens a new undo entry.
        boolean is_first = token == null;
        ShimCorrection sc = ScaleMath.adjustOffset(tool, g_start, g_end, left_handle);
        tool.pushUndo(sc,is_first);        
        return Boolean.TRUE;
    }



    /// ============================================================================
    /// Render

    /**
     * Creates the screen position bindings of the handles and builds the handle nodes.
     */
    private void updateFromLegend() {
        final SpectrumPlotCanvas w = getChart();

        // Each binding recomputes the screen x whenever the transform, the bound or the chart
        // bounds change.
        minX = new IntegerBinding() {
            { super.bind(w.transformProperty(), minBound, w.boundsProperty());}
            @Override
            protected int computeValue() {
                // The screen position is truncated to a whole pixel.
                return (int) w.toScreenX(minBound.get(), true);
            }
        };
        maxX = new IntegerBinding() {
            { super.bind(w.transformProperty(), maxBound, w.boundsProperty());}
            @Override
            protected int computeValue() {
                return (int) w.toScreenX(maxBound.get(), true);
            }
        };
        buildTriangles();
        buildRangeLines();
        buildGrips();
    }

    /**
     * Builds the triangular indicators used to adjust this shim correction's range.
     */
    private void buildTriangles() {
        SpectrumPlotCanvas chart = getChart();

        int t_length = RangeHandleNode.handleOffset;
        // The triangle is half as tall as it is long, centred on the bottom of the chart.
        int t_width = t_length / 2;
        IntegerBinding t_y = Bindings.selectInteger(chart.boundsProperty(), "maxY");

        // Left Handle
        Path left_tri = new Path();

        MoveTo l_move = new MoveTo();
        l_move.xProperty().bind(minX);
        l_move.yProperty().bind(t_y);

        LineTo l_line_1 = new LineTo();
        // The left triangle points right, with its tip on the range end and its base outside the
        // range.
        l_line_1.xProperty().bind(minX.subtract(t_length));
        l_line_1.yProperty().bind(t_y.subtract(t_width));

        LineTo l_line_2 = new LineTo();
        l_line_2.xProperty().bind(minX.subtract(t_length));
        l_line_2.yProperty().bind(t_y.add(t_width));

        left_tri.getElements().setAll(l_move, l_line_1, l_line_2, new ClosePath());

        // Right Handle
        Path right_tri = new Path();

        MoveTo r_move = new MoveTo();
        r_move.xProperty().bind(maxX);
        r_move.yProperty().bind(t_y);

        LineTo r_line_1 = new LineTo();
        // The right triangle mirrors the left one, with its base to the right of the range end.
        r_line_1.xProperty().bind(maxX.add(t_length));
        r_line_1.yProperty().bind(t_y.subtract(t_width));

        LineTo r_line_2 = new LineTo();
        r_line_2.xProperty().bind(maxX.add(t_length));
        r_line_2.yProperty().bind(t_y.add(t_width));

        right_tri.getElements().setAll(r_move, r_line_1, r_line_2, new ClosePath());

        // Dual config.
        left_tri.fillProperty().bind(colorProperty());
        right_tri.fillProperty().bind(colorProperty());
        left_tri.setStroke(null);
        right_tri.setStroke(null);
        // The triangles catch the mouse so they can be dragged; the range lines do not.
        left_tri.setMouseTransparent(false);
        right_tri.setMouseTransparent(false);

        // Marks the left handle for the drag handler.
        left_tri.setUserData(Boolean.TRUE);
        
        getChildren().addAll(left_tri, right_tri);

    }

    /**
     * Builds the lines that indicate the left and right extent of the current range of the shim correction. 
     */
    private void buildRangeLines() {
        final ReadOnlyObjectProperty bounds = getChart().boundsProperty();
        Line left = new Line();
        left.startXProperty().bind(minX);
        left.endXProperty().bind(minX);
        left.startYProperty().bind(Bindings.selectInteger(bounds, "minY"));
        left.endYProperty().bind(Bindings.selectInteger(bounds, "maxY"));

        Line right = new Line();
        right.startXProperty().bind(maxX);
        right.endXProperty().bind(maxX);
        // The right line shares the left line's vertical extent, so both span the whole chart
        // height.
        right.startYProperty().bind(left.startYProperty());
        right.endYProperty().bind(left.endYProperty());

        left.strokeProperty().bind(colorProperty());
        right.strokeProperty().bind(colorProperty());
        left.setStrokeWidth(2.0);
        right.setStrokeWidth(2.0);
        // The lines ignore the mouse so drags reach the grips and triangles.
        left.setMouseTransparent(true);
        right.setMouseTransparent(true);
        
        getChildren().addAll(left, right);

    }

    /**
     * Builds invisible grab areas at the left and right ends of the range.
     */
    private void buildGrips() {
        final int width = handleWidth;
        final int half_width = handleWidth / 2;
        final ReadOnlyObjectProperty bounds = getChart().boundsProperty();

        Rectangle left = new Rectangle();
        // Each grip is centred on its range end.
        left.xProperty().bind(minX.subtract(half_width));
        left.setWidth(width);
        left.yProperty().bind(Bindings.selectInteger(bounds, "minY"));
        left.heightProperty().bind(Bindings.selectInteger(bounds, "height"));

        Rectangle right = new Rectangle();
        right.xProperty().bind(maxX.subtract(half_width));
        right.setWidth(width);
        right.yProperty().bind(left.yProperty());
        right.heightProperty().bind(left.heightProperty());

        left.setMouseTransparent(false);
        right.setMouseTransparent(false);
        // Grips are fully transparent but still receive mouse events.
        left.setOpacity(0.0);
        right.setOpacity(0.0);
        left.setCursor(Cursor.W_RESIZE);
        right.setCursor(Cursor.E_RESIZE);

        // Marks the left grip for the drag handler.
        left.setUserData(true);
    
        getChildren().addAll(left, right);
    }

}
