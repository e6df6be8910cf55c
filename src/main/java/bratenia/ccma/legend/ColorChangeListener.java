package bratenia.ccma.legend;

import javafx.scene.paint.Color;

/**
 * Hears the changes of the lines of a {@link LegendModel}: each call names the line key and the
 * group the line belongs to.
 */
public interface ColorChangeListener {
    void lineAdded(Object key, Object group);

    void lineRemoved(Object key, Object group);

    void labelChanged(Object key, Object group, String label);

    void descriptionChanged(Object key, Object group, String description);

    void colorChanged(Object key, Object group, Color color);

    void visibilityChanged(Object key, Object group, boolean visible);
}
