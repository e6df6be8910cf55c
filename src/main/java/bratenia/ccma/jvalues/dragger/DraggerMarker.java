/*
 * Draws one row's marker for the J-values dragger and keeps it in step with the model through a
 * chain of bindings. The chain runs from the dragger's values entry at this index, to a value in
 * Hz read from the simulation, to a pixel offset, to whether that offset lies inside the plot
 * area. An axis tick at the origin, a horizontal stem, a right-pointing triangle and a text label
 * all bind to that chain. A transparent rectangle over the stem and pointer carries this marker as
 * user data, so the dragger's drag handling can find which row was grabbed.
 */
package bratenia.ccma.jvalues.dragger;

import bratenia.ccma.core.units.Unit;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.model.Simulation;
import bratenia.ccma.simulator.Messages;
import bratenia.ccma.simulator.Settings;
import bratenia.ccma.simulator.overlay.IndexPair;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.ccma.widget.Widget;

import com.google.common.base.Preconditions;

import java.text.NumberFormat;
import java.util.SortedSet;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.IntegerBinding;
import javafx.beans.binding.NumberBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.geometry.VPos;
import javafx.scene.Group;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.Line;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.scene.text.TextBoundsType;

/**
 * Graphic for labeling split/coupling position.
 */
class DraggerMarker extends Group {

    /** Length of line segments. */
    private static final int lineLength = (int) UiScale.scale(1.0);
    /** Gap between pointer and label. */
    private static final int    textGap        = (int) UiScale.scale(1.0 / 2.0);
    /** Extra padding to dilate hit geometry. */
    private static final int    hitPadding     = (int) UiScale.scale(1.0 / 2.0);

    /** Format for label value. */
    private static final NumberFormat valueFormat = Settings.Defaults.numberFormat();

    /** Split/coupling index. */
    private final int index;
    /** Text label. */
    private final Text label;
    /** Triangle pointer. */
    private final Path pointer;
    /** Line from pointer to axis. */
    private final Line stem;
    /** Vertical line on axis. */
    private final Line axis;
    /** For mouse interaction. */
    private final Rectangle hitArea;

    /** Split/coupling value in Hz. */
    private final DoubleProperty value;
    /** Horizontal offset, positive is right. */
    private final IntegerProperty xPosition;
    /** {@code true} if position is within plot area. */
    private final BooleanProperty inView;

    /**
     * Constructor.
     *
     * @param index     marker index, must be non-negative
     * @param dragger   dragger node, may not be null
     */
    public DraggerMarker(int index, final JValuesDragger dragger) {
        // The index is later used to read the dragger's values list, and the dragger supplies
        // every binding source, so bad arguments are rejected before any field is set.
        Preconditions.checkArgument(index >= 0);
        Preconditions.checkArgument(dragger != null);
        this.index      = index;
        this.label      = new Text();
        this.pointer    = new Path();
        this.stem       = new Line();
        this.axis       = new Line(0, 0, 0, lineLength);
        this.hitArea    = new Rectangle();
        this.value      = new SimpleDoubleProperty();
        this.xPosition  = new SimpleIntegerProperty();
        this.inView     = new SimpleBooleanProperty();
        // bindTo reads all the final fields above, so it must run only after they are all
        // assigned.
        bindTo(dragger);
    }


