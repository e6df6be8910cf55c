package bratenia.ccma.stack.overlay;

import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.units.YScale;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.app.ui.fx.event.DialogEventFilter;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.a.c.c.chart.AxisBase;
import bratenia.ccma.chart.overlaybase.LayoutRefreshingNode;
import bratenia.ccma.overlay.Overlay;
import bratenia.ccma.overlay.OverlayContext;
import bratenia.ccma.overlay.OverlayListener;
import bratenia.ccma.overlay.OverlayState;
import bratenia.ccma.widget.WidgetPane;
import bratenia.utils.ColorUtil;
import bratenia.utils.events.FxThreads;

import java.nio.file.Path;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.IntegerBinding;
import javafx.beans.binding.NumberBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.Line;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

/**
 * A slider along the left edge of the chart that sets the amount by which
 * the overlay plots are stacked.  The slider is shown only while a spectrum
 * is loaded, stacking is turned on and overlays exist, and refreshes each
 * time an overlay is removed or added.
 * <p/>
 * While sliding along the spectrum, the overlays move in relation.
 */
public final class StackSlider extends LayoutRefreshingNode
{
    /**
     * Sizes in pixels, derived from the em size at class load time.
     */
    protected static final int lineWidth = AxisBase.STROKE_WIDTH,
        thinLineWidth = UiScale.emPixels(1 / 6.0);
    private static final int rectangleWidth = UiScale.emPixels(1.6),
        collapsedSpacing = UiScale.emPixels(5 / 12.0), expandedSpacing = UiScale.emPixels(4 / 6.0);

    private final OverlayContext session;

    // Amount to which this overlay plots are risen above their default zero offset
    private DoubleProperty amount = new SimpleDoubleProperty(0.0);

    // Animates the spacing between the three slider lines
    private final DoubleProperty spacing = new SimpleDoubleProperty(collapsedSpacing);
    private final Timeline spacingTimeline = new Timeline(
        new KeyFrame(Duration.ZERO,   new KeyValue(spacing, collapsedSpacing)),
        new KeyFrame(Duration.millis(120), new KeyValue(spacing, expandedSpacing))
    );

    private AmountListener amountListener;
    private OverlayListener overlayListener;
    private StateListener stateListener;
    private DialogEventFilter mouseHandler;
    /** Whether the last press started a drag of this slider. */
    private boolean dragging;
    private ChangeListener visibleListener;
    private ChangeListener amountChangeListener;


    public StackSlider(OverlayContext session)
    {
        super(session, true);

        this.session = session;

        buildShapes();
        // Registers all listeners; dispose undoes each of them through removeListeners.
        registerListeners();
        requestRefresh();

        // The other way to set the offset: the slider's menu asks for it in a dialog.
        final MenuItem stackItem = new MenuItem(CommonMessages.stackOverlaysActionName$);
        stackItem.setOnAction(e -> askAmount());
        setContextMenu(new ContextMenu(stackItem));
    }

    /** Asks for the offset (SI) in a {@link StackOverlaysDialog} and stacks the overlays by it. */
    private void askAmount()
    {
        final Object si = new StackOverlaysDialog(session).show().getResult();
        if (si != null)
        {
            final SpectralAxis axis = session.getState().getSpectralAxis();
            session.getState().getOverlayCache().setAmount(axis.convertSizeUnit(YScale.SI, YScale.PTS, ((Number) si).doubleValue()));
        }
    }

    /** Presses on the slider are its own: they claim the drag, so the plot draws no zoom box meanwhile. */
    @Override
    public Object onDrag(final Node target, final Point2D last, final Point2D current, final Object lastState)
    {
        return Boolean.TRUE;
    }

    @Override
    public void dispose()
    {
        // Detaches every listener from the shared state before the base dispose, so the state
        // keeps no reference to this slider.
        removeListeners();

        super.dispose();
    }


