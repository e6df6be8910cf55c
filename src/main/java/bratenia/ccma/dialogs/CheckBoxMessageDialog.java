package bratenia.ccma.dialogs;

import javafx.scene.control.CheckBox;
import javafx.scene.image.Image;
import javafx.scene.layout.Region;
import javafx.stage.Window;

import bratenia.ccma.ui.dialog.ButtonDialog;

/**
 * A message dialog with a check box under the message, such as "Do not show this again".
 */
public final class CheckBoxMessageDialog extends ButtonDialog {
    final CheckBox checkBox;
    private final String text;
    private final String secondaryText;
    private final boolean checked;
    private final boolean disabled;

    /**
     * @param checkBoxText the check box's label, or null for a dialog without it
     */
    public CheckBoxMessageDialog(Window owner, String title, Image icon, String text, String checkBoxText,
        String secondaryText, boolean checked, boolean disabled) {
        super(owner, title, icon, true, true);
        this.checkBox = checkBoxText == null ? null : new CheckBox(checkBoxText);
        this.text = text;
        this.secondaryText = secondaryText;
        this.checked = checked;
        this.disabled = disabled;
    }

    /** @return whether the check box was ticked when the dialog closed */
    public boolean isChecked() {
        return checkBox != null && checkBox.isSelected();
    }

    @Override
    protected Region buildContent() {
        return (Region) new CheckBoxMessageContent(text, checkBox != null, secondaryText, this, checked, disabled).execute();
    }
}
