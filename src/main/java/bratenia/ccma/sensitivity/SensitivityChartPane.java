/*
 * Shows, for each cluster, a line chart of a primary expression and its lower and upper variants
 * across an x range, with optional data points and a reference point, each chart on its own tab.
 * The three package-private setters store their inputs in the per-cluster lists and scalar fields,
 * then schedule the change task, whose run rebuilds every chart from that shared state.
 * setFunctions must run before any rebuild can work, because it is the only place tabs are created
 * and the rebuild looks up one existing tab per cluster index. Lists are indexed by cluster
 * position, so index i in every list describes the same cluster.
 */
package bratenia.ccma.sensitivity;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.core.units.PH;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.markup.UiScale;
import bratenia.utils.events.CoalescingTask;
import bratenia.utils.range.Range;

import com.google.common.collect.Lists;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Line;
import javafx.util.StringConverter;

/**
 * A pane with one tab of sensitivity charts per cluster.
 */
final class SensitivityChartPane extends StackPane {
    /**
     * Primary, lower and upper expressions are kept at equal length by setFunctions. Lower and
     * upper entries may be null, in which case the chart falls back to the primary expression.
     */
    private final List<Expression> primaryExpressions = Lists.newLinkedList();
    private final List<Expression> lowerExpressions = Lists.newLinkedList();
    private final List<Expression> upperExpressions = Lists.newLinkedList();
    /**
     * Holds one reference point per cluster once setFunctions has passed its size check.
     */
    private final List<DataPoint> referencePoints = Lists.newLinkedList();
    /**
     * May be shorter than the cluster count; the chart code checks the size before indexing, so a
     * cluster without an entry just has no data symbols.
     */
    private final List<PointSeries> dataPointSets = Lists.newLinkedList();
    /**
     * This is the requested x range as set by setRange. It is shown verbatim in the x-axis label
     * but clipped to PH.FULL_RANGE before plotting.
     */
    private Range range = PH.FULL_RANGE;
    /**
     * Only displayed, in the legend entry for the reference point, formatted with valueFormat.
     */
    private double originalCenter = PH.DEFAULT.getValue();
    /**
     * Only displayed, in the legend entry for the dashed transform lines, formatted with
     * labelFormat.
     */
    private double transformRatio = 0.5;
    private final TabPane tabPane = new TabPane();
    /**
     * Every setter calls schedule on this task, and run performs the full rebuild of all tabs from
     * the current fields.
     */
    private final CoalescingTask changeNotifier = new CoalescingTask() {
        @Override public void run() {
            _updateCharts();
        }
    };

    /**
     * Formats range bounds in the axis label and the original center in the legend.
     */
    private static final NumberFormat valueFormat = AppDefaults.PH_FORMAT.get();
    /**
     * Y tick labels always show three decimals, e.g. 0.14 becomes "0.140".
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("0.000");
    private static final NumberFormat labelFormat = AppDefaults.RATIO_FORMAT.get();

    /**
     * Builds the layout once and installs the tab-selection listener. The charts themselves appear
     * only after setFunctions creates tabs and a scheduled rebuild fills them.
     */
    SensitivityChartPane() {
        super();
        _initLayout();

        // NOTE: disable charts displayed on non-selected tabs
        tabPane.getSelectionModel().selectedItemProperty().addListener((obs, oldTab, newTab) -> {
            // Every tab is visited on each selection change, so content of the newly selected tab
            // becomes managed again and all others are excluded from layout.
            for (final Tab tab : tabPane.getTabs()) {
                final Node node = tab.getContent();
                if (node instanceof Parent) {
                    for (final Node n : ((Parent) node).getChildrenUnmodifiable()) {
                        n.setManaged(tab == newTab);
                    }
                }
            }
        });
    }

