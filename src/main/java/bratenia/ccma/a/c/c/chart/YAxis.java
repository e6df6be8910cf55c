/*
 * Builds the vertical axis along the right side of the canvas: a line, a tinted band for the
 * labels, and one text label plus tick per value. onRefresh rebuilds all children, running when
 * the base refresh triggers fire, when the y scale changes or when chosen spectrum properties
 * change. Tick values are computed in points over the visible data rectangle and shown converted
 * to the current y unit. labelWidth is shared state: it is reset on each refresh and grown by each
 * label as it is laid out, and the axis line and band are bound to it, so the axis shifts left to
 * fit the widest label.
 */
package bratenia.ccma.a.c.c.chart;

import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.convert.Spectrum;
import bratenia.ccma.convert.Spectrum.Property;
import bratenia.ccma.convert.DataSpectrum.DataKind;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.app.ui.markup.format.NumberFormatter;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.core.units.YScale;
import bratenia.ccma.graph.view.GraphState.GraphProperty;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.utils.ColorUtil;

import java.util.LinkedList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.IntegerBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

public final class YAxis extends AxisBase {

    private static final double LABEL_GAP = UiScale.scale(0.3);

    private final NumberFormatter tickFormatter = new NumberFormatter(1, 6);
    private final Line axisLine = new Line();
    private final Rectangle highlight = new Rectangle();
    /**
     * Width of the label band; the axis line's x is the canvas's right edge minus this value.
     */
    private final IntegerProperty labelWidth = new SimpleIntegerProperty();

    private StateListener yScaleListener;
    private Spectrum.Listener spectrumChangeListener;


    /**
     * installSpectrumListener is private both here and in AxisBase, so each class registers its
     * own listeners; dispose removes these before the base removes its own.
     */
    public YAxis(GraphView view) {
        super(view);
        WidgetPane.setWidgetIndex(this, 90);
        bindAxisShape();
        installSpectrumListener();
    }


    // override
    @Override
    public void dispose() {

        removeSpectrumListener();

        super.dispose();
    }


    //----< Events >-------------------------------------------------------------------------------

    private void installSpectrumListener() {
        // Refreshes come from spectrum, zoom and screen-space changes, from the y-scale property
        // and from the spectrum properties listed below.
        setRefreshTriggers(RefreshTrigger.SPECTRUM, RefreshTrigger.ZOOM, RefreshTrigger.SCREEN_SPACE);

        yScaleListener = (observable) -> requestRefresh();
        getChartEvents().addListener(yScaleListener, GraphProperty.YSCALE);

        spectrumChangeListener = ( spectrum, property ) -> requestRefresh();
        getChartEvents().createView().addListener(spectrumChangeListener,
            DataKind.FREQ_DATA,
            Property.VERTICAL_SWEEP,
            Property.CALIB_PEAK,
            Property.PH,
            Property.MAGNET_FREQ
        );
    }
    private void removeSpectrumListener() {
        getChartEvents().removeListener(yScaleListener);
        getChartEvents().createView().removeListener(spectrumChangeListener);
    }


    @Override
    protected NumberFormatter getFormatter() {
        return tickFormatter;
    }


    private void bindAxisShape() {
        final SpectrumPlotCanvas canvas = getChartData();

        // The line runs from the top to the bottom of the plot area at x = canvas maxX -
        // labelWidth.
        axisLine.startXProperty().bind(Bindings.subtract(Bindings.selectInteger(canvas.canvasBoundsProperty(), "maxX"), labelWidth));
        axisLine.startYProperty().bind(Bindings.selectDouble(canvas.plotAreaProperty(), "minY"));
        axisLine.endXProperty().bind(axisLine.startXProperty());
        axisLine.endYProperty().bind(Bindings.selectDouble(canvas.plotAreaProperty(), "maxY"));
        axisLine.strokeProperty().bind(colorProperty());
        axisLine.setStrokeWidth(STROKE_WIDTH);

        highlight.xProperty().bind(axisLine.startXProperty());
        highlight.yProperty().bind(Bindings.selectDouble(getChartData().plotAreaProperty(), "minY"));
        highlight.widthProperty().bind(labelWidth);
        // The height follows the plot area, so the band spans the plot from top to bottom.
        highlight.heightProperty().bind(Bindings.selectDouble(getChartData().plotAreaProperty(), "height"));
        // The band's fill blends the base colour toward white by the threshold, and it is
        // recomputed when the axis colour or the threshold changes.
        highlight.fillProperty().bind(new ObjectBinding<Paint>() {
            {
                super.bind(YAxis.this.colorProperty(), thresholdProperty());
            }

            @Override
            protected Paint computeValue() {
                return ColorUtil.blend(getBaseColor(), Color.WHITE, thresholdProperty().get());
            }
        });
    }


