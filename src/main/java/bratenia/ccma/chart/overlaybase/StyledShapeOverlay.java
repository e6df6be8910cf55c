package bratenia.ccma.chart.overlaybase;

import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.app.ui.widgets.properties.ValidatedObjectProperty;
import bratenia.ccma.markup.UiScale;
import bratenia.utils.ColorUtil;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.WeakHashMap;

import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Shape;

/**
 * Defines a standard set of properties and bindings that style all added shapes. The style set includes thickness,
 * dashing, opacity, and color.  The shapes use the color provided by the inherited colorProperty().
 */
public abstract class StyledShapeOverlay extends LayoutRefreshingNode
{
    /**
     * Widths come from UiScale, so line thickness follows the UI scale.
     */
    private static final double thinStrokeWidth = UiScale.scale(0.06666666666666667);
    private static final double thickStrokeWidth = UiScale.scale(0.09166666666666667);
    private static final List<Double> dashPattern = ImmutableList.of(UiScale.scale(0.25), UiScale.scale(0.5));
    private static final List<Double> noDashPattern = ImmutableList.of();

    /**
     * Opacities used for the fill of the added shapes.
     */
    public enum Emphasis
    {
        /**
         * No fill.
         */
        NONE(1.0f, 1.0f),
        /**
         * Alpha pairs are (hovered or pressed, otherwise); NONE's values are never used for fill,
         * which is always transparent for it.
         */
        LIGHT_ALPHA(0.05f, 0.02f),
        MED_ALPHA(0.08f, 0.06f),
        HEAVY_ALPHA(0.25f, 0.15f),
        ;

        private Emphasis(float strokeEmphasis, float fillEmphasis)
        {
            this.strokeOpacity = strokeEmphasis;
            this.fillOpacity = fillEmphasis;
        }

        /**
         * @return the fill opacity used while enabled and hovered or pressed
         */
        public float getStrokeOpacity()
        {
            return this.strokeOpacity;
        }

        /**
         * @return the fill opacity used otherwise
         */
        public float getFillOpacity()
        {
            return this.fillOpacity;
        }
        private float strokeOpacity;
        private float fillOpacity;
    }

    public enum StyleFlag { DASHED, THICK, ALPHA, HIDDEN }

    /**
     * Instantiates the overlay and installs the flags listener.
     *
     * @param chartParent the view hosting this node
     * @param batched whether this node batches its response to the given host's events
     */
    protected StyledShapeOverlay(GraphView chartParent, boolean batched)
    {
        super(chartParent, batched);
        this.addFlagsListener();
    }

    /**
     * Removes the flags listener.
     */
    @Override
    public void reset()
    {
        this.removeFlagsListener();
        super.reset();
    }

    /**
     * Installs the listener that updates the dash pattern of all added shapes when the flags change.
     */
    private void addFlagsListener()
    {
        this.flagsListener = (source, oldValue, newValue) -> {
            boolean dashed = this.getFlags().contains(StyleFlag.DASHED);
            // Only the dash pattern is set here; width, stroke and fill are kept current by the
            // bindings made in bindShape.
            for(Shape shape : this.shapes.keySet())
            {
                shape.getStrokeDashArray().setAll(dashed ? dashPattern : noDashPattern);
            }
        };

        this.flagsProperty().addListener(this.flagsListener);
    }

    /**
     * Removes the listener installed by {@link #addFlagsListener() addFlagsListener}.
     */
    private void removeFlagsListener()
    {
        this.flagsProperty().removeListener(this.flagsListener);
    }

    /**
     * Defines a level of emphasis used for the fill of the added shapes. Null is stored as {@link Emphasis#NONE}.
     */
    public final ObjectProperty emphasisProperty()
    {
        if (this.emphasis == null)
        {
            this.emphasis = new ValidatedObjectProperty(Emphasis.NONE)
            {
                public void setEmphasisOrNone(Emphasis newEmphasis)
                {
                    // Null is stored as NONE, so getEmphasis callers never need a null check.
                    super.set(newEmphasis == null ? Emphasis.NONE : newEmphasis);
                }

                @Override
                public void set(Object emphasis)
                {
                    this.setEmphasisOrNone((Emphasis)emphasis);
                }
            };
        }
        return this.emphasis;
    }

    /**
     * Convenience setter.
     * @param newEmphasis new emphasis
     */
    public final void setEmphasis(Emphasis newEmphasis)
    {
        this.emphasisProperty().set(newEmphasis);
    }

    /**
     * Getter for the property created by {@link #emphasisProperty emphasisProperty}
     */
    public final Emphasis getEmphasis()
    {
        return (Emphasis) this.emphasisProperty().get();
    }

    /**
     * Defines the set of style flags used for the stroke of the added shapes. Null is stored as an empty set.
     */
    public final ObjectProperty flagsProperty()
    {
        if (this.flags == null)
        {
            this.flags = new ValidatedObjectProperty()
            {
                {
                    // Runs at creation, so the property starts as an empty set and getFlags never
                    // returns null.
                    this.setFlagsOrEmpty(null);
                }

                public void setFlagsOrEmpty(ImmutableSet newFlags)
                {
                    if (newFlags == null)
                    {
                        newFlags = ImmutableSet.of();
                    }
                    super.set(newFlags);
                }

                @Override
                public void set(Object flags)
                {
                    this.setFlagsOrEmpty((ImmutableSet)flags);
                }
            };
        }
        return this.flags;
    }

