package bratenia.ccma.dialog;

import bratenia.ccma.markup.UiScale;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * The header band of a dialog: a title on the left and an icon on the right. It also serves as
 * the handle by which the user drags the undecorated dialog.
 */
public class DialogHeader extends HBox {

    private final Label titleLabel = new Label();
    private final ImageView iconView = new ImageView();

    public DialogHeader(String title, Image icon) {
        super(UiScale.scale(1));
        getStyleClass().add("dialog-header");
        setAlignment(Pos.CENTER_LEFT);
        setPadding(new Insets(UiScale.scale(0.6667)));
        titleLabel.getStyleClass().add("dialog-header-title");
        titleLabel.setWrapText(true);
        titleLabel.setText(title);
        iconView.setImage(icon);
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        getChildren().addAll(titleLabel, spacer, iconView);
    }

    public final String getTitle() {
        return titleLabel.getText();
    }

    public final void setTitle(String title) {
        titleLabel.setText(title);
    }

    public final void setIcon(Image icon) {
        iconView.setImage(icon);
    }
}