    /**
     * Empties and removes every tab. The next setFunctions call therefore starts with an empty tab
     * pane and creates a fresh set of tabs for the new cluster count.
     */
    void clearTabs() {
        // clear the content of each tab
        for (final Tab tab : tabPane.getTabs()) {
            // Content built by the rebuild is a StackPane inside the tab, so its parent is the
            // container being made visible again before the content is detached.
            if (tab.getContent() != null)
                tab.getContent().getParent().setVisible(true);
            tab.setContent(null);
        }
        tabPane.getTabs().clear();
    }

    private void _initLayout() {
        // Preferred size is given in em units through UiScale, so it scales with the UI font size.
        setPrefSize(UiScale.em(66.6667), UiScale.em(41.6667));

        // Tabs are one per cluster and owned by setFunctions and clearTabs, so the user cannot
        // close them.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.getStyleClass().add("floating");

        getChildren().add(tabPane);
    }

    /**
     * Rebuilds every tab's chart in cluster order. Each chart gets an x range widened to cover its
     * points, a y range from sampled expression values and points, padding, and a minimum span. It
     * then plots three sampled curves, the point symbols and a legend.
     */
    private void _updateCharts() {
        // determine the range for the x axis for each chart
        Range analyzedRange = range.intersect(PH.FULL_RANGE);
        // A requested range that lies outside PH.FULL_RANGE or collapses to a single value is
        // replaced by the full range, because computeRange rejects point and empty ranges.
        if (analyzedRange == null || analyzedRange.isPoint())
            analyzedRange = PH.FULL_RANGE;
        final Range baseRange = analyzedRange;

        // iterate each set of primary/lower/upper expressions and update the tabs
        final int numClusters = primaryExpressions.size();
        for (int clusterIndex = 0; clusterIndex < numClusters; clusterIndex++) {
            // grab the expressions for the chart
            final Expression primary = primaryExpressions.get(clusterIndex);
            // A missing upper or lower expression reuses the primary one, so its curve is drawn on
            // top of the primary curve.
            final Expression upper = upperExpressions.get(clusterIndex) != null ? upperExpressions.get(clusterIndex) : primary;
            final Expression lower = lowerExpressions.get(clusterIndex) != null ? lowerExpressions.get(clusterIndex) : primary;

            // compute the ranges for the axes; the x range is widened to include all points
            double yAxisMin = baseRange.getLower();
            // Despite their names, these two variables first collect the x extent: the base range
            // widened by every data point x and the reference point x.
            double yAxisMax = baseRange.getUpper();
            if (dataPointSets.size() > clusterIndex) {
                final PointSeries pointSeries = dataPointSets.get(clusterIndex);
                for (int k = 0; k < pointSeries.size(); k++) {
                    double nextXValue = pointSeries.getX(k).getValue();
                    yAxisMax = Math.max(yAxisMax, nextXValue);
                    yAxisMin = Math.min(yAxisMin, nextXValue);
                }
            }
            if (referencePoints.size() > clusterIndex) {
                final DataPoint referencePoint = referencePoints.get(clusterIndex);
                final double nextXValue = referencePoint.getX().getValue();
                yAxisMax = Math.max(yAxisMax, nextXValue);
                yAxisMin = Math.min(yAxisMin, nextXValue);
            }
            // Rounds the x extent outward to a multiple of 0.2. For example, 6.37 gives
            // floor(31.85)/5 = 6.2 and 8.03 gives ceil(40.15)/5 = 8.2.
            final double xTickLowerBound = Math.floor(yAxisMin * 5d) / 5d;
            final double xTickUpperBound = Math.ceil(yAxisMax * 5d) / 5d;
            final double xAxisTickUnit = 1.0;
            // The widened x extent becomes the sampling range for both computeRange and the
            // plotted curves, so the curves reach every plotted point.
            analyzedRange = new Range(yAxisMin, yAxisMax);
            // From here the same variables hold the y extent: the expression minimum and maximum
            // over the x range, then widened by every point's y value.
            final Range expRange = computeRange(analyzedRange, primary, upper, lower);
            yAxisMin = expRange.getLower();
            yAxisMax = expRange.getUpper();
            if (dataPointSets.size() > clusterIndex) {
                final PointSeries pointSeries = dataPointSets.get(clusterIndex);
                for (int k = 0; k < pointSeries.size(); k++) {
                    final double nextXValue = pointSeries.getY(k);
                    yAxisMax = Math.max(yAxisMax, nextXValue);
                    yAxisMin = Math.min(yAxisMin, nextXValue);
                }
            }
            if (referencePoints.size() > clusterIndex) {
                final DataPoint referencePoint = referencePoints.get(clusterIndex);
                final double nextXValue = referencePoint.getY();
                yAxisMax = Math.max(yAxisMax, nextXValue);
                yAxisMin = Math.min(yAxisMin, nextXValue);
            }

            // clamp the y range
            yAxisMin = Math.max(yAxisMin, -999.0);
            // Caps the y range at ±999 before padding, so a steep expression cannot push the axis
            // bounds arbitrarily far.
            yAxisMax = Math.min(yAxisMax, 999.0);

            // pad the y-axis bounds by a fixed percentage of the range
            final double yAxisTicksRatio = 0.10;
            // Ten percent of the span is added on each side. For example, a y range of 0.2 to 1.2
            // has a padding of 0.1 and becomes -0.1 to 1.3.
            final double padding = (yAxisMax - yAxisMin) * yAxisTicksRatio;
            yAxisMin -= padding;
            yAxisMax += padding;
            final double minYRange = AppDefaults.MIN_HALF_RANGE * 2;
            // A span narrower than twice AppDefaults.MIN_HALF_RANGE is widened symmetrically about
            // its middle to exactly that width.
            if ((yAxisMax - yAxisMin) < minYRange) {
                final double diff = minYRange - (yAxisMax - yAxisMin);
                yAxisMax += diff / 2;
                yAxisMin -= diff / 2;
            }
            final int MAX_TICK_COUNT = 10;
            // Targets about ten ticks and rounds the unit to four decimals. For example, a span of
            // 1.4 gives 0.14.
            final double yAxisTickUnit = Math.round(((yAxisMax - yAxisMin) / MAX_TICK_COUNT) * 10000d) / 10000d;

            // create the chart's bounds
            final NumberAxis xAxis = new NumberAxis(xTickLowerBound, xTickUpperBound, xAxisTickUnit);
            xAxis.setAnimated(false);
            xAxis.setAutoRanging(false);
            // The label shows the range as set by setRange, not the clipped or widened plotting
            // range. A point range uses the singular message with one value.
            if (range.isPoint())
                xAxis.setLabel(Messages.printf(Messages.singular(Messages.phSensitivitiesXAxisTitle$), valueFormat.format(range.getLower())));
            else
                xAxis.setLabel(Messages.printf(Messages.plural(Messages.phSensitivitiesXAxisTitle$), valueFormat.format(range.getLower()), valueFormat.format(range.getUpper())));
            final NumberAxis yAxis = new NumberAxis(yAxisMin, yAxisMax, yAxisTickUnit);
            yAxis.setAnimated(false);
            yAxis.setAutoRanging(false);
            // Without this the axis could stretch to include zero, overriding the computed bounds.
            yAxis.setForceZeroInRange(false);
            yAxis.setLabel(Messages.phSensitivitiesYAxisTitle$);
            yAxis.setTickLabelFormatter(new StringConverter<Number>() {
                @Override public String toString(Number number) { return formatNumber(number); }
                // The tick formatter is only used to turn numbers into labels, so parsing is not
                // implemented.
                public Number parseNumber(String string) { return null; }
                @Override public Number fromString(String string) { return parseNumber(string); }
                public String formatNumber(Number number) { return decimalFormat.format(number); }
            });

            // The cluster index is passed into the title message, matching the tab text built in
            // setFunctions.
            SensitivityLineChart chart = new SensitivityLineChart(xAxis, yAxis);
            chart.setTitle(Messages.printf(Messages.phSensitivitiesChartTitleText$, clusterIndex));

            // create the chart's lines
            final double rangeMin = analyzedRange.getLower();
            final double rangeMax = analyzedRange.getUpper();
            // Series order fixes each series index in the chart: primary is 0, lower 1, upper 2,
            // symbols 3 and reference 4. addSeries and the legend's "series3" and "series4"
            // classes rely on these indexes.
            final XYChart.Series valueSeries = buildSeries(rangeMin, rangeMax, primary);
            chart.addSeries(valueSeries);
            valueSeries.getNode().setStyle("-fx-stroke-width: 0.16667em;" +
                    "-fx-stroke: CHART_COLOR_1;");

            final XYChart.Series lowerSeries = buildSeries(rangeMin, rangeMax, lower);
            chart.addSeries(lowerSeries);
            // Lower and upper share the same thinner dashed style and color, so together they read
            // as one pair of bounds in the legend.
            lowerSeries.getNode().setStyle("-fx-stroke-width: 0.08333em;" +
                    "-fx-stroke-dash-array: 0.5em 0.25em;" +
                    "-fx-stroke: CHART_COLOR_2;");

            final XYChart.Series upperSeries = buildSeries(rangeMin, rangeMax, upper);
            chart.addSeries(upperSeries);
            upperSeries.getNode().setStyle("-fx-stroke-width: 0.08333em;" +
                    "-fx-stroke-dash-array: 0.5em 0.25em;" +
                    "-fx-stroke: CHART_COLOR_2;");

            // create the symbols
            final XYChart.Series symbols = new XYChart.Series();
            // Symbol markers are created only when the cluster has a non-empty point series. The
            // empty series is still added below so that the reference point keeps series index 4.
            final boolean hasPoints = dataPointSets.size() > clusterIndex && dataPointSets.get(clusterIndex).size() > 0;
            if (hasPoints) {
                final PointSeries pointSeries = dataPointSets.get(clusterIndex);
                for (int k = 0; k < pointSeries.size(); k++) {
                    symbols.getData().add(new XYChart.Data(pointSeries.getX(k).getValue(), pointSeries.getY(k)));
                }
                // Orders the points by ascending x value using a numeric compare on their X
                // values.
                symbols.getData().sort((o1, o2) -> {
                    final double value1 = ((Number) ((XYChart.Data) o1).getXValue()).doubleValue();
                    final double value2 = ((Number) ((XYChart.Data) o2).getXValue()).doubleValue();
                    return Double.valueOf(value1).compareTo(value2);
                });
            }
            chart.getData().add(symbols);
            // The symbols series is a line series too; a transparent stroke hides the connecting
            // line so that only its markers show.
            symbols.getNode().setStyle("-fx-stroke: transparent;");

            // create the symbol for the reference point
            final boolean hasReferencePoint = referencePoints.size() > clusterIndex;
            if (hasReferencePoint) {
                final DataPoint referencePoint = referencePoints.get(clusterIndex);
                final XYChart.Series centerSymbol = new XYChart.Series();
                centerSymbol.getData().add(new XYChart.Data(referencePoint.getX().getValue(), referencePoint.getY()));
                // The series is added to the chart before styling, because the data item's symbol
                // node is looked up only after insertion. The style then turns that node into a
                // diamond.
                chart.getData().add(centerSymbol);
                ((XYChart.Data) centerSymbol.getData().get(0)).getNode().setStyle("-fx-shape: 'M5,0 L10,9 L5,18 L0,9 Z';" +
                        "-fx-padding: 0.5833em 0.4166em 0.5833em 0.4166em;");
            }

            final Node legend = buildLegend(hasPoints, hasReferencePoint);
            final Tab tab = tabPane.getTabs().get(clusterIndex);
            final Node prevContent = tab.getContent();
            if (prevContent != null) {
                // Hidden previous content is briefly made visible and hidden again before being
                // replaced.
                if (!prevContent.getParent().isVisible()) {
                    // NOTE: toggle the visibility of the hidden content to force an update
                    prevContent.getParent().setVisible(true);
                    prevContent.getParent().setVisible(false);
                }
            }

            // The legend is stacked over the chart and pinned to the top right; its maximum size
            // set in buildLegend keeps it from filling the pane.
            final StackPane chartPane = new StackPane(chart, legend);
            // Defines the looked-up colors that the inline series and legend styles reference by
            // name, scoped to this pane and everything inside it.
            final String defaultColors =
                    "CHART_COLOR_1: dodgerblue;CHART_COLOR_2: derive( lightgrey, -30% );" +
                    "CHART_COLOR_3: derive( lightgrey, -30% );CHART_COLOR_4: red;CHART_COLOR_5: green;";
            chartPane.setStyle(defaultColors);
            chartPane.setAlignment(Pos.TOP_RIGHT);
            tab.setContent(chartPane);
        }
    }

