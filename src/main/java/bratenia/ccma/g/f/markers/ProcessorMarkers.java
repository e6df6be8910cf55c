/*
 * Overlays the spectrum plot with markers for three pH references: imidazole, creatinine and
 * DFTMP. Each reference may give several ppm positions. For each position there is a vertical line
 * at the selected pH and a translucent band between the positions for pH minus and plus the
 * uncertainty. Positions are converted from ppm to points on the captured spectral axis and then
 * to canvas x. JavaFX bindings recompute them whenever a pH property, the plot area or the
 * viewport changes. onRefresh copies the owner's selection into the three pH properties, so the
 * bindings then move every line and band.
 */
package bratenia.ccma.g.f.markers;

import bratenia.ccma.core.units.PH;
import bratenia.ccma.core.units.PhReferences;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.chart.overlaybase.LayoutRefreshingNode;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.widget.WidgetPane;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.NumberBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;

/**
 * Draws markers for default PH references.
 *
 */
final class ProcessorMarkers extends LayoutRefreshingNode
{
    /** Fields ***************************************************************************************************************************/

    /** reference colors */
    private static final Map<PhReferences, Color> colors =
            ImmutableMap.of(
                    PhReferences.IMIDAZOLE, Preferences.getColor("processor.color.imidazole"),
                    PhReferences.CREATININE, Preferences.getColor("processor.color.creatinine"),
                    PhReferences.DFTMP, Preferences.getColor("processor.color.dftmp"));

    /** parent context */
    private final MarkerContext owner;

    /** the current center of the marker indicating the PH center */
    private ObjectProperty<PH> center = new SimpleObjectProperty<PH>(PH.DEFAULT);

    /** the lower PH bound of the selection */
    private ObjectProperty<PH> lowerBound = new SimpleObjectProperty<PH>(PH.DEFAULT);

    /** the upper PH bound of the selection */
    private ObjectProperty<PH> upperBound = new SimpleObjectProperty<PH>(PH.DEFAULT);

    /** actual spectrum being drawn under */
    private final SpectralAxis spectrum;

    /** Constructors *********************************************************************************************************************/

    /** Creates a new instance of <code>ProcessorMarkers</code> */
    public ProcessorMarkers(final MarkerContext context)
    {
        // The spectral axis is captured once here, and every binding below converts through this
        // same instance.
        super(context.getHost());
        this.owner = context;
        this.spectrum = getChartEvents().getSpectralAxis();
        Preconditions.checkArgument(this.spectrum != null);

        WidgetPane.setWidgetIndex(this, 40);
        addMarkers();
    }

    /** Methods **************************************************************************************************************************/

    @Override
    public void attach()
    {
        super.attach();
    }

    private void addMarkers()
    {
        addMarker(PhReferences.IMIDAZOLE);
        addMarker(PhReferences.CREATININE);
        addMarker(PhReferences.DFTMP);
    }

