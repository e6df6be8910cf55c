package bratenia.ccma.legend;

import javafx.scene.paint.Color;

/**
 * A {@link ColorChangeListener} that ignores every change unless a subclass overrides it. A line
 * added or removed is also reported as a change of the line's group (lineChanged and its other
 * names); a colour change also under the names onColorChanged and onLineColorChanged.
 */
public abstract class ColorChangeAdapter implements ColorChangeListener {
    @Override
    public void lineAdded(final Object key, final Object group) {
        itemAdded(key, group);
        propertyAdded(key, group);
        lineChanged(key, group);
    }

    @Override
    public void lineRemoved(final Object key, final Object group) {
        itemRemoved(key, group);
        propertyRemoved(key, group);
        lineChanged(key, group);
    }

    @Override
    public void labelChanged(final Object key, final Object group, final String label) {
    }

    @Override
    public void descriptionChanged(final Object key, final Object group, final String description) {
    }

    @Override
    public void colorChanged(final Object key, final Object group, final Color color) {
        onColorChanged(key, group, color);
        onLineColorChanged(key, group, color);
    }

    @Override
    public void visibilityChanged(final Object key, final Object group, final boolean visible) {
    }

    public void lineChanged(final Object key, final Object group) {
        onLineChanged(key, group);
        onGroupChanged(key, group);
        onLineGroupChanged(key, group);
    }

    public void itemAdded(final Object key, final Object group) {
    }

    public void itemRemoved(final Object key, final Object group) {
    }

    public void propertyAdded(final Object key, final Object group) {
    }

    public void propertyRemoved(final Object key, final Object group) {
    }

    public void onLineChanged(final Object key, final Object group) {
    }

    public void onGroupChanged(final Object key, final Object group) {
    }

    public void onLineGroupChanged(final Object key, final Object group) {
    }

    public void onColorChanged(final Object key, final Object group, final Color color) {
    }

    public void onLineColorChanged(final Object key, final Object group, final Color color) {
    }
}
