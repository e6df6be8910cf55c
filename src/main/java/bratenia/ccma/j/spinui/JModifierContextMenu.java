/*
 * Builds the right-click menu of the J modifier list from the simulator's shared actions: add,
 * edit and remove, then uncouple, then group, with separators between the three blocks. This class
 * only supplies menu texts; each ActionItem gets everything else from its action. The group item's
 * label is the only one chosen again each time the menu is about to open.
 */
package bratenia.ccma.j.spinui;

import bratenia.ccma.simulator.Messages;
import bratenia.ccma.simulator.SimulatorActions;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.ui.menu.ActionItem;
import bratenia.ccma.ui.menu.ContextMenuBase;

import com.google.common.base.Preconditions;

import javafx.scene.Node;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

final class JModifierContextMenu extends ContextMenuBase {

    private final SimulatorTool model;
    private final MenuItem groupItem;

    JModifierContextMenu(SimulatorTool simulator) {
        Preconditions.checkNotNull(simulator);

        model = simulator;

        SimulatorActions actions = simulator.getSimulatorActions();

        MenuItem item = new ActionItem(actions.addJModifierAction);
        item.setText(Messages.jModifierListPopupAddJModifierText$);
        addItem(item);

        item = new ActionItem(actions.editJModifierAction);
        item.setText(Messages.jModifierListPopupEditJModifierText$);
        addItem(item);

        item = new ActionItem(actions.removeJModifierAction);
        item.setText(Messages.jModifierListPopupRemoveJModifierText$);
        addItem(item);

        addItem(new SeparatorMenuItem());

        item = new ActionItem(actions.uncoupleJModifierAction);
        item.setText(Messages.jModifierListPopupUncoupleJModifierText$);
        addItem(item);

        addItem(new SeparatorMenuItem());

        // Kept in a field and given no text here, because prepareShow sets its label each time the
        // menu opens.
        groupItem = new ActionItem(actions.groupJModifierAction);
        addItem(groupItem);
    }

    @Override
    protected boolean prepareShow(Node node) {
        // Set group menu text
        String groupText =
            model.getSimulatorActions().groupJModifierAction.getName() == Messages.ungroupJModifierActionName$ ?
                Messages.jModifierListPopupUngroupJModifierText$ :
                Messages.jModifierListPopupGroupJModifierText$;

        groupItem.setText(groupText);

        // The base class still decides whether the menu shows, so the label is set before
        // deferring to it.
        return super.prepareShow(node);
    }

}
