/*
 * Draws a draggable pivot marker over the spectrum plot for the phasing tool: a vertical line
 * across the plot area, a filled triangle below its bottom edge and an invisible grab strip. All
 * three are placed by one shared screen-x binding. The binding maps the pivot position, held in
 * model x units, to a pixel column and recomputes when the x axis or plot area changes, so the
 * shapes follow zooming and resizing. PivotPhasingModel calls syncWithTarget when its target
 * changes. Dragging turns the pointer's model x into a new pivoted Phasing that is pushed through
 * that model's undo stack.
 */
package bratenia.ccma.phase;

import bratenia.ccma.effect.Phasing;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;
import bratenia.ccma.chart.overlaybase.LayoutRefreshingNode;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.widget.WidgetPane;

import javafx.beans.Observable;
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
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Rectangle;

public class PivotHandle extends LayoutRefreshingNode
{
    private final PivotPhasingModel pivot;
    /**
     * Pivot in model x units; in this class only syncWithTarget writes it, and the screenX binding
     * depends on it.
     */
    private DoubleProperty position = new SimpleDoubleProperty(0);
    private IntegerBinding screenX = null;

    /**
     * Both sizes come from UiScale, so the grab strip and the triangle scale with the UI.
     */
    private static final int handleWidth = UiScale.scaleInt(4 / 3.0);
    private static final int triangleSize = UiScale.scaleInt(2 / 3.0);

    PivotHandle(PivotPhasingModel pivot)
    {
        super(pivot.getHost(), true);
        this.pivot = pivot;

        setLineId(OverlayLinesProcessor.LineId.PROC_TOOL_LINE_ID);
        WidgetPane.setWidgetIndex(this, 92);

        // Must run before syncWithTarget, because it creates screenX and the shapes that the
        // position update then moves.
        updateFromLegend();
        // Sets the initial position and visibility from the target's pivot.
        syncWithTarget();
    }

    @SuppressWarnings("unchecked")
    private void updateFromLegend()
    {
        final SpectrumPlotCanvas canvas = getChartData();

        // Recomputed when the x axis, the pivot position or the plot area changes; the cast drops
        // the fraction, so all three shapes share one whole pixel column.
        screenX = new IntegerBinding()
        {
            {
                super.bind(canvas.xAxisProperty(), position, canvas.plotAreaProperty());
            }

            @Override
            protected int computeValue()
            {
                return (int) canvas.toScreenX(position.get(), true);
            }
        };

        // Children are added in this order, so the line is drawn first and the grab rectangle
        // last, on top.
        buildLine();
        buildTriangle();
        buildRectangle();
    }

    @SuppressWarnings("unchecked")
    private void buildLine()
    {
        ReadOnlyObjectProperty plot = getChartData().plotAreaProperty();

        Line lineNode = new Line();
        lineNode.startXProperty().bind(screenX);
        lineNode.endXProperty().bind(screenX);
        // The line spans the plot area from minY to maxY and ignores the mouse, so presses reach
        // the triangle or the grab rectangle.
        lineNode.startYProperty().bind(Bindings.selectInteger(plot, "minY"));
        lineNode.endYProperty().bind(Bindings.selectInteger(plot, "maxY"));
        lineNode.strokeProperty().bind(colorProperty());
        lineNode.setStrokeWidth(1.0);
        lineNode.setMouseTransparent(true);

        getChildren().addAll(lineNode);
    }

    @SuppressWarnings("unchecked")
    private void buildTriangle()
    {
        SpectrumPlotCanvas canvas = getChartData();
        int height = triangleSize;
        // Integer division happens first: a triangleSize of 10 gives 10 / 3 = 3, then 6, so the
        // base runs from screenX - 6 to screenX + 6.
        int width = height / 3 * 2;

        IntegerBinding startY = Bindings.selectInteger(canvas.plotAreaProperty(), "maxY");

        Path path = new Path();
        // The apex sits on the plot's bottom edge (maxY), and the two base corners lie height
        // pixels further down on either side of screenX.
        MoveTo orgin = new MoveTo();
        orgin.xProperty().bind(screenX);
        orgin.yProperty().bind(startY);

        LineTo left = new LineTo();
        left.xProperty().bind(screenX.subtract(width));
        left.yProperty().bind(startY.add(height));

        LineTo right = new LineTo();
        right.xProperty().bind(screenX.add(width));
        right.yProperty().bind(startY.add(height));

        ClosePath closePath = new ClosePath();

        path.getElements().setAll(orgin, left, right, closePath);
        path.fillProperty().bind(colorProperty());
        path.setStroke(null);
        path.setMouseTransparent(false);
        path.setUserData(Boolean.TRUE);

        getChildren().addAll(path);
    }

    @SuppressWarnings("unchecked")
    private void buildRectangle()
    {
        int width = handleWidth;
        // Centres the strip on the line; with a handleWidth of 5, xOffset is 2 and the strip
        // covers screenX - 2 to screenX + 3.
        int xOffset = handleWidth / 2;

        ReadOnlyObjectProperty plot = getChartData().plotAreaProperty();

        Rectangle handle = new Rectangle();
        handle.xProperty().bind(screenX.subtract(xOffset));
        handle.setWidth(width);
        handle.yProperty().bind(Bindings.selectInteger(plot, "minY"));
        handle.heightProperty().bind(Bindings.selectInteger(plot, "height"));
        handle.setMouseTransparent(false);
        // Fully transparent but still mouse-sensitive, so it widens the drag target around the
        // one-pixel line and shows a resize cursor.
        handle.setOpacity(0.0);
        handle.setCursor(Cursor.W_RESIZE);

        getChildren().addAll(handle);
    }

    void syncWithTarget()
    {
        Phasing state = pivot.getTarget();
        // The class name is the key passed with the hidden flag; the handle is hidden whenever the
        // target phasing is not pivoted.
        setHidden(!state.isPivoted(), getClass().getName());
        position.set(state.getPivot());
        refreshLayout();
    }

    @Override
    public Object onDrag(Node n, Point2D startPoint, Point2D point, Object captureData)
    {
        SpectrumPlotCanvas canvas = (SpectrumPlotCanvas) pivot.getHost().getProcessingPanel();
        // The drag point is converted to model coordinates, so the new pivot is in the same x
        // units as Phasing.getPivot.
        Point2D modelPoint = canvas.toModel(point);

        // With null captureData, add is true and pushUndo starts a new undo step; the TRUE
        // returned below is a non-null value for use as captureData, for which add is false.
        boolean add = captureData == null;
        Phasing phaseData = pivot.getTarget();
        assert phaseData.isPivoted();
        // Keeps both phase orders and replaces only the pivot x, marking the result as pivoted.
        Phasing pivoted = new Phasing(phaseData.getZeroOrderPhase(), phaseData.getFirstOrderPhase(), true, modelPoint.getX());
        pivot.pushUndo(pivoted, add);

        return Boolean.TRUE;
    }
}
