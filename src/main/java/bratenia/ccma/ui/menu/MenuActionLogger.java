/*
 * Writes one log line per user action: toolbar clicks are logged by button text, and menu
 * selections by their menu path, tagged as context-menu or menubar actions and suffixed with the
 * check or radio state.
 */
package bratenia.ccma.ui.menu;

import bratenia.ccma.widgets.ShortcutButton;
import bratenia.utils.StringUtils2;
import bratenia.utils.log.Log;

import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;

public final class MenuActionLogger {

    public static void logToolbarAction(ShortcutButton button) {
        // Only ToolbarButton instances are logged; other ShortcutButton kinds are ignored.
        if(button instanceof ToolbarButton) {
            Log.log("TOOLBAR ACTION: " + button.getText()); 
        }
    }
    
    public static void logMenuAction(MenuItem menuItem) {
        MenuItem root = menuItem;
        while(root.getParentMenu() != null) {
            root = root.getParentMenu();
        }
        
        // The top-level item is found by climbing getParentMenu, and whether its popup is a
        // ContextMenuBase decides the tag.
        String msg = (root.getParentPopup() instanceof ContextMenuBase ? "CONTEXT MENU" : "MENUBAR") + " ACTION: ";
        msg += (menuItem == null ? "" : menuPath(menuItem));
        
        // mark the state of check and radio items
        if(menuItem instanceof CheckMenuItem) {
            msg += " [" + (((CheckMenuItem)menuItem).isSelected() ? "X]" : " ]");
        } else if(menuItem instanceof RadioMenuItem) {
            msg += " (" + (((RadioMenuItem)menuItem).isSelected() ? "*)" : " )");
        }
        
        Log.log(msg);
    }
    
    /**
     * Builds the path recursively from the outermost titled menu and strips underscores, so "Save
     * _As" under "_File" gives "File > Save As".
     */
    private static String menuPath(MenuItem menuItem) {
        String str = menuItem.getText() == null ? "" : menuItem.getText();
        str = str.replaceAll("_", "");
        
        MenuItem parent = menuItem.getParentMenu();
        if(parent != null && !StringUtils2.isEmpty(parent.getText())) {
            str = menuPath(parent) + " > " + str;
        }
        
        return str;
    }
    
}