    private void registerListeners()
    {
        // Refresh when the amount of stacking changes
        amountListener = new AmountListener()
        {
            @Override
            public void amountChanged(double amount)
            {
                requestRefresh();
            }


            @Override
            public void weightChanged(Overlay overlay, double weight)
            {
                // Do nothing
            }
        };
        session.getState().getOverlayCache().addListener(amountListener);

        // Refresh when overlays are added or removed
        overlayListener = new OverlayListener()
        {
            @Override
            public void overlayRemoved(Overlay overlay)
            {
                requestRefresh();
            }


            @Override
            public void overlayAdded(Overlay overlay, String name, SpectralAxis axis, Path path)
            {
                requestRefresh();
            }
        };
        session.getState().getOverlays().addOverlayListener(overlayListener);

        // Refresh when stack slider is shown or hidden
        stateListener = state -> requestRefresh();
        session.getState().addStateListener(stateListener, OverlayState.OverlayOption.SHOW_STACK_SLIDER);

        // Allow for mouse dragging of this slider: a drag of the main button that starts on it, not
        // the menu's button nor a press handed on to it (as when its menu took the last release)
        mouseHandler = event ->
        {
            final MouseEvent mouse = (MouseEvent) event;
            if (mouse.getEventType() == MouseEvent.MOUSE_PRESSED)
            {
                final Node picked = mouse.getPickResult().getIntersectedNode();
                dragging = mouse.isPrimaryButtonDown() && (picked == null || WidgetPane.widgetOf(picked) == this);
            }
            if (dragging)
            {
                setAmountFromY(mouse.getY());
            }
        };

        addEventHandler(MouseEvent.MOUSE_DRAGGED, mouseHandler);
        addEventHandler(MouseEvent.MOUSE_PRESSED, mouseHandler);

        // Shift the chart insets when the slider is made visible or hidden
        visibleListener = (observable, oldValue, newValue) ->
        {
            // A left inset of -1 on the other sides keeps them unchanged; the left inset makes
            // room for the slider rectangle or removes it.
            getChartData().setChartInsets(new Insets(-1, -1, -1, (boolean)newValue ? rectangleWidth : 0));

            // Reset and re-apply the insets on a later pulse
            FxThreads.runLater(() ->
            {
                // Setting a different value first forces a change on the later pulse, so the final
                // inset is applied again even if it equals the current one.
                getChartData().setChartInsets(new Insets(-1, -1, -1, 2));
                getChartData().setChartInsets(new Insets(-1, -1, -1, (boolean) newValue ? rectangleWidth : 0));
            });
        };
        visibleProperty().addListener(visibleListener);

        // Animate the spacing between knobs when amount transitions to or from zero
        amountChangeListener = (observable, oldValue, newValue) ->
        {
            double oldAmount = (double)oldValue, amount = (double)newValue;
            // Only a crossing of zero animates: the knob lines spread out in 120 ms when stacking
            // starts and collapse when it returns to zero.
            if (oldAmount <= 0 && amount > 0)
            {
                spacingTimeline.setRate(1);
                spacingTimeline.play();
            }
            else if (oldAmount > 0 && amount <= 0)
            {
                spacingTimeline.setRate(-1);
                spacingTimeline.play();
            }
        };
        amount.addListener(amountChangeListener);
    }


    private void removeListeners()
    {
        // Remove amount listener
        session.getState().getOverlayCache().removeListener(amountListener);

        // Remove overlay listener
        session.getState().getOverlays().removeOverlayListener(overlayListener);

        // Remove spectrum listener
        session.getState().removeStateListener(stateListener);

        removeEventHandler(MouseEvent.MOUSE_DRAGGED, mouseHandler);
        removeEventHandler(MouseEvent.MOUSE_PRESSED, mouseHandler);

        // Remove visible listener
        visibleProperty().removeListener(visibleListener);

        amount.removeListener(amountChangeListener);
    }


    private void setAmountFromY(double y)
    {
        // Converts the mouse y to a chart value; values below the axis clamp to 0, since setAmount
        // rejects negatives.
        double amount = getChartData().toValueY(y, false);
        amount = Math.max(0, amount);

        session.getState().getOverlayCache().setAmount(amount);
    }


    @Override
    protected void beforeRefresh()
    {
        super.beforeRefresh();

        // Can't stack without a spectrum
        OverlayState overlayState = session.getState();
        // Each condition hides the slider under its own key, so any one of them hides it.
        hideWhen(overlayState.getSpectralAxis() == null, "no-spectrum-loaded");

        // Stacking is turned off
        hideWhen(!overlayState.isStackSliderVisible(), "stack-slider-turned-off");

        // Can't stack without overlays
        hideWhen(overlayState.getOverlays().getCount() <= 0, "no-overlays-to-stack");
    }


