/*
 * Context menu for spin definitions with three entries: add J modifier, reassign and remove. The
 * reassign and remove labels take the plural form whenever the selection count is not exactly one,
 * so an empty selection also shows the plural text. The count is read once, at construction.
 */
package bratenia.ccma.simulator;

import bratenia.ccma.ui.menu.ActionItem;
import bratenia.ccma.ui.menu.ContextMenuBase;

import com.google.common.base.Preconditions;

import javafx.scene.control.MenuItem;

public class SpinDefinitionContextMenu extends ContextMenuBase {

  public SpinDefinitionContextMenu(final SimulatorTool simulatorTool) {
    Preconditions.checkNotNull(simulatorTool);
    final SimulatorActions actions = simulatorTool.getSimulatorActions();

    boolean isMore = simulatorTool.getStore().getSelectedSpinDefs().size() != 1;

    addItem(new ActionItem(actions.addJModifierAction));

    final MenuItem assignItem = new ActionItem(actions.reassignSpinDefAction);
    assignItem.setText(Messages.pluralize(
        Messages.reassignSpinDefPopupName$,
        isMore));
    addItem(assignItem);

    final MenuItem removeItem = new ActionItem(actions.removeSpinDefinitionAction);
    removeItem.setText(Messages.pluralize(
        Messages.removeSpinDefinitionPopupName$,
        isMore));
    addItem(removeItem);
  }

}