    private void addMarker(final PhReferences reference)
    {
        final SpectrumPlotCanvas canvas = this.getChartData();
        final Color color = colors.get(reference);
        // Only the three references in the colors map have a color; addMarkers asks for exactly
        // those three.
        assert color != null;

        // chart bindings
        final ReadOnlyObjectProperty<?> plotAreaProperty = canvas.plotAreaProperty();
        final ReadOnlyObjectProperty<?> viewportProperty = canvas.viewportProperty();

        // vertical extent
        final DoubleBinding minYBinding = Bindings.selectDouble(plotAreaProperty, "minY");
        // Lines and bands span the plot area's full height, following minY and maxY as the plot
        // resizes.
        final DoubleBinding maxYBinding = Bindings.selectDouble(plotAreaProperty, "maxY");

        for (int r = 0; r < reference.getCount(); ++r)
        {
            // The loop counter is copied into a final local so that each anonymous Callable
            // captures its own position index.
            final int index = r;

            // center binding
            final Line line = new Line();
            // Dependencies are center, plot area and viewport, so a change to any of them
            // recomputes this x.
            line.startXProperty().bind(Bindings.createDoubleBinding(new Callable<Double>()
            {
                @Override public Double call()
                {
                    // update line
                    final double ppm = reference.positionsFor(center.get())[index];
                    final double pts = spectrum.convertAxisUnit(Unit.PPM, Unit.PTS, ppm);
                    // The int cast truncates to a whole pixel column, for example 123.7 becomes
                    // 123.0.
                    return (double)(int)canvas.toFull(pts, true);
                }
            }, center, plotAreaProperty, viewportProperty));
            line.endXProperty().bind(line.startXProperty());   // same x as start to make the line vertical
            line.startYProperty().bind(minYBinding);
            line.endYProperty().bind(maxYBinding);
            line.setMouseTransparent(true);
            line.setStrokeWidth(1.2);
            line.setStroke(color);

            // area binding
            final Rectangle rectangle = new Rectangle();
            final DoubleBinding maxXBinding = Bindings.createDoubleBinding(new Callable<Double>()
            {
                @Override public Double call()
                {
                    // The upper pH need not map to the larger x, which is why the rectangle takes
                    // the min and max of the two bounds.
                    final double ppm = reference.positionsFor(upperBound.get())[index];
                    final double pts = spectrum.convertAxisUnit(Unit.PPM, Unit.PTS, ppm);
                    return (double)(int)canvas.toFull(pts, true);
                }
            }, upperBound, plotAreaProperty, viewportProperty);

            final DoubleBinding minXBinding = Bindings.createDoubleBinding(new Callable<Double>()
            {
                @Override public Double call()
                {
                    final double ppm = reference.positionsFor(lowerBound.get())[index];
                    final double pts = spectrum.convertAxisUnit(Unit.PPM, Unit.PTS, ppm);
                    return (double)(int)canvas.toFull(pts, true);
                }
            }, lowerBound, plotAreaProperty, viewportProperty);

            // Ordering the two edges keeps the width non-negative: edges at 200 and 150 give x 150
            // and width 50.
            final NumberBinding minBinding = Bindings.min(maxXBinding, minXBinding);
            final NumberBinding maxBinding = Bindings.max(maxXBinding, minXBinding);

            rectangle.xProperty().bind(minBinding);
            rectangle.widthProperty().bind(maxBinding.subtract(minBinding));
            rectangle.yProperty().bind(minYBinding);
            rectangle.heightProperty().bind(maxYBinding.subtract(minYBinding));
            rectangle.setMouseTransparent(true);
            rectangle.setStroke(null);
            rectangle.setFill(color);
            // A 0.15 opacity lets the spectrum stay visible through the band.
            rectangle.setOpacity(0.15);

            // add
            this.getChildren().addAll(rectangle, line);
        }
    }

    void refresh()
    {
        requestRefresh();
    }

    /** Methods **********************************************************************************************************************/

    /** Returns the references that have markers. */
    public Collection<PhReferences> getMarkedReferences()
    {
        // The references come from the ImmutableMap's keys, in the order they were inserted.
        return colors.keySet();
    }

    @Override
    protected void beforeRefresh()
    {        
        super.beforeRefresh();
        require(getChartEvents().getSpectralAxis() == null, "no-spectrum-available");
    }

    /** Updates the marker positions from the current selection. */
    @Override
    protected void onRefresh()
    {
        // For example, pH 7.0 with uncertainty 0.2 sets center 7.0, lower 6.8 and upper 7.2. Each
        // set fires the bindings that depend on it.
        final MarkerContext.Selection selection = owner.getSelection();
        center.set(selection.getPh());

        final double value = selection.getPh().getValue();
        final double deviation = selection.getUncertainty();
        lowerBound.set(new PH(value - deviation));
        upperBound.set(new PH(value + deviation));

        // The superclass refresh runs only after all three pH properties hold the new selection.
        super.onRefresh();
    }
}
