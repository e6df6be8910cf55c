package bratenia.ccma.a.c.c.chart;

import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.app.ui.markup.format.NumberFormatter;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.core.units.YScale;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.graph.view.GraphState.GraphProperty;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.chart.overlaybase.LayoutRefreshingNode;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Rectangle2D;
import javafx.scene.layout.Background;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Shape;

/**
 * Base for chart axes: hides the axis while no spectrum is loaded and provides tick layout and
 * tick spacing helpers for subclasses.
 */
public abstract class AxisBase extends LayoutRefreshingNode {

    public static final int STROKE_WIDTH = UiScale.scaleToInt(1.0 / 6.0);

    protected static final int LABEL_MARGIN = UiScale.scaleToInt(0.4);

    /**
     * Blend fraction toward white used by subclasses for the axis highlight; 0 keeps the base
     * colour, 1 gives white.
     */
    private final DoubleProperty threshold = new SimpleDoubleProperty(0.02);

    private StateListener spectrumListener;


    public AxisBase(GraphView view) {
        super(view, false);

        setSpectrumSensitive(false);
        // The listener must exist before stateChanged is called below, so that the disabled state
        // is set correctly from the start.
        installSpectrumListener();
        updateThumbnail(thumbnail);
        // Runs the listener once so an axis created with no spectrum starts disabled instead of
        // waiting for the first change.
        spectrumListener.stateChanged(null);
    }


    public void setThreshold(double threshold) { thresholdProperty().set(threshold); }
    /** @return the threshold below which labels are paled */
    public double getThreshold() { return thresholdProperty().get(); }
    public DoubleProperty thresholdProperty() { return threshold; }
    /** Unlinks the axis from the chart; same as {@link #dispose()}. */
    public void detach() { dispose(); }

    /** Whether the axis shows in snapshots of the graph (image export) as well as on screen. */
    protected boolean thumbnail = true;

    /** With false, the axis lets the mouse through to the spectrum below it. */
    protected final void setSpectrumSensitive(boolean sensitive) { setMouseTransparent(!sensitive); }

    /** Leaves the axis out of the graph (hides it) while it is not to be shown in snapshots. */
    protected final void updateThumbnail(boolean shown) { setFilter(!shown, "no-thumbnail"); }

    /** The colour of the axis lines and labels: its legend line's colour, black without one. */
    public final ObjectProperty foregroundProperty() { return colorProperty(); }

    /** The colour behind the labels: the plot's own background fill, white without one. */
    protected final Color getBackgroundColor() {
        final Background background = getChartData().getBackground();
        final Paint fill = background == null || background.getFills().isEmpty() ? null : background.getFills().get(0).getFill();
        return fill instanceof Color ? (Color) fill : WHITE_COLOR;
    }

    /** Same as {@link #getBackgroundColor()}. */
    protected final Color getBaseColor() { return getBackgroundColor(); }


    // override
    @Override
    public void dispose() {

        // Unhook from the graph state before the parent teardown so no callback arrives on a
        // disposed node.
        removeSpectrumListener();

        super.dispose();
    }


    // override
    @Override
    public List<Shape> getShapes() {
        // Only Shape children are returned; Text labels and other nodes are left out.
        return getChildren()
            .stream()
            .filter(node -> node instanceof Shape)
            .map(node -> (Shape)node)
            .collect(Collectors.toList());
    }


    private void installSpectrumListener() {
        GraphState graphState = getChartEvents();

        // The "no-spectrum" key sets one reason for disabling, kept apart from any other reasons.
        spectrumListener = observable -> setAxisDisabled(graphState.getSpectrum() == null, "no-spectrum");
        graphState.addListener(
            spectrumListener,
            GraphProperty.SPECTRUM
        );
    }
    private void removeSpectrumListener() {
        getChartEvents().removeListener(spectrumListener);
    }


    protected abstract NumberFormatter getFormatter();