    private void buildShapes()
    {
        final SpectrumPlotCanvas canvas = getChartData();

        ReadOnlyObjectProperty bounds = canvas.boundsProperty(),
            plotArea = canvas.plotAreaProperty();

        IntegerBinding minY = Bindings.selectInteger(plotArea, "minY"),
            maxY = Bindings.selectInteger(plotArea, "maxY");

        // Pixel position of the amount, recomputed when the amount, plot area or range changes.
        final IntegerBinding pixelY = new IntegerBinding()
        {{
            super.bind(amount, canvas.plotAreaProperty(), canvas.rangeProperty());
        }

            @Override
            protected int computeValue()
            {
                return (int)canvas.toPixelY(amount.get(), false);
            }
        };

        Rectangle rectangle = new Rectangle();
        rectangle.xProperty().bind(Bindings.selectInteger(bounds, "minX"));
        rectangle.setWidth(rectangleWidth);
        rectangle.yProperty().bind(minY);
        rectangle.heightProperty().bind(Bindings.selectDouble(bounds, "height"));
        rectangle.fillProperty().bind(new ObjectBinding()
        {{
            super.bind(colorProperty());
        }

            // Very light blend of the theme color with white, for the slider background.
            protected Paint computePaint()
            {
                return ColorUtil.blend((Color) colorProperty().get(), Color.WHITE, 0.02);
            }

            @Override
            protected Object computeValue()
            {
                return computePaint();
            }
        });

        Line line = new Line();
        line.startXProperty().bind(Bindings.selectInteger(bounds, "minX").add(rectangleWidth));
        line.endXProperty().bind(line.startXProperty());
        line.startYProperty().bind(rectangle.yProperty());
        line.endYProperty().bind(maxY);
        line.strokeProperty().bind(colorProperty());
        line.setStrokeWidth(lineWidth);


        // Reduce opacity when slider is out of chart y-bounds
        DoubleBinding opacity = Bindings.when(minY.lessThan(pixelY).and(maxY.greaterThan(pixelY))).then(1.0).otherwise(0.35);

        DoubleBinding x0 = rectangle.xProperty().add(UiScale.emPixels(0.25)),
            x1 = rectangle.xProperty().add(rectangle.widthProperty()).subtract(UiScale.emPixels(7 / 12.0));

        // Clamps the knob into the plot area, so an off-range amount is drawn at the nearest edge.
        NumberBinding boundedPixelY = Bindings.min(Bindings.max(pixelY, minY), maxY);

        Line width0 = new Line();
        width0.startXProperty().bind(x0);
        width0.endXProperty().bind(x1);
        // The outer lines sit one spacing above and below the centre line; spacing is animated
        // with the amount.
        width0.startYProperty().bind(boundedPixelY.subtract(spacing));
        width0.endYProperty().bind(boundedPixelY.subtract(spacing));
        width0.strokeWidthProperty().setValue(thinLineWidth);
        width0.opacityProperty().bind(opacity);

        Line width1 = new Line();
        width1.startXProperty().bind(x0);
        width1.endXProperty().bind(x1);
        width1.startYProperty().bind(boundedPixelY);
        width1.endYProperty().bind(boundedPixelY);
        width1.strokeWidthProperty().setValue(thinLineWidth);
        width1.opacityProperty().bind(opacity);

        Line width2 = new Line();
        width2.startXProperty().bind(x0);
        width2.endXProperty().bind(x1);
        width2.startYProperty().bind(boundedPixelY.add(spacing));
        width2.endYProperty().bind(boundedPixelY.add(spacing));
        width2.strokeWidthProperty().setValue(thinLineWidth);
        width2.opacityProperty().bind(opacity);

        NumberBinding arrowX = rectangle.xProperty().add(rectangle.widthProperty());
        // The arrow tip follows the centre knob line and so shares its clamping.
        DoubleProperty arrowY = width1.startYProperty();
        int arrowRadius = UiScale.emPixels(0.25);

        MoveTo center = new MoveTo();
        center.xProperty().bind(arrowX);
        center.yProperty().bind(arrowY);

        LineTo upper = new LineTo();
        upper.xProperty().bind(arrowX.subtract(arrowRadius));
        upper.yProperty().bind(arrowY.add(arrowRadius));

        LineTo lower = new LineTo();
        lower.xProperty().bind(arrowX.subtract(arrowRadius));
        lower.yProperty().bind(arrowY.subtract(arrowRadius));

        javafx.scene.shape.Path triangle = new javafx.scene.shape.Path();
        triangle.fillProperty().bind(colorProperty());
        triangle.opacityProperty().bind(opacity);
        triangle.getElements().setAll(center, upper, lower, new ClosePath());

        // Child order sets the drawing order: the line first, the triangle on top.
        getChildren().addAll(line, rectangle, width0, width1, width2, triangle);
    }

    @Override
    protected void onRefresh()
    {
        super.onRefresh();

        StackModel stack = session.getState().getOverlayCache();
        // Copies the model amount into the local property, which drives the pixel position and the
        // spacing animation.
        amount.set(Math.max(0.0, stack.getAmount()));
    }
}
