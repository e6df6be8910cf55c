/*
 * Builds the context menu of the Compounds table. The constructor makes one action item per
 * command, labelled from the profiler settings, and groups the clear commands into a submenu. Each
 * call to populate first lets the base class fill the menu, then puts the selection, option, pin
 * and clear entries ahead of whatever the base class added. reset refreshes the options submenu
 * before the base reset, and dispose hides the menu and empties both item lists.
 */
package bratenia.ccma.profiler;

import bratenia.ccma.ui.menu.ActionItem;
import bratenia.ccma.ui.menu.ExtendedMenu;
import bratenia.ccma.table.CellCopyMenu;
import bratenia.utils.Platform2;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;

import javafx.scene.Node;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

/**
 * Provides the context menu of the Compounds table.
 */
public final class CompoundsMenu extends CellCopyMenu
{
    private final ProfilerApplication application;

    private final ActionItem selectAllAction;
    private final ActionItem deselectAllAction;
    private final ActionItem invertSelectionAction;
    private final ActionItem pinAction;
    private final CompoundsOptionsMenu compoundsOptionsMenu;
    private final ActionItem showAllAction;
    private final ActionItem clearPinnedAction;
    private final ActionItem clearUnpinnedAction;
    private final ActionItem clearSelectionAction;
    private final ActionItem clearHiddenAction;
    private final ActionItem clearAllAction;
    private final ExtendedMenu clearSubmenu;

    /**
     * Initializes a new instance of this class.
     *
     */
    public CompoundsMenu( final ProfilerApplication application )
    {
        // The null check comes before any use, so a missing application fails here rather than at
        // the getSettings call below.
        Preconditions.checkNotNull( application );
        this.application = application;
        final ProfilerSettings settings = this.application.getSettings();
        selectAllAction = new ActionItem( settings.selectAllText );
        deselectAllAction = new ActionItem( settings.deselectAllText );
        invertSelectionAction = new ActionItem( settings.invertSelectionText );
        pinAction = new ActionItem( settings.pinText );
        clearPinnedAction = new ActionItem( settings.clearPinnedText );
        clearUnpinnedAction = new ActionItem( settings.clearUnpinnedText );
        clearSelectionAction = new ActionItem( settings.clearSelectionText );
        clearHiddenAction = new ActionItem( settings.clearHiddenText );
        clearAllAction = new ActionItem( settings.clearAllText );
        clearSubmenu = new ExtendedMenu( Messages.menuBarCompoundsMenuClearSubmenuName$ );
        // Clear All comes first and is set apart by a separator from the four narrower clear
        // actions.
        clearSubmenu.getItems().setAll( clearAllAction,
                new SeparatorMenuItem(),
                clearPinnedAction,
                clearUnpinnedAction,
                clearHiddenAction,
                clearSelectionAction );

        // Built in every case, but populate shows it only on systems other than macOS.
        compoundsOptionsMenu = new CompoundsOptionsMenu( this.application );
        showAllAction = new ActionItem( settings.showAllText );
    }

    @Override
    public void reset(){
        compoundsOptionsMenu.refresh();
        super.reset();
    }

    @Override
    protected boolean populate( final Node control ){
        // Its return value is ignored; only the items it leaves in getItems matter here.
        super.populate( control );

        // A copy is needed because setAll below replaces the whole list; without it the base
        // class's items would be lost.
        final ArrayList<MenuItem> previousItems = Lists.newArrayList( getItems() );
        // On macOS the Show All action takes the place of the options submenu, so exactly one of
        // the two appears.
        getItems().setAll( selectAllAction,
                deselectAllAction,
                invertSelectionAction,
                Platform2.isMacOs() ? showAllAction : compoundsOptionsMenu,
                pinAction,
                new SeparatorMenuItem(),
                clearSubmenu );
        // The base class's items go after the compound commands.
        getItems().addAll( previousItems );

        // setAll just put seven entries in the list, so this returns true every time.
        return !getItems().isEmpty();
    }

    /** Hides the menu and drops its items, which hold the Profiler's actions. */
    public void dispose()
    {
        hide();
        // The submenu's items are cleared separately because clearing this menu's list does not
        // empty the submenu.
        clearSubmenu.getItems().clear();
        getItems().clear();
    }
}
