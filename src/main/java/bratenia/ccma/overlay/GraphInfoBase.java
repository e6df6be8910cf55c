package bratenia.ccma.overlay;

import bratenia.ccma.core.ui.graph.labels.AxisLabelOverlay;
import bratenia.ccma.customizer.InfoLineStyle;
import java.util.HashMap;
import java.util.Map;
import bratenia.ccma.chart.overlaybase.LayoutRefreshingNode;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.utils.range.Range;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;

/**
 * Lines of information drawn in the top right corner of a graph: those a subclass adds in
 * {@link #updateLines()} (or its other names), then the position under the mouse and, when
 * enabled, an area text. Refreshed on request and when the mouse moves over the graph.
 */
public abstract class GraphInfoBase extends AxisLabelOverlay {
    private final NumberFormat areaFormat = new DecimalFormat("#,##0.###");
    private final NumberFormat ppmFormat = new DecimalFormat("0.000");
    private final List<String> lines = new ArrayList<>();
    private final Map<Integer, InfoLineStyle> styles = new HashMap<>();
    private final Map<Integer, javafx.scene.paint.Color> colors = new HashMap<>();
    private final javafx.beans.InvalidationListener mouseListener = o -> follow(this::requestRefresh);
    private boolean areaTextEnabled = true;

    protected GraphInfoBase(final GraphView host) {
        super(host);
        getStyleClass().add("graph-info");
        setMouseTransparent(true);
        setRefreshTriggers(RefreshTrigger.SPECTRUM, RefreshTrigger.ZOOM, RefreshTrigger.SCREEN_SPACE);
        getChartData().mousePositionProperty().addListener(mouseListener);
    }

    @Override
    public void dispose() {
        getChartData().mousePositionProperty().removeListener(mouseListener);
        super.dispose();
    }

    /** Shows (true) or hides the lines. */
    public final void setActive(final boolean active) {
        hideWhen(!active, "inactive");
    }

    /** Whether the area text (see {@link #getSumlineText()}) is shown. */
    public final void setAreaTextEnabled(final boolean enabled) {
        areaTextEnabled = enabled;
        requestRefresh();
    }

    /** Asks for the lines to be rebuilt on the next layout pass. */
    protected void refresh() {
        requestRefresh();
    }

    protected void invalidate() {
        requestRefresh();
    }

    /** Puts the text at the given line, after any lines before it. */
    protected final void addLine(final String text, final int index) {
        while (lines.size() <= index) {
            lines.add("");
        }
        lines.set(index, text == null ? "" : text);
    }

    /** Puts the text at the given line, drawn in the colour (null: the style's). */
    protected final void addLine(final String text, final javafx.scene.paint.Color color, final int index) {
        addLine(text, index);
        if (color != null) {
            colors.put(index, color);
        }
    }

    protected final void setTextLine(final String text, final int index) {
        addLine(text, index);
    }

    protected final void addInfoLine(final String text, final int index) {
        addLine(text, index);
    }

    /** Puts the text at the given line, drawn in the style. */
    protected final void addInfoLine(final String text, final InfoLineStyle style, final int index) {
        addLine(text, index);
        styles.put(index, style);
    }

    /** Adds this graph's lines; by default those of {@link #buildInfoLines()}. */
    protected void updateLines() {
        buildInfoLines();
    }

    /** Adds this graph's lines; by default those of {@link #updateTextLines()}. */
    protected void buildInfoLines() {
        updateTextLines();
    }

    /** Adds this graph's lines; a graph with lines overrides this or one of its other names. */
    protected void updateTextLines() {
        lines.clear();
    }

    /** The line showing the position under the mouse. */
    protected String getHoverText(final String hoveredPpmText) {
        return hoveredPpmText;
    }

    /** The area text, or null for none; by default that of {@link #computeAreaText()}. */
    protected String getSumlineText() {
        return computeAreaText();
    }

    protected String computeAreaText() {
        return compoundInfoText();
    }

    /** The area text of the compound shown, or null for none. */
    protected String compoundInfoText() {
        return null;
    }

    protected final String formatArea(final double area) {
        return areaFormat.format(area);
    }

    protected final String formatValue(final double value) {
        return areaFormat.format(value);
    }

    /** The selected region of the graph, as a location filter. */
    protected final LocationFilter getSelectedLocFilter() {
        return unit -> getChartEvents().getRegionInUnits(unit);
    }

    /** The area under the spectrum over the selected region, or over all of it with none. */
    protected final double getTotalArea() {
        final SpectralAxis axis = getChartEvents().getSpectrum();
        final double[] data = axis == null ? null : axis.getFreqData();
        if (data == null) {
            return 0.0;
        }
        final Range region = getSelectedLocFilter().getRange(Unit.PTS);
        int from = 0, to = data.length - 1;
        if (region != null) {
            from = (int) Math.max(0, Math.ceil(Math.min(region.getStart(), region.getEnd())));
            to = (int) Math.min(data.length - 1, Math.floor(Math.max(region.getStart(), region.getEnd())));
        }
        double sum = 0.0;
        for (int i = from; i <= to; i++) {
            sum += data[i];
        }
        return sum;
    }

    @Override
    protected void onRefresh() {
        lines.clear();
        styles.clear();
        colors.clear();
        updateLines();
        final String hover = hoverLine();
        if (hover != null) {
            lines.add(getHoverText(hover));
        }
        if (areaTextEnabled) {
            final String area = getSumlineText();
            if (area != null && !area.isEmpty()) {
                lines.add(area);
            }
        }
        // The lines go in the label box the overlay keeps at the graph's top right, clear of the
        // cluster navigator at the plot's top left; lines no longer used are blanked.
        for (final Object line : getLabelLines()) {
            setLabel(null, (Integer) line);
        }
        for (int i = 0; i < lines.size(); i++) {
            setLabel(lines.get(i), colors.get(i), i);
        }
    }

    /** The ppm under the mouse, or null when the mouse is not over the plot or there is no spectrum. */
    private String hoverLine() {
        final SpectrumPlotCanvas canvas = getChartData();
        final Point2D mouse = canvas.getMousePosition();
        final SpectralAxis axis = getChartEvents().getSpectrum();
        if (mouse == null || axis == null || !canvas.getPlotArea().contains(mouse)) {
            return null;
        }
        final double pts = canvas.toVisible(mouse.getX(), true);
        return ppmFormat.format(axis.convertUnit(Unit.PTS, Unit.PPM, pts)) + " " + Unit.PPM.getSymbol();
    }

    /** A filter of the graph by location: its range in the given unit, or null for none. */
    @FunctionalInterface
    public interface LocationFilter {
        Range getRange(Unit unit);
    }
}
