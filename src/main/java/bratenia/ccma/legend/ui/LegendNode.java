/*
 * Builds one legend row for a single line key and keeps it in step with a LegendModel in both
 * directions. The check box writes visibility into the model, and a model listener writes label,
 * description and visibility back into the row. The item property decides the row's children
 * through layoutParts. The constructor registers both listeners; dispose must be called to
 * unregister them and to dispose the current ColorItem.
 */
package bratenia.ccma.legend.ui;

import bratenia.ccma.action.MenuAction;
import bratenia.ccma.legend.ColorChangeAdapter;
import bratenia.ccma.legend.ColorChangeListener;
import bratenia.ccma.legend.LegendModel;

import com.google.common.base.Preconditions;

import javafx.beans.property.DoubleProperty;
import bratenia.ccma.ui.colorpicker.ColorItemBase;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * One line of a legend category: a check box for the line's visibility, its colour item, its label
 * (with the description as tooltip) and a bar of per-line actions that fades with the category.
 */
public class LegendNode extends HBox
{
    private final Object key;
    private final LegendModel model;
    private final CheckBox visibleBox = new CheckBox();
    private final Label label = new Label();
    private final ActionBar actionBar = new ActionBar();
    private final ObjectProperty<ColorItemBase> item = new SimpleObjectProperty<>();
    private final DoubleProperty fade = new SimpleDoubleProperty(1.0);
    private final ColorChangeListener modelListener;
    /**
     * Kept so dispose can remove it; on every change of item it disposes a replaced ColorItem and
     * rebuilds the children.
     */
    private final ChangeListener itemListener;

    public LegendNode(final Object key, final LegendModel model)
    {
        Preconditions.checkNotNull(key);
        Preconditions.checkNotNull(model);
        this.key = key;
        this.model = model;
        getStyleClass().add("legend-node");
        setAlignment(Pos.CENTER_LEFT);
        setHgrow(label, Priority.ALWAYS);
        label.setMaxWidth(Double.MAX_VALUE);
        // Bound rather than set, so a caller changing fade changes the bar's opacity at once;
        // dispose unbinds it.
        actionBar.opacityProperty().bind(fade);

        visibleBox.setSelected(model.isVisible(key));
        visibleBox.setDisable(model.isVisibilityFixed(key));
        visibleBox.selectedProperty().addListener((o, was, now) -> {
            // The guard stops an echo: when the model listener sets the box after a model change,
            // isVisible already equals the new state, so setVisible is not called again. A line
            // with fixed visibility is never written.
            if (!model.isVisibilityFixed(key) && model.isVisible(key) != now)
            {
                model.setVisible(key, now);
            }
        });
        // Fills the label and tooltip before any model listener exists, so the row shows the
        // current text from the start.
        refreshText();

        itemListener = (o, oldItem, newItem) -> {
            if (oldItem instanceof ColorItem)
            {
                ((ColorItem) oldItem).dispose();
            }
            layoutParts();
        };
        // Added before the first set, so the change from null to the new ColorItem runs
        // layoutParts and builds the children; the null old value means nothing is disposed.
        item.addListener(itemListener);
        item.set(new ColorItem(key, model));

        modelListener = new ColorChangeAdapter()
        {
            // The listener hears the events of other lines too, so each handler acts only when the
            // event names this row's key.
            @Override public void labelChanged(Object line, Object group, String text)
            {
                if (key.equals(line)) refreshText();
            }

            @Override public void descriptionChanged(Object line, Object group, String text)
            {
                if (key.equals(line)) refreshText();
            }

            @Override public void visibilityChanged(Object line, Object group, boolean visible)
            {
                if (key.equals(line)) visibleBox.setSelected(visible);
            }
        };
        model.addLineListener(key, modelListener);
    }

    public final Object getKey()
    {
        return key;
    }

    /** The actions offered for this line. */
    public final ObservableList<MenuAction> getActions()
    {
        return actionBar.getActions();
    }

    /** The colour item shown for the line; a replaced {@link ColorItem} is disposed. */
    public final ObjectProperty<ColorItemBase> itemProperty()
    {
        return item;
    }

    /** Opacity of the action bar, 0 when the category is not hovered. */
    public final DoubleProperty fadeProperty()
    {
        return fade;
    }

    /**
     * Undoes the constructor. The item listener is removed first, so the last ColorItem is not
     * disposed through a replacement and is disposed here directly; the actions are cleared and
     * the fade binding is dropped.
     */
    public void dispose()
    {
        model.removeListener(modelListener);
        item.removeListener(itemListener);
        if (item.get() instanceof ColorItem)
        {
            ((ColorItem) item.get()).dispose();
        }
        actionBar.getActions().clear();
        actionBar.opacityProperty().unbind();
    }

    private void refreshText()
    {
        // Does nothing once the model no longer holds the key, so the last text stays shown.
        if (model.containsLine(key))
        {
            label.setText(model.getLabel(key));
            final String description = model.getDescription(key);
            // An empty description removes the tooltip instead of showing an empty one.
            label.setTooltip(description.isEmpty() ? null : new Tooltip(description));
        }
    }

    private void layoutParts()
    {
        final Object current = item.get();
        // An item that is not a Node, null included, is left out, so the row has three children
        // instead of four.
        if (current instanceof Node)
        {
            getChildren().setAll(visibleBox, (Node) current, label, actionBar);
        }
        else
        {
            getChildren().setAll(visibleBox, label, actionBar);
        }
    }
}
