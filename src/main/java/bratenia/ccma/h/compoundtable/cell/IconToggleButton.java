package bratenia.ccma.h.compoundtable.cell;

import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * A borderless toggle that shows one icon when selected and another when not.
 */
class IconToggleButton extends ToggleButton {

    IconToggleButton(Image selectedIcon, Image unselectedIcon) {
        ImageView view = new ImageView(unselectedIcon);
        setGraphic(view);
        setStyle("-fx-background-color: transparent; -fx-padding: 0;");
        selectedProperty().addListener((obs, was, is) -> view.setImage(is ? selectedIcon : unselectedIcon));
    }
}
