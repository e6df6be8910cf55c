/*
 * Builds a message body as a background task: the text is parsed as markup into a TextFlow inside
 * a MessageContentPane, and when a check box is asked for, the owner's shared box is appended with
 * the given checked and disabled states.
 */
package bratenia.ccma.dialogs;

import bratenia.ccma.markup.Markup;
import bratenia.ccma.markup.UiScale;
import bratenia.utils.events.BackgroundTask;

import javafx.scene.Node;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

class CheckBoxMessageContent extends BackgroundTask
{
    final String text;
    final boolean withCheckBox;
    final String secondaryText;
    final CheckBoxMessageDialog owner;
    final boolean checked;
    final boolean disabled;

    CheckBoxMessageContent(
            final String theText,
            final boolean checkBox,
            final String theSecondaryText,
            final CheckBoxMessageDialog theOwner,
            final boolean isChecked,
            final boolean isDisabled
    )
    {
        text = theText;
        withCheckBox = checkBox;
        secondaryText = theSecondaryText;
        owner = theOwner;
        checked = isChecked;
        disabled = isDisabled;
    }

    @Override
    protected Node call()
    {
        final TextFlow msgFlow = Markup.toTextFlow(text);

        final VBox content = new MessageContentPane(this, UiScale.scale(1.6666D), msgFlow);
        content.getChildren().add(msgFlow);

        if (withCheckBox)
        {
            // Ticking the box before applying checked means a false value always shows up to
            // selection listeners as a change from true to false.
            owner.checkBox.setSelected(true);
            content.getChildren().add(owner.checkBox);
            owner.checkBox.setSelected(checked);
            owner.checkBox.setDisable(disabled);
        }

        return content;
    }
}
