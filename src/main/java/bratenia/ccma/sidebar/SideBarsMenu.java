package bratenia.ccma.sidebar;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.ui.menu.ExtendedMenu;
import bratenia.ccma.ui.menu.SideBarRadioMenuItem;
import bratenia.ccma.core.model.state.StateListener;

import com.google.common.base.Preconditions;

import java.util.Set;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;

/**
 * Provides a Menu for choosing the items of a pair of sidebars (Left and Right). The menu populates itself from the
 * sidebar actions of the supplied context
 */
public final class SideBarsMenu
    extends ExtendedMenu
{
    // ---------------------------------------------------------------------
    // Members
    // ---------------------------------------------------------------------

    /** The bound reference to the sidebar context                                   */
    private final SidebarContext context;

    /** The Left Sidebar menu if it has been constructed                              */
    private ExtendedMenu leftMenu;

    /** The Right Sidebar menu if it has been constructed                             */
    private ExtendedMenu rightMenu;

    /** A listener on the item changes of the SidebarState                           */
    private StateListener sideBarListener;

    // ---------------------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------------------

    /**
     * Constructs an instance SidebarsMenu
     */
    public SideBarsMenu(final SidebarContext context)
    {
        super();
        Preconditions.checkNotNull(context);
        this.context = context;

        // The menus must exist before syncSelection runs, because it walks their items; the
        // listener is registered before the first sync so no item change is missed.
        buildMenuItems();
        registerListener();
        syncSelection();
    }

    // ---------------------------------------------------------------------
    // Operations
    // ---------------------------------------------------------------------

    /**
     * Releases the listener and the sub menus
     */
    public void dispose()
    {
        // The sub menus are set to null after the listener is removed, since a later state change
        // would otherwise reach syncSelection with null menus.
        unregisterListener();
        leftMenu = null;
        rightMenu = null;
    }

    // ---------------------------------------------------------------------
    // Internal Helper Methods
    // ---------------------------------------------------------------------

    /**
     * Registers with the sidebar state to listen for changes of the left and right items.
     */
    private void registerListener()
    {
        // refresh selection on changes
        sideBarListener = action ->
        {
            syncSelection();
        };
        context.getSidebarState().addListener(
            sideBarListener,
            SidebarState.Action.LEFT_SIDEBAR_ITEM,
            SidebarState.Action.RIGHT_SIDEBAR_ITEM);
    }

    /**
     * Unregisters the listeners
     */
    private void unregisterListener()
    {
        context.getSidebarState().removeListener(sideBarListener);
    }

    /**
     * Builds the left and right sub menus
     */
    private void buildMenuItems()
    {
        setText(CommonMessages.sideBarsSubMenuName$);
        setGraphic(null);

        // add the left one
        leftMenu = new ExtendedMenu(CommonMessages.sideBarsSubMenuLeftLabelName$,
                                    new ImageView(IconLoader.getImage("/graphics/icons/common/24x24/show.left.sidebar.png")));
        getItems().add(leftMenu);
        populateMenu(leftMenu, true);

        rightMenu = new ExtendedMenu(CommonMessages.sideBarsSubMenuRightLabelName$,
                                     new ImageView(IconLoader.getImage("/graphics/icons/common/24x24/show.right.sidebar.png")));
        getItems().add(rightMenu);
        populateMenu(rightMenu, false);
    }

    /**
     * Populates the provided menu with one radio item per sidebar action of the given side
     *
     * @param menu   (required) the menu to populate
     * @param isLeft (required) whether it's the left or right menu
     */
    private void populateMenu(final Menu menu, final boolean isLeft)
    {
        RadioMenuItem mi;
        // Each sub menu gets its own toggle group, so selecting an item deselects only the other
        // items on the same side.
        ToggleGroup group = new ToggleGroup();
        for(SideBarAction action : (Set<SideBarAction>) context.getSidebarActions().filterItems(isLeft))
        {
            mi = new SideBarRadioMenuItem(action);
            mi.setToggleGroup(group);
            // The item is stored as user data so syncSelection can find the menu entry for the
            // state's current item by identity.
            mi.setUserData(action.getItem());
            menu.getItems().add(mi);
        }
    }

    /**
     * Sync the selection of the menu items with the current selection in the context
     */
    private void syncSelection()
    {
        final SidebarState state = context.getSidebarState();
        // synch the state, left first
        SidebarItem active = state.getLeftItem();
        for(MenuItem mi : leftMenu.getItems())
        {
            SideBarRadioMenuItem sideBarRadioMenuItem = (SideBarRadioMenuItem) mi;
            // If no entry matches the active item, for example when it is null, the selection the
            // menu already shows is left as it is.
            if(active == sideBarRadioMenuItem.getUserData())
            {
                sideBarRadioMenuItem.setSelected(true);
                break;
            }
        }

        active = state.getRightItem();
        for(MenuItem mi : rightMenu.getItems())
        {
            SideBarRadioMenuItem sideBarRadioMenuItem = (SideBarRadioMenuItem) mi;
            if(active == sideBarRadioMenuItem.getUserData())
            {
                sideBarRadioMenuItem.setSelected(true);
                break;
            }
        }
    }

}
