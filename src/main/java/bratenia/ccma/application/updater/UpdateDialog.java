package bratenia.ccma.application.updater;

import bratenia.ccma.markup.Markup;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.dialog.ButtonDialog;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;
import javafx.scene.web.WebView;
import javafx.stage.Window;

/** Tells about an available update: what it is (the subclass's text), the feed's recommendation, and what to do. */
abstract class UpdateDialog extends ButtonDialog {
    private final UpdateInfo update;

    protected UpdateDialog(Window parent, String title, UpdateInfo update) {
        super(parent, title, null, parent != null, true);
        this.update = update;
    }

    protected abstract Image createIcon();

    protected abstract String createTopText(UpdateInfo update);

    @Override
    protected final Region buildContent() {
        return createContent();
    }

    /** The icon and text beside it; below, the update's recommendation (HTML). */
    protected Region createContent() {
        TextFlow text = new TextFlow();
        text.getChildren().setAll(Markup.toTextNodes(createTopText(update)));
        text.setPrefWidth(UiScale.scale(30));
        VBox texts = new VBox(UiScale.scale(1), text);
        if (!update.getRecommendation().isEmpty()) {
            WebView recommendation = new WebView();
            recommendation.getEngine().loadContent(update.getRecommendation());
            recommendation.setPrefSize(UiScale.scale(30), UiScale.scale(10));
            texts.getChildren().add(recommendation);
        }
        return new HBox(UiScale.scale(1), new ImageView(createIcon()), texts);
    }

    /** Shows the dialog and waits until it is closed. */
    public ButtonDialog showAndWait() {
        return showDialog();
    }

    protected void dismiss(boolean cancelled) {
        close(cancelled);
    }
}
