package bratenia.ccma.core.ui.table.model;

import bratenia.ccma.ui.widgets.StatusLabel.StatusMessage;

import java.util.Objects;

import javafx.scene.image.Image;

/**
 * A warning or state shown in a table row's status cell: an optional message, an optional icon, and
 * a priority; the indicator of highest priority is shown first.
 */
public class PrioritizedIndicator implements Comparable<PrioritizedIndicator> {
    private final StatusMessage message;
    private final int priority;
    private final Image icon;

    public PrioritizedIndicator(StatusMessage message, int priority, Image icon) {
        this.message = message;
        this.priority = priority;
        this.icon = icon;
    }

    public StatusMessage getMessage() {
        return message;
    }

    public int getPriority() {
        return priority;
    }

    /** The icon shown for this indicator, or null to use the icon of the message's level. */
    public Image getIcon() {
        return icon != null || message == null ? icon : message.getLevel().getIcon();
    }

    public String getText() {
        return message == null ? "" : message.getText();
    }

    /** Higher priorities sort first; equal priorities sort by text. */
    @Override
    public int compareTo(PrioritizedIndicator other) {
        int order = Integer.compare(other.priority, priority);
        if (order == 0) {
            order = getText().compareTo(other.getText());
        }
        if (order != 0 || Objects.equals(icon, other.icon)) {
            return order;
        }
        return Integer.compare(System.identityHashCode(icon), System.identityHashCode(other.icon));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PrioritizedIndicator && compareTo((PrioritizedIndicator) o) == 0
                && Objects.equals(icon, ((PrioritizedIndicator) o).icon);
    }

    @Override
    public int hashCode() {
        return 31 * priority + getText().hashCode();
    }

    @Override
    public String toString() {
        return getText();
    }
}