    /**
     * Returns the smallest range holding every non-null expression's values over analyzedRange. It
     * samples both endpoints, then every 0.25 from the lower bound up to, but not including, the
     * upper bound. For example, 6 to 8 samples 6, 6.25, …, 7.75 and 8.
     */
    private Range computeRange(final Range analyzedRange, final Expression... expressions) {
        // Rejects null, point and empty ranges, so the sampling below always has a positive width.
        if (analyzedRange == null || analyzedRange.isPoint() || analyzedRange.isEmpty())
            throw new IllegalArgumentException();

        final double stepSize = 0.25;
        final double rangeLow = analyzedRange.getLower();
        final double rangeHigh = analyzedRange.getUpper();

        // check the extremes
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (final Expression e : expressions) {
            if (e == null)
                continue;
            final double lowValue = e.evaluate(rangeLow);
            final double highValue = e.evaluate(rangeHigh);
            if (lowValue < min)
                min = lowValue;
            if (lowValue > max)
                max = lowValue;
            if (highValue < min)
                min = highValue;
            if (highValue > max)
                max = highValue;
        }

        // walk across in steps
        for (final Expression e : expressions) {
            if (e == null)
                continue;

            // Sampling can miss a peak or dip that lies between steps, so the result is an
            // approximation of the true extent.
            for (double x = rangeLow; x < rangeHigh; x += stepSize) {
                final double y = e.evaluate(x);
                if (y < min) min = y;
                if (y > max) max = y;
            }
        }

        // An infinite or NaN extreme, or no non-null expression at all, leaves min or max
        // unusable, and an exception is thrown instead of building a range from it.
        if (Double.isInfinite(max) || Double.isNaN(max) || Double.isInfinite(min) || Double.isNaN(min))
            throw new IllegalArgumentException("expressions produced bad values");
        return new Range(min, max);
    }

