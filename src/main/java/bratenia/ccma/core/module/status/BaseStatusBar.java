package bratenia.ccma.core.module.status;

import bratenia.ccma.markup.UiScale;

import javafx.animation.PauseTransition;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.text.Text;
import javafx.util.Duration;

/**
 * The status bar at the bottom of a module window: a message at the left, which clears itself
 * after a while, and the bar's items (e.g. the cursor location) at the right.
 */
public class BaseStatusBar extends HBox {

    /** How long a message stays. */
    public static final Duration MESSAGE_DURATION = Duration.seconds(10);

    private final Label messageLabel = new Label();
    private final HBox items = new HBox(UiScale.scale(1.5));
    private final PauseTransition messageTimer = new PauseTransition(MESSAGE_DURATION);

    public BaseStatusBar() {
        super(UiScale.scale(1));
        getStyleClass().add("status-bar");
        setAlignment(Pos.CENTER_LEFT);
        setPadding(new Insets(UiScale.scale(0.25), UiScale.scale(0.5), UiScale.scale(0.25), UiScale.scale(0.5)));
        messageLabel.getStyleClass().add("status-bar-message");
        messageLabel.setMaxWidth(Double.MAX_VALUE);
        messageLabel.setMinWidth(0);
        HBox.setHgrow(messageLabel, Priority.ALWAYS);
        items.setAlignment(Pos.CENTER_RIGHT);
        getChildren().addAll(messageLabel, items);
        messageTimer.setOnFinished(e -> messageLabel.setText(null));
    }

    /** The items shown at the right of the bar. */
    public final ObservableList<Node> getItems() {
        return items.getChildren();
    }

    public final ObservableList<Node> getStatusItems() {
        return getItems();
    }

    /** Shows a message, which clears itself after {@link #MESSAGE_DURATION}; tasks on a worker show theirs on the FX thread. */
    public void showMessage(String message) {
        if (!bratenia.utils.events.FxThreads.isFxThread()) {
            bratenia.utils.events.FxThreads.runLater(() -> showMessage(message));
            return;
        }
        messageTimer.stop();
        messageLabel.setText(message);
        if (message != null && !message.isEmpty()) messageTimer.playFromStart();
    }

    public final void setMessage(String message) {
        showMessage(message);
    }

    public final void setStatus(String message) {
        showMessage(message);
    }

    public final void setStatusText(String message) {
        showMessage(message);
    }

    public final String getMessage() {
        return messageLabel.getText();
    }

    /** Styles an item label and keeps it at least as wide as the sample text, so it does not jitter. */
    protected final void initLabel(Label label, String sampleText) {
        label.getStyleClass().add("status-bar-item");
        Text sample = new Text(sampleText);
        sample.setFont(label.getFont());
        label.setMinWidth(sample.getLayoutBounds().getWidth() + label.getPadding().getLeft() + label.getPadding().getRight());
    }

    protected final void sizeToText(Label label, String sampleText) {
        initLabel(label, sampleText);
    }

    public void dispose() {
        messageTimer.stop();
        messageLabel.setText(null);
    }
}
