package bratenia.ccma.a.c.c.chart;

import bratenia.ccma.convert.DataSpectrum;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.convert.Spectrum;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.app.ui.markup.format.DoubleConverter;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.chart.overlaybase.LayoutRefreshingNode;
import bratenia.utils.ColorUtil;

import java.util.LinkedList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.IntegerBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

/**
 * Plots Axis tick marks across the plot canvas.
 */
public final class AxisTicks
        extends AxisBase {
    // ~ Instance fields
    // --------------------------------------------------------

    /**
     * The converter used to drop extra decimal digits as the tick marks get
     * closer together.
     */
    private final DoubleConverter tickSpacing = new DoubleConverter(1,
            8);

    /**
     * The horizontal line at the top of the axis.
     */
    private final Line axisLine;

    // Constants ----------------------------------------------------------------

    /**
     * The amount of blank space on the top & bottom of the text within the
     * axis.
     */
    private static final double labelPadding = UiScale.scale(0.1);

    /**
     * Tallest label height plus padding and margin seen since the last refresh; it is reset to
     * zero in onRefresh and only grows as labels report their bounds.
     */
    private final IntegerProperty labelHeight = new SimpleIntegerProperty();

    /**
     * A rectangle that fills the axis background.
     */
    private final Rectangle backgroundRect = new Rectangle();

    /**
     * Kept in a field so that detach can remove exactly this listener instance.
     */
    private StateListener xScaleListener;

    /**
     * Kept in a field so that detach can remove exactly this listener instance.
     */
    private Spectrum.Listener spectrumListener;
    /** The spectrum the listener was added to; null while the graph has none (see StackSlider). */
    private SpectralAxis listenedSpectrum;

    // ~ Constructors
    // -----------------------------------------------------------

    /**
     * Creates and initializes the axis tick marks.
     *
     * @param graphView The graph view and host of this control
     */
    public AxisTicks(final GraphView graphView) {
        super(graphView);

        // Initialize instance fields.
        axisLine = new Line();
        bindShapes();

        // Initialize the axis tick marks.
        WidgetPane.setWidgetIndex(this, Integer.valueOf(90));
        // Listeners are registered last, after the shapes are bound, so that any refresh they
        // trigger finds the axis line and background already wired.
        installSpectrumListener();
    } // end constructor

    // ~ Methods ----------------------------------------------------------------

    /**
     * Releases all references to other objects in preparation for this object to
     * be garbage collected.
     */
    @Override
    public void detach() {
        // Listeners go before the base detach, while the chart events and spectrum are still
        // reachable.
        removeSpectrumListener();
        super.detach();
    } // end method detach

    private void installSpectrumListener () {
        // Enable calculation refresh based on changes made to these properties:
        setRefreshTriggers(LayoutRefreshingNode.RefreshTrigger.SPECTRUM, LayoutRefreshingNode.RefreshTrigger.ZOOM,
                LayoutRefreshingNode.RefreshTrigger.SCREEN_SPACE);

        xScaleListener = value -> requestRefresh();
        // A change of X scale alters label values and spacing, so it forces a full rebuild of the
        // ticks.
        getChartEvents().addListener(xScaleListener, GraphState.GraphProperty.XSCALE);
        spectrumListener = (s, property) -> requestRefresh();
        // Calibration, phase, magnet frequency and frequency data all move the ppm or Hz positions
        // of points, so each one triggers a rebuild.
        if ((listenedSpectrum = getChartEvents().getSpectrum()) != null) listenedSpectrum.addListener(spectrumListener, Spectrum.Property.CALIB_PEAK,
                Spectrum.Property.PH, Spectrum.Property.MAGNET_FREQ, DataSpectrum.DataKind.FREQ_DATA,
                Spectrum.Property.FREQ_DOMAIN_SIZE);
    }

    private void removeSpectrumListener () {
        getChartEvents().removeListener(xScaleListener);
        if (listenedSpectrum != null) listenedSpectrum.removeListener(spectrumListener);
    }

    /**
     * Allows subclasses to modify the number formatting used to draw axis tick
     * marks.
     *
     * @return the number formatter used to remove extra tick mark digits
     */
    @Override
    protected DoubleConverter getFormatter() {
        return tickSpacing;
    }

    private void bindShapes() {
        SpectrumPlotCanvas segment = getChartData();
        axisLine.startXProperty().bind(
                Bindings.selectDouble(segment.viewportProperty(), "minX"));
        // The axis line sits labelHeight above the bottom of the canvas, so it rises as taller
        // labels are measured.
        axisLine.startYProperty().bind(
                Bindings.subtract(Bindings.selectInteger(segment.canvasBoundsProperty(), "maxY"), labelHeight));
        axisLine.endXProperty().bind(
                Bindings.selectDouble(segment.viewportProperty(), "maxX"));
        // End Y follows start Y, which keeps the line horizontal.
        axisLine.endYProperty().bind(axisLine.startYProperty());
        axisLine.strokeProperty().bind(foregroundProperty());
        axisLine.setStrokeWidth(STROKE_WIDTH);

        backgroundRect.xProperty()
                .bind(Bindings.selectDouble(getChartData().viewportProperty(), "minX"));
        // The background starts at the axis line and extends labelHeight downward, covering the
        // label band.
        backgroundRect.yProperty().bind(axisLine.startYProperty());
        backgroundRect.widthProperty().bind(
                Bindings.selectDouble(getChartData().canvasBoundsProperty(), "width"));
        backgroundRect.heightProperty().bind(labelHeight);

        // Set the fill property based on the current colors.
        backgroundRect.fillProperty().bind(new ObjectBinding<Paint>() {
            { // initialize the binding
                // The binding depends on the foreground and legend values, but the fill itself
                // uses the background color, so it recomputes whenever either dependency changes.
                super.bind(foregroundProperty(), thresholdProperty());
            }

            protected Paint computeFill () {
                // The background color is blended toward white by the legend value, so the label
                // band stays a lighter shade of the background.
                return ColorUtil.blend(getBackgroundColor(),
                        Color.WHITE, thresholdProperty().get());
            } // end method computeFill

            @Override
            protected Paint computeValue () {
                return computeFill();
            } // end method computeValue
        });
    } // end method bindShapes

    /**
     * Rebuilds the tick marks and axis labels from the current state of the
     * graph.
     */
    @Override
    protected void onRefresh () {
        // Both the canvas and the chart events are needed below; the base class is expected to
        // supply them before any refresh.
        assert getChartData() != null && getChartEvents() != null;

        Unit unit = getChartEvents().getXUnit();
        SpectralAxis domain = getChartEvents().getSpectralAxis();
        Rectangle2D rect = getChartData().getDataWindow();
        // With no spectral axis the children stay as they are, so the previous ticks remain on
        // screen.
        if (domain != null) {
            // Collect the nodes that make up the axis.
            final List<javafx.scene.Node> children = new LinkedList<>();
            children.add(axisLine);
            children.add(backgroundRect);
            // Reset before the labels are laid out; each label's bounds listener then raises the
            // height to the tallest one.
            labelHeight.set(0);
            double spacing = computeTickSpacing(getHost(), true);
            // The formatter resolution follows the tick spacing, so closer ticks show only the
            // decimals needed to tell them apart.
            getFormatter().setResolution(spacing);
            double min = rect.getMinX();
            double max = rect.getMaxX();
            // Spacing is in display units, while tick positions are worked out in points, so the
            // distance is converted first.
            double delta = domain.convertDistance(unit, Unit.PTS, spacing);
            // Only ppm and Hz ticks are aligned to the axis shift; with any other unit the grid
            // starts at zero.
            double shift = unit == Unit.PPM || unit == Unit.HZ ? domain.getShift() : 0.0;
            List<Double> ticks = computeTicks(min, max, shift, delta);

            // Add shapes for each axis label.
            for (int i = 0; i < ticks.size(); i++) {
                // Start laying out the next item.
                addTick(ticks.get(i), unit, children);
            } // end for each axis label

            // Replace the children with the new list of children.
            getChildren().setAll(children);
        } // end if the spectral axis is available

    } // end method onRefresh

    /**
     * Adds two shapes to the list for the given position and units.
     *
     * @param position the plot point where the label and tick will be centered
     * @param unit     the position measurement units
     * @param shapes   the list that will have the new shapes added to it.
     */
    private void addTick (final double position,
            final Unit unit,
            final List<javafx.scene.Node> shapes) {
        SpectralAxis domain = getChartEvents().getSpectralAxis();
        SpectrumPlotCanvas segment = getChartData();

        // Create the label text.
        Text text = new Text(
                getFormatter().format(domain.convertPosition(Unit.PTS, unit, position)));
        // A font size just above 100% is set explicitly here and is not inherited.
        text.setStyle("-fx-font-size: 101%;");
        text.fillProperty().bind(foregroundProperty());

        // When the bounds change, the text needs to be re-positioned.
        text.layoutBoundsProperty().addListener(
                (ov, oldBounds, newBounds) -> {
                    // The canvas is read when the listener fires, so the position reflects the
                    // current bounds and not those at creation time.
                    Bounds gridBounds = segment.getCanvasBounds();

                    // Perform layout calculations and apply them.
                    int leftX = (int) segment.toPixelX(position,
                            true);
                    // The label's top sits one padding above the bottom of the canvas.
                    int topY = (int) (gridBounds.getMaxY()
                            - newBounds.getHeight() - labelPadding);
                    // The label is centered on the tick's pixel X; pixel values are cast to int so
                    // the text lands on whole pixels.
                    text.relocate(
                            (int) (leftX - newBounds.getWidth() / 2.0),
                            topY);
                    // Height is label height plus three paddings plus LABEL_MARGIN. With height
                    // 12, padding 1 and margin 4, that gives 19. Taking the max keeps the tallest
                    // label.
                    labelHeight.set(Math.max(labelHeight.get(),
                            (int) (newBounds.getHeight() + labelPadding
                                    + labelPadding + labelPadding + LABEL_MARGIN)));
                });

        // Hide the text when it does not fit entirely between the current
        // left & right bounds.
        text.opacityProperty().bind(

                Bindings.createIntegerBinding(() -> {
                    Rectangle2D windowBounds = segment.getPlotArea();
                    Bounds textBounds = text.getBoundsInParent();
                    // Opacity is 1 only when the label lies strictly inside the plot area (pixels,
                    // as the label's bounds); a label that touches either edge is hidden.
                    return windowBounds.getMinX() < textBounds.getMinX()
                            && windowBounds.getMaxX() > textBounds.getMaxX()
                                    ? 1
                                    : 0;
                }, segment.plotAreaProperty(),
                        text.boundsInParentProperty()));

        // Each tick needs a line from the axis down to the grid.
        Line line = new Line();
        // The tick X is recomputed only when the viewport changes, which keeps the tick aligned
        // with its label during zoom and pan.
        line.startXProperty().bind(new IntegerBinding() {
            { // Initialize the binding.
                super.bind(segment.viewportProperty());
            }

            @Override
            protected int computeValue () {
                return (int) segment.toPixelX(position,
                        true);
            }
        });
        line.endXProperty().bind(line.startXProperty());

        line.startYProperty().bind(axisLine.startYProperty());
        // The tick runs LABEL_MARGIN pixels down from the axis line.
        line.endYProperty().bind(Bindings.add(line.startYProperty(), LABEL_MARGIN));
        // Each tick needs the same opacity value as the text.
        line.opacityProperty().bind(text.opacityProperty());
        line.setStrokeWidth(STROKE_WIDTH);
        line.strokeProperty().bind(foregroundProperty());

        // Text goes in before its line, so the line is drawn on top of the text.
        shapes.add(text);
        shapes.add(line);
    } // end method addTick
} // end class AxisTicks