    /**
     * Returns every multiple of tickSpacing offset from startLabel that lies in [minLabel,
     * maxLabel], inclusive at both ends. Ticks are not sorted: first descending from the start,
     * then ascending. An empty list results when the range holds no grid point.
     */
    protected List<Double> computeTicks(
        final double minLabel,
        final double maxLabel,
        final double startLabel,
        final double tickSpacing) {

        // A zero or negative step would make the loops below never end.
        if (tickSpacing <= 0) {
            throw new IllegalArgumentException("bad tickspacing: " + tickSpacing);
        }

        final List<Double> ticks = Lists.newArrayList();

        // ticks go left, starting at startLabel
        double minTick = startLabel;
        // When the whole range lies below startLabel, jump to the first grid point at or below
        // maxLabel. For example, start 0, max -7, step 5: ceil(7/5)=2, so the first tick is -10.
        // The loop then adds nothing if min > -10.
        if (maxLabel < startLabel) {
            minTick = startLabel - Math.ceil((startLabel - maxLabel) / tickSpacing) * tickSpacing;
        }
        for (double tick = minTick; tick >= minLabel; tick -= tickSpacing) {
            ticks.add(tick);
        }

        // ticks go to the right from startlabel + tickSpacing
        double maxTick = startLabel + tickSpacing;
        // Mirror of the left case. For example, start 0, min 12, step 5: ceil(12/5)=3 gives 15 as
        // the first tick.
        if (minLabel > startLabel) {
            maxTick = startLabel + Math.ceil((minLabel - startLabel) / tickSpacing) * tickSpacing;
        }
        for (double tick = maxTick; tick <= maxLabel; tick += tickSpacing) {
            ticks.add(tick);
        }

        return ticks;
    }


    /**
     * Returns the tick step in display units (x unit or y unit), aiming for about 10 labels on x
     * and 7 on y.
     */
    public static double computeTickSpacing(GraphView graphView, boolean forXAxis) {
        Preconditions.checkArgument(graphView != null);
        final SpectrumPlotCanvas spectrumPlotCanvas = graphView.getSpectrumView();
        final GraphState graphState = graphView.getGraphModelProvider();

        SpectralAxis spectrum = graphState.getSpectrum();
        // If no spectra, return a default value.
        if (spectrum == null) {
            // Fallback used when no spectrum is loaded, so callers always get a positive step.
            return 1000.0;
        }

        double labelFrequencyMinimum;// target number of labels
        if (forXAxis) {
            labelFrequencyMinimum = 10;
        } else {
            labelFrequencyMinimum = 7;
        }
        Rectangle2D rect = spectrumPlotCanvas.getVisibleDataRect();

        double axisRange;
        if (forXAxis) {
            Unit xUnits = graphState.getXUnit();
            double xMin = spectrum.convertAxisUnit(Unit.PTS, xUnits, rect.getMinX());
            double xMax = spectrum.convertAxisUnit(Unit.PTS, xUnits, rect.getMaxX());
            axisRange = Math.abs(xMax - xMin);
        } else {
            YScale yUnits = graphState.getYUnit();
            double yMin = spectrum.convertSizeUnit(YScale.PTS, yUnits, rect.getMinY());
            double yMax = spectrum.convertSizeUnit(YScale.PTS, yUnits, rect.getMaxY());
            axisRange = Math.abs(yMax - yMin);
        }

        // Start from the power of ten at or above the raw spacing, then step it
        // down by 5 or 2 (or up by 10) depending on how many of them fit the range.
        double tickSpacing = 0;

        // An empty visible range gives log of 0, which is -infinity, so the resulting spacing is
        // not usable.
        final double log10xMag = Math.log(axisRange / labelFrequencyMinimum) / Math.log(10);

        // For example, x range 37 gives log10(3.7)≈0.57, so mantissa=10 and dValue=3.7. That is
        // not <=2 but is <=5 (floor(10/2)), so the step is 5.
        double mantissa = Math.pow(10, (int) Math.ceil(log10xMag));

        double dValue = axisRange / mantissa;
        double dHalfCount = (int) Math.floor(labelFrequencyMinimum / 2.0);
        if (dValue <= 2) {
            tickSpacing = mantissa / 5. ;
        } else if (dValue <= dHalfCount) {
            tickSpacing = mantissa / 2.0;
        } else if (dValue > labelFrequencyMinimum) {
            tickSpacing = mantissa * 10.0;
        } else {
            tickSpacing = mantissa;
        }

        return tickSpacing;
    }

}
