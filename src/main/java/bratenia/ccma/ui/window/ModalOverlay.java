package bratenia.ccma.ui.window;

import bratenia.ccma.markup.UiScale;
import bratenia.utils.gauge.CancelToken;
import bratenia.utils.gauge.Gauge;

import javafx.animation.AnimationTimer;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * The content of a {@link DelayedWindow}: its icon and title, a progress bar following the task's
 * gauge (indeterminate while the window is inactive), and, unless the close mode is NONE, a
 * Cancel or Stop button that cancels the task. Once its window shows, it takes the focus and
 * starts refreshing the progress.
 */
final class ModalOverlay extends VBox {

    private final Label titleLabel = new Label();
    private final ProgressBar progressBar = new ProgressBar(ProgressBar.INDETERMINATE_PROGRESS);
    private final Button closeButton = new Button();
    private final Gauge gauge;
    private boolean active;

    /** The node focused once the window shows. */
    final Node focusTarget;
    /** Refreshes the progress bar each frame while the window shows. */
    final AnimationTimer animation = new AnimationTimer() {
        @Override
        public void handle(long now) {
            progressBar.setProgress(active ? gauge.getValue() : ProgressBar.INDETERMINATE_PROGRESS);
        }
    };

    ModalOverlay(String title, DelayedWindow.CloseMode closeMode, boolean active, Image icon,
                 CancelToken clock, Gauge gauge) {
        super(UiScale.scale(0.75));
        this.gauge = gauge;
        this.active = active;
        getStyleClass().addAll("modal-overlay", "dialog-root");
        setPadding(new Insets(UiScale.scale(1)));
        setFillWidth(true);
        titleLabel.setText(title);
        titleLabel.setWrapText(true);
        HBox header = new HBox(UiScale.scale(0.75), new ImageView(icon), titleLabel);
        header.setAlignment(Pos.CENTER_LEFT);
        progressBar.setMaxWidth(Double.MAX_VALUE);
        progressBar.setPrefWidth(UiScale.scale(25));
        HBox bar = new HBox(UiScale.scale(0.75), progressBar);
        bar.setAlignment(Pos.CENTER);
        HBox.setHgrow(progressBar, Priority.ALWAYS);
        if (closeMode != DelayedWindow.CloseMode.NONE) {
            closeButton.setText(closeMode.getLabel());
            closeButton.setOnAction(e -> {
                clock.cancel();
                closeButton.setDisable(true);
            });
            bar.getChildren().add(closeButton);
            focusTarget = closeButton;
        } else {
            focusTarget = progressBar;
        }
        getChildren().addAll(header, bar);
        sceneProperty().addListener(new SceneAttachListener(this));
    }

    void setTitle(String title) {
        titleLabel.setText(title);
    }

    void setActive(boolean active) {
        this.active = active;
    }

    /** Stops refreshing the progress. */
    void stop() {
        animation.stop();
    }
}
