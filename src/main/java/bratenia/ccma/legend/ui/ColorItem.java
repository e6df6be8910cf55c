package bratenia.ccma.legend.ui;

import bratenia.ccma.ui.colorpicker.ColorItemBase;
import bratenia.ccma.legend.ColorChangeAdapter;
import bratenia.ccma.legend.ColorChangeListener;
import bratenia.ccma.legend.LegendModel;

import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.scene.paint.Color;

/**
 * Color item for a color picker model.
 */
public class ColorItem extends ColorItemBase
{
    // -- Fields ---------------------------------------------------------------

    private final Object key;
    private final LegendModel model;
    private ColorChangeListener modelListener;
    private javafx.beans.value.ChangeListener colorListener;



    /**
     * Creates a new ColorItem instance.
     *
     * @throws NullPointerException if key or model is {@code null}
     */
    public ColorItem(Object key, LegendModel model)
    {
        Preconditions.checkNotNull(key);
        Preconditions.checkNotNull(model);
        this.key = key;
        this.model = model;

        // Bind the initial model values.
        bindModelListener();
        // The listener is attached before the initial color is set, so this set writes the model's
        // own color back to the model.
        getPicker().colorProperty().set(model.getColor(key));
        refreshSelection();
    }


    /**
     * Cleans up resources acquired during construction of this item.
     */
    public void dispose()
    {
        unbindModelListener();
    }


    // -- Private --------------------------------------------------------------

    private void bindModelListener()
    {
        // Add listener to receive color change notifications.
        modelListener = new ColorChangeAdapter()
        {
            @Override public void colorChanged(Object line, Object group, Color color)
            {
                // Only care if the key matches this one
                if (key.equals(line))
                {
                    getPicker().colorProperty().set(color);
                }
                // Only care if this key is in the associated color
                if (model.getGroup(key) == group)
                {
                    refreshSelection();
                }
            }


            @Override public void lineAdded(Object key, Object colorKey) {
                    // Only care if this key is in the associated color
                    if (model.getGroup(ColorItem.this.key) == colorKey) {
                            refreshSelection();
                    }
            }

            @Override public void lineRemoved(Object key, Object colorKey) {
                    // The item's own removal is ignored, because its group can no longer be
                    // resolved.
                    if (!key.equals(ColorItem.this.key)) {
                            // Only care about other lines in the group of this one.
                            if (model.containsLine(ColorItem.this.key) && model.getGroup(ColorItem.this.key) == colorKey) {
                                    refreshSelection();
                            }
                    }
            }

        };
        model.addColorListener(null, modelListener);

        // Add listener to respond to model changes.
        colorListener = (observable, oldValue, newValue) -> model.setColor(key, (Color) newValue);
        getPicker().colorProperty().addListener(colorListener);
    }

    private void unbindModelListener()
    {
        model.removeColorListener(modelListener);
        getPicker().colorProperty().removeListener(colorListener);
    }

    /** Refreshes the swatches to reflect the color usage. Should be called whenever the color and or group changes. */
    private void refreshSelection()
    {
        // Determine the swatches currently in use.
        Set<Color> swatches = new HashSet<>();
        Object colorKey = model.getGroup(key);
        final List<?> group = model.getLines(colorKey);
        for (Object line : group)
        {
            swatches.add(model.getColor(line));
        }

        // Cleared and refilled in place, so listeners on the used-color list see the full
        // replacement.
        getPicker().getUsedColors().clear();
        getPicker().getUsedColors().addAll(swatches);
    }
}