    private void bindTo(final JValuesDragger dragger) {
        final OverlayLinesSettings  model       = dragger.getModel();
        final SpectrumPlotCanvas    chartData   = dragger.getChartData();
        final ObservableList        values      = dragger.getValues();

        // Get split/coupling
        final ObjectBinding linkBinding = new ObjectBinding() {
            {
                // Binding to the whole list invalidates on any list change, so this row re-reads
                // its entry whenever rows are added, removed or replaced.
                super.bind(values);
            }
            @Override
            protected Object computeValue() {
                // An index past the end gives null, which the Hz binding turns into 0.0.
                return index < values.size() ? values.get(index) : null;
            }
        };

        // Calculate value in Hz
        value.bind(new DoubleBinding() {
            {
                super.bind(linkBinding);
            }
            @Override
            protected double computeValue() {
                final Simulation    sim     = model.getSpinSystem();
                final Object        link    = ((ObjectBinding) linkBinding).get();
                final SortedSet     spinDefs    = model.getSelectedSpinDefs();
                // With no spin def selected, -1 is passed on to the availability and split checks.
                final int           spindef     = spinDefs.isEmpty() ? -1 : (Integer) spinDefs.first();
                final int           spinsys     = model.getSelectedSpinSystem();
                final boolean       available   = sim.isSpinDefAvailable(spinsys, spindef);
                // A coupling counts only if the link is an IndexPair that contains the selected
                // spin def and that spin def is available; its value is the coupling to the pair's
                // other member. An Integer link gives a split only if the simulation has that
                // split. Anything else, such as a null link, gives 0.0.
                return  link instanceof IndexPair && available && ((IndexPair) link).contains(spindef)
                        ?   sim.couplingAt(spinsys, spindef, ((IndexPair) link).other(spindef))
                        :   link instanceof Integer && sim.hasSplit(spinsys, spindef, (Integer) link)
                            ?   sim.splitAt(spinsys, spindef, (Integer) link)
                            :   0.0;
            }
        });

        // Get translation value
        xPosition.bind(new IntegerBinding() {
            {
                // The offset is recomputed when the Hz value, the chart bounds, the viewport or
                // the spectrum wrapper changes.
                super.bind(value, chartData.boundsProperty(), chartData.viewportProperty(),
                        dragger.updateFromLegend());
            }
            @Override
            protected int computeValue() {
                // The Hz value is converted to spectrum points and then divided by the chart's x
                // scale. For example, 10 Hz that maps to 20 points with an x scale of 2 gives an
                // offset of 10 pixels. With no spectrum the offset is 0.
                final SpectralAxis  spec    = (SpectralAxis) dragger.updateFromLegend().get();
                final double        hertz   = value.get(), points = spec == null ? 0 : spec.convertAxisDelta(
                        Unit.HZ, Unit.PTS, hertz);
                return (int) Math.round(points / chartData.getXScale());
            }
        });

        // Determines if position is within the plot area
        inView.bind(new BooleanBinding() {
            {
                // localToScene depends on where this group sits, so the test is redone when the
                // parent or the scene changes, as well as when the offset moves.
                super.bind(xPosition, parentProperty(), sceneProperty());
            }
            @Override
            protected boolean computeValue() {
                // The point at the end of the stem is taken to scene coordinates and then into the
                // chart's local coordinates, where it can be compared with the plot area.
                final Point2D localPoint = localToScene(xPosition.get(), 0);
                final Point2D plotPoint  = chartData.sceneToLocal(localPoint);
                return chartData.getPlotArea().contains(plotPoint);
            }
        });

        // The shape bindings below read xPosition, inView and value, so those must be bound first.
        bindLine(dragger);
        bindPointer(dragger);
        bindLabel(dragger);
        bindHitArea(dragger);

        // Later children are drawn on top, so adding hitArea last puts it above the visible
        // shapes, where it receives the mouse events.
        getChildren().addAll(axis, stem, pointer, label, hitArea);
    }


    private void bindLine(final JValuesDragger dragger) {
        assert dragger != null;
        // The stem runs at half the tick height, so it meets the middle of the axis tick. Integer
        // division applies: a lineLength of 5 gives y = 2.
        stem.setStartY(lineLength / 2);
        stem.setEndY(lineLength / 2);
        stem.setStartX(0);
        stem.endXProperty().bind(xPosition);
        stem.setMouseTransparent(true);
        stem.strokeProperty().bind(dragger.colorProperty());
        stem.visibleProperty().bind(inView);

        axis.setMouseTransparent(true);
        axis.strokeProperty().bind(dragger.colorProperty());
        axis.visibleProperty().bind(inView);
    }


