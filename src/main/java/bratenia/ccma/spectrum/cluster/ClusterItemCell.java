/*
 * Builds one bold, fixed-width label cell for a row of cluster items, whose text, color, opacity
 * and background all follow observable state. The cell binds to its host pane's read-only items
 * list by position, so its item and displayed value recompute whenever that list changes. The host
 * pushes the highlight color and the selected and dimmed flags into the cell, and the bindings
 * restyle it. The text is the item's ppm to one decimal place, or "??" when the position is past
 * the end of the list.
 */
package bratenia.ccma.spectrum.cluster;

import bratenia.ccma.app.graph.style.Colors;
import bratenia.ccma.app.ui.widgets.properties.ValidatedObjectProperty;
import bratenia.ccma.markup.UiScale;
import bratenia.utils.ColorUtil;

import java.text.DecimalFormat;
import java.text.Format;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.binding.When;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

/** Text cell used to display a cluster item label. */
public final class ClusterItemCell extends StackPane
{
    /**
     * Black at 10% opacity; it is shown behind the cell only when the cell is hovered or selected
     * and is not dimmed.
     */
    private static final Background HOVER_BACKGROUND =
            new Background(new BackgroundFill(ColorUtil.withOpacity(Colors.BLACK_COLOR, 0.10), null, null));

    private static final Insets LABEL_PADDING =
            new Insets(0.0, UiScale.scale(0.5), 0.0, UiScale.scale(0.5));

    /**
     * One fractional digit, so a ppm of 7.26 is shown as "7.3".
     */
    private static final Format VALUE_FORMAT = new DecimalFormat("0.0");

    /**
     * Fixed for the cell's lifetime; the cell always shows whatever item sits at this position in
     * the host's list.
     */
    private final int index;
    /**
     * Null means no highlight, and the label then takes the host's text color instead.
     */
    private ObjectProperty highlightColor = new ValidatedObjectProperty(null);
    private BooleanProperty selected = new SimpleBooleanProperty(false);
    private BooleanProperty dimmed = new SimpleBooleanProperty(false);
    private final ObjectProperty item = new ValidatedObjectProperty();
    private final StringProperty valueText = new SimpleStringProperty("");

    /** Creates a new cell at the specified index within the given cluster panel. */
    public ClusterItemCell(ClusterSelectionPane host, final int index)
    {
        this.index = index;
        bindTo(host);
    }

    private void bindTo(ClusterSelectionPane host)
    {
        final ObservableList items = host.getItemsView();

        // Recomputed on every change to the items list; a position at or beyond the list size
        // yields null instead of throwing, so a cell left over after the list shrinks shows "??".
        item.bind(new ObjectBinding()
        {
            {
                super.bind(items);
            }

            protected ClusterPeak computeItem()
            {
                return (index < items.size()) ? (ClusterPeak) items.get(index) : null;
            }

            @Override
            protected Object computeValue()
            {
                return computeItem();
            }
        });

        valueText.bind(new StringBinding()
        {
            {
                super.bind(item);
            }

            protected String computeValue()
            {
                // Reads the cell's item property; the local variable with the same name shadows
                // the field.
                ClusterPeak item = (ClusterPeak) ClusterItemCell.this.item.get();
                return item == null ? "??" : VALUE_FORMAT.format(item.getPpm());
            }
        });

        Label label = new Label();
        label.textProperty().bind(valueText);
        label.setPadding(LABEL_PADDING);
        label.getStyleClass().add("always-looks-enabled");
        label.setStyle("-fx-font-weight: bold;");
        label.setAlignment(Pos.BASELINE_CENTER);
        // Because the host's text color is itself a property, the label also follows later changes
        // to that color while no highlight is set.
        label.textFillProperty().bind(
                Bindings.when(Bindings.isNull(highlightColor)).then(host.getTextColor()).otherwise(
                        highlightColor));
        // The label ignores the mouse so hover and press events land on the cell itself.
        label.setMouseTransparent(true);

        // Dimmed cells are drawn at 20% opacity and also get no hover or selection background.
        opacityProperty().bind(new When(dimmed).then(0.2).otherwise(1.0));
        setMouseTransparent(false);

        // background color is derived from selected and hover state
        backgroundProperty().bind(
                new When(dimmed.not().and(hoverProperty().or(selected))).then(HOVER_BACKGROUND).otherwise(
                        (Background) null));

        // make sure the cell does not collapse
        setMinWidth(UiScale.scale(2.9));
        setMaxWidth(UiScale.scale(5.0));

        getChildren().setAll(label);
    }

    /** Returns the index of this cell. */
    public int getIndex()
    {
        return index;
    }

    /** Returns the value text of the underlying cluster item.    */
    public String getValueText()
    {
        // The binding returns either "??" or formatted text, so the value is never null.
        assert valueText.getValue() != null;
        return valueText.getValue();
    }

    /** Sets the highlight color of this cell. Set this value to <code>null</code> to remove highlight. */
    public void setHighlightColor(Color color)
    {
        highlightColor.set(color);
    }

    /** Sets the selected state of this cell.   */
    public void setSelected(boolean flag)
    {
        selected.set(flag);
    }

    /** Sets the dimmed state of this cell. */
    public void setDimmed(boolean flag)
    {
        dimmed.set(flag);
    }
}
