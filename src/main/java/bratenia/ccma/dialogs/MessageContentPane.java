package bratenia.ccma.dialogs;

import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

/**
 * The content of a message dialog: the message, wrapped to the pane's width, with what the dialog
 * adds below it.
 */
final class MessageContentPane extends VBox {
    MessageContentPane(Object source, double spacing, TextFlow message) {
        super(spacing);
        getStyleClass().add("message-content");
        message.prefWidthProperty().bind(widthProperty());
    }
}
