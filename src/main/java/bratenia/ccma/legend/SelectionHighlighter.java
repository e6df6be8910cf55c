/*
 * Drives a presenter from one legend line: selecting a line key subscribes a legend listener for
 * that key, and each selection change or relevant legend event copies the line's colour and
 * visibility into the colour property, a style class and a filter. The subscription is remembered
 * with the legend it was made on, so it can be dropped even if the host later returns a different
 * legend. Disposal clears the selection first, which unsubscribes, and then detaches the selection
 * listener.
 */
package bratenia.ccma.legend;

import bratenia.ccma.app.ui.widgets.properties.ValidatedObjectProperty;
import bratenia.ccma.widget.Presenter;

import com.google.common.base.Preconditions;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.paint.Color;

public abstract class SelectionHighlighter extends Presenter
{
    public static final Color BLACK_COLOR;
    public static final Color WHITE_COLOR;

    private final ChartLegendHost host;
    private       ObjectProperty  selectedLineValue = null;
    private       ObjectProperty colorValue = null;
    private       ColorChangeListener legendListener = null;
    private       ChangeListener<Object> selectionListener = null;
    private       LegendModel subscribedLegend = null;

    static
    {
        BLACK_COLOR = Color.BLACK;
        WHITE_COLOR = Color.WHITE;
    }

    /**
     * Requires a non-null host; attaching the listeners here also creates the selection property.
     */
    public SelectionHighlighter(final ChartLegendHost host1, final boolean isActive)
    {
        super(isActive);
        Preconditions.checkArgument(host1 != null);

        host = host1;
        addListeners();
    }

    @Override
    public void dispose()
    {
        removeListeners();
        super.dispose();
    }

    private void addListeners()
    {
        // Only visibility, removal, addition and colour events refresh; label and description
        // events are not overridden, so they change nothing here.
        legendListener = new ColorChangeAdapter()
        {
            @Override
            public void visibilityChanged(Object lineKey, Object groupKey, final boolean newVisibility)
            {
                updateFromLegend();
            }

            @Override
            public void lineRemoved(Object lineKey, Object groupKey)
            {
                updateFromLegend();
            }

            @Override
            public void lineAdded(Object lineKey, Object groupKey)
            {
                updateFromLegend();
            }

            @Override
            public void colorChanged(Object lineKey, Object groupKey, Color newColor)
            {
                updateFromLegend();
            }
        };

        // No line is selected yet, so there is nothing to subscribe before the listener is
        // attached; checked only with assertions enabled.
        assert getSelectedLine() == null;

        // Unsubscribes from the previously subscribed legend, subscribes on the host's current
        // legend for the new key, then refreshes; a null new value leaves no subscription.
        selectionListener = (observable, oldValue, newValue) ->
        {
            final LegendModel legend = host.getChartContext().getLegend();

            if (oldValue != null && subscribedLegend != null)
            {
                subscribedLegend.removeListener(legendListener);
                subscribedLegend = null;
            }

            if (newValue != null)
            {
                legend.addLineListener(newValue, legendListener);
                subscribedLegend = legend;
            }

            updateFromLegend();

        };
        selectedLineProperty().addListener(selectionListener);
    }

    /**
     * Setting null first makes the still-attached selection listener drop the legend subscription.
     */
    private void removeListeners()
    {
        setSelectedLine(null);
        selectedLineProperty().removeListener(selectionListener);
    }

    /**
     * With no selection, or a key the legend no longer holds as right after lineRemoved, the
     * colour falls back to black and the class and filter are cleared. Otherwise the line's colour
     * is copied and both are set while it is hidden: a hidden red line gives red, class on, filter
     * on.
     */
    private void updateFromLegend()
    {
        final LegendModel legend = host.getChartContext().getLegend();
        final Object      object = getSelectedLine();
        final boolean selected = object != null && legend.containsLine(object);
        final String short_line = "deselected-in-legend";

        if (selected)
        {
            setColor(legend.getColor(object));
            setStyleClassState(!legend.isVisible(object), "deselected-in-legend");
        }
        else
        {
            setColor(BLACK_COLOR);
            setStyleClassState(false, "deselected-in-legend");
        }
        // A line hidden on the legend leaves the plot.
        setFilter(selected && !legend.isVisible(object), short_line);
    }

    public final ObjectProperty selectedLineProperty()
    {
        if (selectedLineValue == null)
        {
            selectedLineValue = new ValidatedObjectProperty();
        }

        return selectedLineValue;
    }

    /** The colour of the node's legend line, which its parts take unless they have their own. */
    public final ObjectProperty defaultColorProperty()
    {
        return colorProperty();
    }

    public final ObjectProperty lineColorProperty()
    {
        return colorProperty();
    }

    public final Object getSelectedLine()
    {
        return selectedLineProperty().get();
    }

    public final void setSelectedLine(final Object key)
    {
        selectedLineProperty().set(key);
    }

    /** Takes the node down when its tool is finished; same as {@link #dispose()}. */
    public void finish()
    {
        dispose();
    }

    /** Sets the legend line whose colour this node takes; same as {@link #setSelectedLine}. */
    public final void setLineId(final Object lineId)
    {
        setSelectedLine(lineId);
    }

    /**
     * Created lazily as a subclass that stores black in place of null, at creation and on every
     * set, so getColor never returns null; a value that is not a Color fails the cast in set.
     */
    public final ObjectProperty colorProperty()
    {
        if (colorValue == null)
        {
            colorValue = new ValidatedObjectProperty()
            {
                {
                    setColorValue(null);
                }

                public void setColorValue(final Color color)
                {
                    super.set(color == null ? BLACK_COLOR : color);
                }

                @Override
                public void set(Object newValue)
                {
                    setColorValue((Color) newValue);
                }
            };
        }

        return colorValue;
    }

    public final void setColor(final Color color)
    {
        colorProperty().set(color);
    }

    public final Color getColor()
    {
        return (Color) colorProperty().get();
    }
}