    /**
     * Convenience setter.
     * @param newFlags new flags
     */
    public final void setFlags(StyleFlag...newFlags)
    {
        // copyOf drops duplicate flags.
        ImmutableSet<StyleFlag> flagSet = ImmutableSet.copyOf(newFlags == null ? new StyleFlag[]{} : newFlags);
        this.flagsProperty().set(flagSet);
    }

    /**
     * Getter for the property created by {@link #flagsProperty flagsProperty}.
     * @return flags
     */
    /** Same as {@link #setFlags}. */
    public final void setStyleFlags(StyleFlag...newFlags)
    {
        setFlags(newFlags);
    }

    /** The plot canvas the overlay draws on. */
    public SpectrumPlotCanvas getCanvas()
    {
        return getChartData();
    }

    public final ImmutableSet getFlags()
    {
        return (ImmutableSet) this.flagsProperty().get();
    }

    /**
     * Controls whether hovering or pressing changes the fill opacity.
     */
    public final BooleanProperty enabledProperty()
    {
        return this.enabled;
    }

    public final void setEnabled(boolean state)
    {
        this.enabledProperty().set(state);
    }

    public final boolean isEnabled()
    {
        return this.enabledProperty().get();
    }

    /**
     * Binds the stroke width, stroke and fill of the given shape to this overlay's flags, emphasis and color.
     *
     * @param s the node to bind to
     */
    protected final void bindShape(Shape s)
    {
        Preconditions.checkArgument(s != null);
        // Re-binding a shape already known skips the dash catch-up; the bindings are still rebuilt
        // and replace the previous ones.
        boolean bound = this.shapes.containsKey(s);
        this.shapes.put(s, null);
        if(!bound)
        {
            // catch up to the current styles
            this.flagsListener.changed(null, null, null);
        }

        DoubleBinding strokeWidthBinding = new DoubleBinding()
        {
            {
                super.bind(flagsProperty());
            }

            @Override
            protected double computeValue()
            {
                if (StyledShapeOverlay.this.getFlags().contains(StyleFlag.HIDDEN))
                {
                    // HIDDEN takes precedence over THICK.
                    return 0d; // explicitly hidden mode
                }

                return StyledShapeOverlay.this.getFlags().contains(StyleFlag.THICK) ? thickStrokeWidth
                        : thinStrokeWidth;
            }
        };

        ObjectBinding<Paint> strokeBinding = new ObjectBinding<Paint>()
        {
            {
                super.bind(flagsProperty(), colorProperty());
            }

            protected Paint computeStroke()
            {
                Color color = StyledShapeOverlay.this.getColor();
                return StyledShapeOverlay.this.getFlags().contains(StyleFlag.ALPHA)
                        ? ColorUtil.withOpacity(color, 0.4f) : color;
            }

            @Override
            protected Paint computeValue()
            {
                return this.computeStroke();
            }
        };

        ObjectBinding<Paint> fillBinding = new ObjectBinding<Paint>()
        {
            {
                super.bind(emphasisProperty(), colorProperty(), enabledProperty(), hoverProperty(),
                        pressedProperty());
            }

            protected Paint computeFill()
            {
                StyledShapeOverlay.Emphasis emphasis = StyledShapeOverlay.this.getEmphasis();
                // NONE is fully transparent whatever the hover, pressed or enabled state.
                if (emphasis == StyledShapeOverlay.Emphasis.NONE) { return Color.TRANSPARENT; }
                // Hover and press change the fill only while enabled, which starts false.
                if (isEnabled() && (isHover() || isPressed()))
                {
                    return ColorUtil.withOpacity(StyledShapeOverlay.this.getColor(), emphasis.getStrokeOpacity());
                }
                else
                {
                    return ColorUtil.withOpacity(StyledShapeOverlay.this.getColor(), emphasis.getFillOpacity());
                }
            }

            @Override
            protected Paint computeValue()
            {
                return this.computeFill();
            }
        };

        s.strokeWidthProperty().bind(strokeWidthBinding);
        s.strokeProperty().bind(strokeBinding);
        s.fillProperty().bind(fillBinding);
    }

    /**
     * @param s the node to unbind
     */
    protected final void unbindShape(Shape s)
    {
        if(s != null)
        {
            this.shapes.remove(s);
            s.strokeWidthProperty().unbind();
            s.strokeProperty().unbind();
            s.fillProperty().unbind();
        }
    }

    /**
     * Weak keys let dropped shapes be collected without unbindShape; the values are unused.
     */
    private WeakHashMap<Shape, Object> shapes = new WeakHashMap<>(2);
    private BooleanProperty enabled = new SimpleBooleanProperty(false);
    private ObjectProperty emphasis = null;
    private ObjectProperty flags = null;
    private ChangeListener flagsListener;
}