    // Implementation details.


    @Override
    protected void onRefresh() {
        assert getChartData() != null && getChartEvents() != null;

        YScale yUnit = getChartEvents().getYUnit();
        SpectralAxis spectrum = getChartEvents().getSpectrum();
        Rectangle2D bounds = getChartData().getVisibleDataRect();

        // With no spectrum, the children from the previous refresh are left in place.
        if (spectrum != null) {
            final List<Node> children = new LinkedList<Node>();
            children.add(axisLine);
            children.add(highlight);

            // This must happen before any label is added, since each label's listener only raises
            // labelWidth to at least its own needs.
            labelWidth.set(0);
            double tickSpacing = computeTickSpacing(getHost(), false);
            getFormatter().setStep(tickSpacing);

            // Ticks start at 0 points, spaced by the spacing converted to points. E.g. a visible
            // span from -3 to 10 with a spacing of 4 gives 0, then 4 and 8 to the right; -4 is
            // skipped because it lies below -3.
            List<Double> labels = computeTicks(
                bounds.getMinY(),
                bounds.getMaxY(),
                0.0,
                spectrum.convertSizeDelta(yUnit, YScale.PTS, tickSpacing)
            );
            for (int i = 0; i < labels.size(); i++) {
                addTickLabel(labels.get(i), yUnit, children);
            }
            getChildren().setAll(children);
        }
    }


    private void addTickLabel(double label, YScale yUnit, List<Node> children) {
        SpectralAxis spectrum = getChartEvents().getSpectrum();
        SpectrumPlotCanvas dim = getChartData();

        // The tick value is in points, so it is converted to the y unit only for the text shown;
        // its position still uses the value in points.
        double dim_label = spectrum.convertSizeUnit(YScale.PTS, yUnit, label);
        final Text text = new Text(getFormatter().format(dim_label));
        text.setStyle("-fx-font-size: 101%;");
        text.fillProperty().bind(colorProperty());
        // Placement runs only when the text's layout bounds change. The label is right-aligned
        // LABEL_GAP left of the canvas edge and centred on its tick's pixel y; e.g. a canvas maxX
        // of 500, a width of 30 and a gap of 3 give x = 467.
        text.layoutBoundsProperty().addListener((ChangeListener<Bounds>)(observable, oldBounds, newBounds) -> {
            Bounds yAxisBounds = dim.getCanvasBounds();
            int y = (int)dim.toPixel(label, false);
            text.relocate(
                (int)(yAxisBounds.getMaxX() - newBounds.getWidth() - LABEL_GAP),
                (int)(y - newBounds.getHeight() / 2.0)
            );
            // Three gaps plus the margin are added; e.g. width 30, LABEL_GAP 3 and LABEL_MARGIN 4
            // give 43, unless a wider label has already set more.
            labelWidth.set(Math.max(labelWidth.get(),
                                    (int)(newBounds.getWidth() + LABEL_GAP + LABEL_GAP + LABEL_GAP + LABEL_MARGIN)));
        });

        // Labels are shown only while they lie fully inside the plot area.
        text.opacityProperty().bind(Bindings.createIntegerBinding(() -> {
            Rectangle2D windowSpace = dim.getPlotArea();
            Bounds labelSpace = text.getBoundsInParent();
            return windowSpace.getMinY() < labelSpace.getMinY() && windowSpace.getMaxY() > labelSpace.getMaxY() ? 1 : 0;
        }, dim.plotAreaProperty(), text.boundsInParentProperty()));

        // Each tick runs LABEL_MARGIN pixels right from the axis line into the band and shares its
        // label's opacity, so both hide together. Its y is recomputed only on plot-area changes;
        // zoom changes rebuild the ticks through onRefresh.
        Line tick = new Line();
        tick.startXProperty().bind(axisLine.startXProperty());
        tick.endXProperty().bind(Bindings.add(tick.startXProperty(), LABEL_MARGIN));
        tick.startYProperty().bind(new IntegerBinding() {
            {
                super.bind(dim.plotAreaProperty());
            }

            @Override
            protected int computeValue() {
                return (int)dim.toPixel(label, false);
            }
        });
        tick.endYProperty().bind(tick.startYProperty());
        tick.opacityProperty().bind(text.opacityProperty());
        tick.setStrokeWidth(STROKE_WIDTH);
        tick.strokeProperty().bind(colorProperty());

        children.add(text);
        children.add(tick);
    }

}
