/*
 * Stacks a bold title label above one content node in a vertical box, with a UI-scaled gap between
 * them; the title text can be read or replaced later.
 */
package bratenia.ccma.core.ui.controls;

import bratenia.ccma.markup.UiScale;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/** A box of content under a title. */
public class TitledBox extends VBox
{
    private final Label titleLabel;

    public TitledBox(final String title, final Node content)
    {
        super(UiScale.scale(0.4));
        titleLabel = new Label(title);
        titleLabel.getStyleClass().add("titled-box-title");
        titleLabel.setStyle("-fx-font-weight: bold;");
        getStyleClass().add("titled-box");
        // The grow priority hands any extra height to the content, so the title keeps its natural
        // height.
        VBox.setVgrow(content, Priority.ALWAYS);
        getChildren().addAll(titleLabel, content);
    }

    /** Sets the space around the content, below the title. */
    public void setContentPadding(final Insets padding)
    {
        // This is the VBox's own padding, so it surrounds the title label as well as the content.
        setPadding(padding);
    }

    public String getTitle() { return titleLabel.getText(); }

    public void setTitle(final String title) { titleLabel.setText(title); }
}
