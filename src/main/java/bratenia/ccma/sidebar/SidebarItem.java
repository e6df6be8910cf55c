/*
 * Immutable value describing one sidebar entry: a non-blank title and key, a non-null icon and a
 * sort order. Items sort by order, then title, then key, but equality also compares the icon, so
 * two items that differ only in icon compare as 0 yet are not equal, and sorted maps and sets
 * treat them as one.
 */
package bratenia.ccma.sidebar;

import bratenia.ccma.ui.widgets.Describable;

import com.google.common.base.Preconditions;

import bratenia.utils.StringUtils2;
import javafx.scene.image.Image;

/**
 * Encapsulates a sidebar item.
 */
public final class SidebarItem implements Describable, Comparable {

    private final String title;
    private final String key;
    private final Image icon;
    private final int order;

    public SidebarItem(final String title, final String key, final Image icon, final int order) {
        // A title or key that StringUtils2.isBlank rejects raises IllegalArgumentException, and a
        // null icon raises NullPointerException.
        Preconditions.checkArgument(!StringUtils2.isBlank(title));
        Preconditions.checkArgument(!StringUtils2.isBlank(key));
        Preconditions.checkNotNull(icon);
        this.icon = icon;
        this.title = title;
        this.key = key;
        this.order = order;
    }

    @Override
    public String getDisplayName() {
        return this.title;
    }

    public Image getIcon() {
        return this.icon;
    }

    public final String getKey() {
        return this.key;
    }

    @Override
    public boolean equals(final Object o) {
        boolean result = false;
        if (o instanceof SidebarItem) {
            final SidebarItem that = (SidebarItem)o;
            result = (this.title.equals(that.title) &&
                    this.key.equals(that.key) &&
                    this.icon.equals(that.icon) &&
                    this.order == that.order);
        }
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        buffer.append("[ ");
        buffer.append(this.title).append(", ");
        buffer.append(this.order);
        buffer.append(" ]");
        return buffer.toString();
    }

    @Override
    public int hashCode() {
        return this.title.hashCode() +
                this.key.hashCode() +
                this.icon.hashCode() +
                this.order;
    }

    /* Comparator */
    public int compareOrder(final SidebarItem that) {
        int result;
        // Explicit comparisons rather than subtraction, so extreme order values cannot overflow.
        // Example: orders 1 and 2 give -1; equal orders fall back to the titles, and equal titles
        // to the keys.
        if (this.order < that.order) {
            result = -1;
        }
        else if (this.order > that.order) {
            result = 1;
        }
        else {
            result = this.title.compareTo(that.title);
            if (result == 0) {
                result = this.key.compareTo(that.key);
            }
        }
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object) */
    @Override
    public int compareTo(final Object other) {
        // Anything other than a SidebarItem fails with ClassCastException.
        return compareOrder((SidebarItem)other);
    }
}