    private void bindPointer(final JValuesDragger dragger) {
        // Half height is rounded, so a lineLength of 5 gives hh = 3.
        final int   hh  = (int) Math.round((double) lineLength / 2.0);
        // x is the tip of the pointer, one lineLength past the end of the stem.
        final IntegerBinding    x   = xPosition.add(lineLength);

        final MoveTo    p1  = new MoveTo();
        p1.xProperty().bind(x);
        p1.setY(hh);
        final LineTo    p2  = new LineTo();
        p2.xProperty().bind(x.subtract(lineLength));
        p2.setY(0);
        final LineTo    p3  = new LineTo();
        p3.xProperty().bind(x.subtract(lineLength));
        p3.setY(lineLength);
        // The triangle has its tip at (x, hh) and its base at the stem's end. With xPosition = 10
        // and lineLength = 5, the tip is at (15, 3) and the base runs from (10, 0) to (10, 5).
        pointer.getElements().setAll(p1, p2, p3, new ClosePath());

        pointer.fillProperty().bind(dragger.colorProperty());
        pointer.setStroke(null);
        pointer.setMouseTransparent(true);
        pointer.visibleProperty().bind(inView);
    }


    private void bindLabel(final JValuesDragger dragger) {
        label.setBoundsType(TextBoundsType.VISUAL);
        label.setTextOrigin(VPos.TOP);

        // The label is centred on the tick by shifting it down (lineLength - text height) / 2,
        // using visual bounds so the height is that of the drawn glyphs.
        final NumberBinding vcenter = Bindings.subtract(
                lineLength, Bindings.selectInteger(label.boundsInLocalProperty(), "height")).divide(2);
        label.layoutYProperty().bind(vcenter);

        final IntegerBinding    xPos    = xPosition.add(lineLength + textGap);
        // Out of view, the label sits at the origin and shows the undisplayable text instead of a
        // value.
        label.layoutXProperty().bind(Bindings.when(inView).then(xPos).otherwise(0));

        label.textProperty().bind(new StringBinding() {
            {
                super.bind(value, inView);
            }
            @Override
            protected String computeValue() {
                // The local variable shadows the property, so the property is reached through
                // DraggerMarker.this.
                final double  value   = DraggerMarker.this.value.get();
                return  DraggerMarker.this.inView.get()
                            ?   Messages.printf(Messages.jvaluesDraggerHzValueText$, valueFormat.format(value))
                            :   Messages.jvaluesDraggerUndisplayableLabelText$;
            }
        });

        label.setMouseTransparent(true);
        label.fillProperty().bind(dragger.colorProperty());
    }


    private void bindHitArea(final JValuesDragger dragger) {
        final int hit = hitPadding;
        final ReadOnlyObjectProperty    prop    = pointer.boundsInParentProperty();
        // The box spans from the axis or the pointer, whichever is further left, to past the other.
        // The stem can therefore be grabbed too, with hitPadding on each side.
        hitArea.xProperty().bind(Bindings.selectDouble(prop, "minX").subtract(hit).subtract(Bindings.max(xPosition, 0)));
        // The top grows by hit / 2, with integer division, while the height grows by the full hit,
        // so the bottom gets the rest.
        hitArea.yProperty().bind(Bindings.selectDouble(prop, "minY").subtract(hit / 2));
        hitArea.widthProperty().bind(Bindings.selectDouble(prop, "width").add(hit * 2).add(Bindings.max(xPosition, xPosition.negate())));
        hitArea.heightProperty().bind(Bindings.selectDouble(prop, "height").add(hit));
        hitArea.setMouseTransparent(false);
        hitArea.setCursor(Widget.handCursor);
        hitArea.fillProperty().bind(dragger.colorProperty());
        // Zero opacity hides the rectangle while leaving it able to receive mouse events.
        hitArea.setOpacity(0);
        // handleDrag in the dragger finds the marker, and so its index, through this user data.
        hitArea.setUserData(this);
    }


    /** Gets marker index. */
    public int getIndex() {
        return  index;
    }


    @Override
    public String   toString() {
        // Prints as, for example, "[DraggerMarker: 3]".
        return  String.format("[%s: %s]", DraggerMarker.class.getSimpleName(), getIndex());
    }
}
