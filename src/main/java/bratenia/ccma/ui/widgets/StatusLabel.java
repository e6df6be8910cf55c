/*
 * Shows a status message in a label with a 16x16 icon for its level and a tooltip that repeats the
 * text, and clear() returns it to a blank state. StatusLevel maps each level to its icon, and
 * StatusMessage bundles text and level as an immutable value that can be passed to setStatus.
 */
package bratenia.ccma.ui.widgets;

import bratenia.ccma.widgets.ActionIcon;
import bratenia.ccma.common.IconLoader;
import bratenia.utils.StringUtils2;

import com.google.common.base.Preconditions;

import javafx.geometry.Rectangle2D;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;

public class StatusLabel extends Label {
    /**
     * A new WritableImage is fully transparent, so a cleared label keeps a 16x16 graphic slot and
     * its text does not shift.
     */
    private static final Image blankIcon = new WritableImage(16, 16);

    private final ImageView iconView = new ImageView();

    /**
     * Calling clear here installs the icon view and the blank state before any status is set.
     */
    public StatusLabel() {
        clear();
    }

    /**
     * An empty message or a null level fails fast; the tooltip is created lazily because clear()
     * removes it.
     */
    public void setStatus(String message, StatusLevel level) {
        Preconditions.checkArgument(!StringUtils2.isEmpty(message));
        Preconditions.checkNotNull(level);

        updateIcon(level);
        setText(message);

        if (getTooltip() == null) {
            setTooltip(new ActionIcon());
        }

        getTooltip().setText(message);
    }

    public void setStatus(StatusMessage status) {
        if (status == null) {
            // A null status is rejected with IllegalArgumentException before its fields are read.
            throw new IllegalArgumentException();
        }

        setStatus(status.getText(), status.getLevel());
    }

    public void clear() {
        // Reset to a blank status: a single space, no tooltip and an empty icon.
        setText(" ");
        setTooltip(null);
        updateIcon(null);
    }

    /**
     * The icon view is installed only once, with a fixed 16x16 viewport; a null level selects the
     * blank icon.
     */
    private void updateIcon(StatusLevel level) {
        if (getGraphic() == null) {
            iconView.setViewport(new Rectangle2D(0, 0, 16, 16));
            setGraphic(iconView);
        }

        Image image = level == null ? blankIcon : level.getIcon();
        iconView.setImage(image);
    }

    public enum StatusLevel {
        /**
         * Each level's icon is loaded once, when the enum class is initialised.
         */
        OK    (IconLoader.loadImage("/graphics/icons/common/16x16/ok.png")),
        INFO  (IconLoader.loadImage("/graphics/icons/common/16x16/information.png")),
        WARN  (IconLoader.loadImage("/graphics/icons/common/16x16/warning.png")),
        ERR   (IconLoader.loadImage("/graphics/icons/common/16x16/error.png"));

        private Image icon;

        private StatusLevel(Image icon) {
            this.icon = icon;
        }

        public Image getIcon() {
            return icon;
        }
    }

    public static final class StatusMessage {
        private final String text;
        private final StatusLevel level;

        public StatusMessage(String text, StatusLevel level) {
            // Rejecting empty text and a null level lets equals and hashCode dereference both
            // fields without null checks.
            if (StringUtils2.isEmpty(text) || level == null) {
                throw new IllegalArgumentException();
            }

            this.text = text;
            this.level = level;
        }

        public final String getText() {
            return text;
        }

        public final StatusLevel getLevel() {
            return level;
        }

        @Override
        public String toString() {
            return "[ " + level + ": " + text + " ]";
        }

        @Override
        public boolean equals(Object o) {
            boolean equal = false;

            if (o instanceof StatusMessage) {
                StatusMessage other = (StatusMessage) o;
                equal = this.text.equals(other.text) && this.level == other.level;
            }

            return equal;
        }

        @Override
        public int hashCode() {
            // Both fields that equals compares feed the hash, so equal messages always get equal
            // hashes.
            return (text.hashCode() * 7) + (level.hashCode() * 3);
        }
    }

    /**
     * Delegates to setStatus, with the same checks on the message and the level.
     */
    public void setMessage(String message, StatusLevel level) {
        setStatus(message, level);
    }
}
