/*
 * Builds a cut, copy, paste and select-all menu for one text input and rebuilds its items each
 * time it is about to show. Each item's handler calls the matching TextInputControl method on the
 * input held in the field at click time. beforeShow enables items from the editable flag, the
 * selection and whether the system clipboard holds a string, and offers cut and paste only for
 * editable input.
 */
package bratenia.ccma.ui.field;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.action.MenuAction;
import bratenia.ccma.action.MenuActionBuilder;
import bratenia.ccma.ui.menu.ContextMenuBase;

import com.google.common.base.Preconditions;

import javafx.scene.Node;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.Clipboard;

public class TextContextMenu extends ContextMenuBase {
   private TextInputControl textInput = null;
   private final MenuAction cutItem;
   private final MenuAction copyItem;
   private final MenuAction pasteItem;
   private final MenuAction selectAllItem;

   public TextContextMenu(TextInputControl textInput) {
      this.cutItem = MenuActionBuilder.create().text(CommonMessages.textContextMenuCutItemText$).icon("/graphics/icons/common/24x24/cut.png").onAction((e) -> {
         this.textInput.cut();
      }).build();
      this.copyItem = MenuActionBuilder.create().text(CommonMessages.textContextMenuCopyItemText$).icon("/graphics/icons/common/24x24/copy.png").onAction((e) -> {
         this.textInput.copy();
      }).build();
      this.pasteItem = MenuActionBuilder.create().text(CommonMessages.textContextMenuPasteItemText$).icon("/graphics/icons/common/24x24/paste.png").onAction((e) -> {
         this.textInput.paste();
      }).build();
      this.selectAllItem = MenuActionBuilder.create().text(CommonMessages.textContextMenuSelectAllItemText$).icon("/graphics/icons/common/24x24/select.all.png").onAction((e) -> {
         this.textInput.selectAll();
      }).build();
      // The handlers read this field only when clicked, so it is stored after they are built.
      Preconditions.checkNotNull(textInput);
      this.textInput = textInput;
   }

   protected boolean beforeShow(Node node) {
      boolean editable = this.textInput.isEditable();
      boolean hasText = this.textInput.getLength() > 0;
      // With empty text both lengths are 0, so allSelected is true as well as hasText being false.
      boolean allSelected = this.textInput.getSelection().getLength() == this.textInput.getLength();
      boolean someSelected = this.textInput.getSelection().getLength() > 0;
      boolean hasStringInClipboard = Clipboard.getSystemClipboard().hasString();
      this.cutItem.setEnabled(editable && someSelected);
      this.copyItem.setEnabled(someSelected);
      this.pasteItem.setEnabled(editable && hasStringInClipboard);
      this.selectAllItem.setEnabled(hasText && !allSelected);
      // The list is rebuilt on each show. Example: read-only text "abc" with nothing selected
      // shows a disabled copy item, a separator and an enabled select-all item.
      this.getItems().clear();
      if (editable) {
         this.addActions(new MenuAction[]{this.cutItem, this.copyItem, this.pasteItem});
      } else {
         this.addActions(new MenuAction[]{this.copyItem});
      }

      this.getItems().add(new SeparatorMenuItem());
      this.addActions(new MenuAction[]{this.selectAllItem});
      return super.beforeShow(node);
   }
}
