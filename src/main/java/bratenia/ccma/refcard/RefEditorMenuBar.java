/*
 * Builds the refcard editor's menu bar and a matching toolbar from the editor's one set of
 * actions, so a menu item and its toolbar button run the same action object. The constructor
 * stores the editor and only then builds the File, Edit and help menus, because each builder reads
 * the editor's actions. Mnemonics are assigned as the last step, once every menu exists. The
 * window calls createToolBar separately, and each call returns a new toolbar.
 */
package bratenia.ccma.refcard;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.diagnostics.HelpMenu;
import bratenia.ccma.refcard.actions.RefCardActions;
import bratenia.ccma.ui.menu.ActionItem;
import bratenia.ccma.ui.menu.ExtendedMenu;
import bratenia.ccma.ui.menu.MenuMnemonics;
import bratenia.ccma.ui.menu.ToolbarButton;
import bratenia.utils.Platform2;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToolBar;

/**
 * The menubar for the refcard editor.
 */
final class RefEditorMenuBar extends HelpMenu
{
    /** The ref card editor. */
    private final RefCardEditor editor;

    /***************************************************************************
     * Constructor.
     * 
     * @param editor the refcard editor
     **************************************************************************/
    public RefEditorMenuBar(RefCardEditor editor)
    {
        super(editor);

        this.editor = editor;
        // Runs after the editor field is set, because addFileMenu and addEditMenu call
        // editor.getActions().
        buildUi();
    }

    /***************************************************************************
     * Builds the UI for this class.
     */
    private void buildUi()
    {
        addFileMenu();
        addEditMenu();

        // Added after File and Edit, so the help menu comes last in the bar.
        addHelpMenu(ModuleId.REFEDITOR);
        registerListeners();

        // Runs last so that it sees every menu added above, the help menu included.
        MenuMnemonics.assignMnemonics(this);
    }

    /***************************************************************************
     * Adds the Files menu.
     */
    private void addFileMenu()
    {
        Menu menu = new ExtendedMenu(Messages.menuBarFileMenuName$);
        getMenus().add(menu);

        // These are the same action objects that createToolBar wraps in buttons.
        RefCardActions actions = editor.getActions();

        List<MenuItem> items = menu.getItems();
        items.add(new ActionItem(actions.newAction));
        items.add(new ActionItem(actions.openAction));
        items.add(new SeparatorMenuItem());
        items.add(new ActionItem(actions.saveAction));
        items.add(new ActionItem(actions.saveAsAction));
        items.add(new SeparatorMenuItem());
        
        // Not shown on Mac
        if (!Platform2.isMac())
        {
            // Off Mac, preferences gets its own separator; on Mac, close follows the save
            // separator directly, with no empty group.
            items.add(new ActionItem(actions.preferencesAction));
            items.add(new SeparatorMenuItem());
        }
        
        items.add(new ActionItem(actions.closeAction));
    }

    /***************************************************************************
     * Adds the Edit menu.
     */
    private void addEditMenu()
    {
        Menu menu = new ExtendedMenu(Messages.menuBarEditMenuName$);
        getMenus().add(menu);

        RefCardActions actions = editor.getActions();

        List<MenuItem> items = menu.getItems();
        items.add(new ActionItem(actions.undoAction));
        items.add(new ActionItem(actions.redoAction));
    }

    /***************************************************************************
     * Returns the toolbar.
     * 
     * @return the toolbar
     **************************************************************************/
    Node createToolBar()
    {
        RefCardActions actions = editor.getActions();

        // Each call builds a new toolbar over the shared actions. Save As, preferences and close
        // have no button.
        ToolBar toolbar = new ToolBar();
        List<Node> items = toolbar.getItems();

        // File items
        items.add(new ToolbarButton(actions.newAction));
        items.add(new ToolbarButton(actions.openAction));
        items.add(new ToolbarButton(actions.saveAction));

        // Splits the file buttons from the undo and redo buttons.
        items.add(new Separator());

        // Edit items
        items.add(new ToolbarButton(actions.undoAction));
        items.add(new ToolbarButton(actions.redoAction));

        return toolbar;
    }
}
