package bratenia.ccma.sidebar;

import bratenia.ccma.action.MenuAction;

/** Shows one sidebar panel in the left or the right sidebar. */
final class SideBarAction extends MenuAction {
    private final SidebarContext context;
    private final SidebarItem item;
    private final boolean left;

    SideBarAction(SidebarContext context, SidebarItem item, boolean left) {
        this.context = context;
        this.item = item;
        this.left = left;
        setText(item.getDisplayName());
        setGraphic(item.getIcon());
        addActionHandler(e -> select());
    }

    SidebarItem getItem() { return item; }

    SidebarItem getSidebarItem() { return item; }

    boolean isLeft() { return left; }

    /** Makes the panel the one its sidebar shows. */
    void select() {
        if (left)
            context.getSidebarState().setLeftItem(item);
        else
            context.getSidebarState().setRightItem(item);
    }
}