    /**
     * Samples the expression at 121 evenly spaced x values from lowerBound to upperBound
     * inclusive. For example, 4 to 10 gives an increment of 0.05.
     */
    private XYChart.Series buildSeries(final double lowerBound, final double upperBound, final Expression expression) {
        final XYChart.Series series = new XYChart.Series();
        double x;
        double y;
        int numInc = 120;
        double inc = (upperBound - lowerBound) / numInc;
        for (int k = 0; k < numInc; k++) {
            x = lowerBound + (inc * k);
            y = expression.evaluate(x);
            series.getData().add(new XYChart.Data(x, y));
        }
        // The last point is evaluated exactly at upperBound rather than at lowerBound + inc * 120,
        // so accumulated rounding cannot leave the curve short of the bound.
        x = upperBound;
        y = expression.evaluate(x);
        series.getData().add(new XYChart.Data(x, y));
        return series;
    }

    /**
     * Builds a vertical legend with a solid line for the primary curve and a dashed line for the
     * bounds. Entries for data points and the reference point are added only when those are
     * plotted.
     */
    private Node buildLegend(final boolean showsDataPoints, final boolean showsReferencePoint) {
        final Line lineA = new Line(0, UiScale.em(0.5), UiScale.em(0.7), UiScale.em(0.5));
        lineA.setStyle("-fx-stroke-width: 0.16667em;-fx-stroke: CHART_COLOR_1;");
        final Line lineB = new Line(0, UiScale.em(0.5), UiScale.em(0.7), UiScale.em(0.5));
        lineB.setStyle("-fx-stroke-width: 0.16667em;" +
                "-fx-stroke-dash-array: 0.2em 0.3em 0.2em;" +
                "-fx-stroke: CHART_COLOR_2;");
        final VBox vbox = new VBox(UiScale.em(0.5),
                new Label(Messages.phSensitivitiesCenterLineTitle$, lineA),
                new Label(Messages.printf(Messages.phSensitivitiesXformLinesTitle$, labelFormat.format(transformRatio)), lineB));
        if (showsDataPoints) {
            final StackPane symbolA = new StackPane();
            // The "series3" and "default-color3" classes give this sample the same look as the
            // symbols series at index 3 in the chart.
            symbolA.getStyleClass().addAll("chart-line-symbol", "series" + 3, "default-color" + 3);
            vbox.getChildren().add(new Label(Messages.phSensitivitiesDataPointsTitle$, symbolA));
        }
        if (showsReferencePoint) {
            final StackPane symbolA = new StackPane();
            // Series index 4 plus the same diamond shape and padding as the reference symbol make
            // the legend sample match the chart marker.
            symbolA.getStyleClass().addAll("chart-line-symbol", "series" + 4, "default-color" + 4);
            symbolA.setStyle("-fx-shape: 'M5,0 L10,9 L5,18 L0,9 Z';-fx-padding: 0.5833em 0.4166em 0.5833em 0.4166em;");
            vbox.getChildren().add(new Label(Messages.printf(Messages.phSensitivitiesOrigCenterTitle$, valueFormat.format(originalCenter)), symbolA));
        }
        // Applies one graphic-to-text gap to every legend row, including the optional ones added
        // above.
        for (final Node node : vbox.getChildren()) {
            node.setStyle("-fx-graphic-text-gap: 0.8em;");
        }
        // Clamps the legend to its preferred size so the enclosing StackPane aligns it in the
        // corner instead of stretching it.
        vbox.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        vbox.setPadding(new Insets(UiScale.em(0.75), UiScale.em(1), UiScale.em(0.75), UiScale.em(1)));
        return vbox;
    }

