/*
 * Builds the right-click menu for peak operations from the given window's shared actions: edit and
 * remove, then group, then optimize, with separators between the blocks. When enableTransform is
 * true, a further separator and a submenu of transform window actions follow. Otherwise the three
 * transform items stay null and are never added.
 */
package bratenia.ccma.customizer;

import bratenia.ccma.ui.menu.ActionItem;
import bratenia.ccma.ui.menu.ContextMenuBase;
import bratenia.ccma.ui.menu.ExtendedMenu;

import com.google.common.base.Preconditions;

import javafx.scene.control.SeparatorMenuItem;

public final class PeakContextMenu extends ContextMenuBase {
    private final MainWindow context;

    private final boolean        transformEnabled;
    private final ActionItem     editPeaksItem;
    private final ActionItem     removePeaksItem;
    private final ActionItem     optimizePeaksItem;
    private final ActionItem     groupPeaksItem;
    private final ActionItem     editTransformItem;
    private final ActionItem     defaultTransformItem;
    private final ActionItem     clearTransformItem;

    public PeakContextMenu(MainWindow context, boolean enableTransform) {
        Preconditions.checkNotNull(context);

        this.context = context;
        this.transformEnabled = enableTransform;

        final CustomizerActions CUST_ACTIONS = this.context.getActions();

        // Create the menu items
        this.editPeaksItem = new ActionItem(CUST_ACTIONS.editPeaksAction);
        this.removePeaksItem = new ActionItem(CUST_ACTIONS.removePeaksAction);
        this.groupPeaksItem = new ActionItem(CUST_ACTIONS.groupPeaksAction);
        // In this menu, a short name replaces the action's own text.
        this.groupPeaksItem.setText(Messages.groupPeaksShortActionName$);
     
        this.optimizePeaksItem = new ActionItem(CUST_ACTIONS.optimizePeaksAction);
        this.optimizePeaksItem.setText(Messages.optimizePeaksShortActionName$);

        if (this.transformEnabled)
        {
            this.editTransformItem = new ActionItem(CUST_ACTIONS.editTransformWindowAction);
            this.defaultTransformItem = new ActionItem(CUST_ACTIONS.defaultTransformWindowsSelectedAction);
            this.clearTransformItem = new ActionItem(CUST_ACTIONS.clearSelectedTransformWindowsAction);
        }
        else
        {
            this.editTransformItem = null;
            this.defaultTransformItem = null;
            this.clearTransformItem = null;
        }

        // Group menu items we'd like to display together
        addItem(this.editPeaksItem);
        addItem(this.removePeaksItem);
        addItem(new SeparatorMenuItem());
        addItem(this.groupPeaksItem);
        addItem(new SeparatorMenuItem());
        addItem(this.optimizePeaksItem);
        
        if (this.transformEnabled)
        {
            addItem(new SeparatorMenuItem());
            ExtendedMenu menuItem = new ExtendedMenu(Messages.menuBarTransformWindowMenuName$);
            // The submenu order is edit, clear, default, which differs from the order in which the
            // items were created.
            menuItem.getItems().setAll(this.editTransformItem, this.clearTransformItem, this.defaultTransformItem);
            addItem(menuItem);
        }
    }
}