    /**
     * Replaces all per-cluster expressions and reference points. Null lists count as empty, while
     * null entries in the primary or reference lists throw. When the tab pane is empty, one tab
     * per primary expression is created here.
     */
    void setFunctions(final List<Expression> fValues,             // do not alter fValues
                      final List<Expression> fLower,
                      final List<Expression> fUpper,
                      final List<DataPoint>  referencePoints) {  // do not alter any list

        // validate and install function expressions
        this.primaryExpressions.clear();
        // The primary list determines the cluster count used for tabs and for the rebuild loop.
        if (fValues != null) {
            for (final Expression e : fValues) {
                if (e == null)
                    throw new IllegalArgumentException();
                this.primaryExpressions.add(e);
            }
        }

        // validate and install reference points
        this.referencePoints.clear();
        if (referencePoints != null) {
            for (final DataPoint p : referencePoints) {
                if (p == null)
                    throw new IllegalArgumentException();
                this.referencePoints.add(p);
            }
        }

        // install the lower and upper expressions for each function
        this.lowerExpressions.clear();
        // Lower and upper entries are copied as given, including nulls, which the rebuild replaces
        // with the primary expression.
        if (fLower != null)
            this.lowerExpressions.addAll(fLower);
        this.upperExpressions.clear();
        if (fUpper != null)
            this.upperExpressions.addAll(fUpper);

        // regenerate tabs if necessary
        final int expectedSize = primaryExpressions.size();
        // Existing tabs are kept and must already match the new cluster count; changing the count
        // requires clearTabs first.
        if (tabPane.getTabs().isEmpty()) {
            // create one tab per cluster
            for (int i = 0; i < expectedSize; i++) {
                final Tab tab = new Tab(Messages.printf(Messages.phSensitivitiesClusterTabText$, i));
                tabPane.getTabs().add(tab);
            }
        } else {
            assert tabPane.getTabs().size() == expectedSize;
        }

        // sanity check
        if (primaryExpressions.size() != lowerExpressions.size() ||
            lowerExpressions.size() != upperExpressions.size() ||
            upperExpressions.size() != this.referencePoints.size()) {
            // On a length mismatch the expression lists are emptied and the call throws, so no
            // rebuild is scheduled; reference points and any tabs created above remain.
            primaryExpressions.clear();
            upperExpressions.clear();
            lowerExpressions.clear();
            throw new IllegalArgumentException();
        }
        changeNotifier.schedule();
    }

    /**
     * Replaces the per-cluster point series. Null entries become empty series so that later
     * indexes still line up with the clusters.
     */
    void setDataPoints(final List<PointSeries> dataPoints) { // do not alter dataPoints
        this.dataPointSets.clear();
        if (dataPoints != null) {
            for (PointSeries p : dataPoints) {
                if (p == null) {
                    // replace missing entries with an empty series
                    p = new PointSeries();
                }
                this.dataPointSets.add(p);
            }
        }
        changeNotifier.schedule();
    }

    /**
     * Accepts a point range, but not an empty one. A point range gets the singular axis label and
     * is replaced by the full range for plotting. The center and ratio must be finite because the
     * legend formats them.
     */
    void setRange(final Range range, final double originalCenter, final double transformRatio) {
        if (range == null || range.isEmpty() ||
            Double.isNaN(originalCenter) || Double.isInfinite(originalCenter) ||
            Double.isNaN(transformRatio) || Double.isInfinite(transformRatio))
                throw new IllegalArgumentException();
        this.range = range;
        this.originalCenter = originalCenter;
        this.transformRatio = transformRatio;
        changeNotifier.schedule();
    }

    /**
     * Line chart with no animation or legend, whose addSeries variant adds curves without visible
     * data markers.
     */
    private class SensitivityLineChart extends LineChart<Number, Number> {
        public SensitivityLineChart(final NumberAxis xAxis, final NumberAxis yAxis) {
            super(xAxis, yAxis);
            setAnimated(false);
            setStyle("-fx-background-color: -fx-control-inner-background;");
            setCreateSymbols(true);
            // Adjusts the chart title's padding and horizontal offset through its style class
            // lookup.
            lookup(".chart-title").setStyle("-fx-padding: 2.5em 0em 3em 0em;" +
                    "-fx-translate-x: -4em;");   // bump this up
            setLegendVisible(false);
        }

        /**
         * Adds the {@code series} object to the end of the list of series objects used in the chart data model
         * and removes the symbol nodes created for it.
         *
         * @param series  the series to be added
         */
        private void addSeries(final XYChart.Series series) {
            // add series to chart
            getData().add(series);
            // clear the data nodes
            for (Iterator it = series.getData().iterator(); it.hasNext(); ) {
                final XYChart.Data item = (XYChart.Data) it.next();
                // Detaches each data item's node, so curve points carry no symbol.
                item.setNode(null);  // do not create symbols for chart
            }

            // remove the symbol nodes of this series from the plot
            final int idx = getData().indexOf(series);
            final List<Node> nodesToDetach = new ArrayList();
            final ArrayList<String> classes = com.google.common.collect.Lists.newArrayList("chart-line-symbol", "series" + idx);
            for (final Node node : getPlotChildren()) {
                if (node instanceof StackPane && node.getStyleClass().containsAll(classes)) {
                    nodesToDetach.add(node);
                }
            }
            // Nodes are gathered first and removed afterwards, because the plot children list is
            // being iterated above.
            getPlotChildren().removeAll(nodesToDetach);
        }
    }
}
