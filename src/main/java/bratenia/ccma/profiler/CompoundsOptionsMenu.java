/*
 * Builds the compound table's options menu: two actions taken from the Profiler settings, a
 * separator, and a submenu with one check item per table column. refresh fills the submenu from
 * the table's current columns. The constructor calls it once, and it must be called again for the
 * submenu to match columns that were added, removed or shown or hidden elsewhere, because each
 * item copies its column's visibility only when it is built.
 */
package bratenia.ccma.profiler;

import bratenia.ccma.client.ui.table.column.ColumnMeta;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.ui.menu.ActionItem;
import bratenia.ccma.ui.menu.ExtendedMenu;

import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;

/**
 * The options of the compound table's context menu: show every compound again, filter the
 * compounds, and show or hide the table's columns.
 */
final class CompoundsOptionsMenu extends ExtendedMenu {
    private final ProfilerApplication application;
    /**
     * Created once and kept, so refresh can empty and refill it without touching the other items
     * of this menu.
     */
    private final Menu columnsMenu = new Menu(CommonMessages.changeCompoundTableColumnsActionName$);

    CompoundsOptionsMenu(ProfilerApplication application) {
        super(Messages.compoundsOptionsMenuName$);
        this.application = application;
        ProfilerSettings settings = application.getSettings();
        getItems().setAll(new ActionItem(settings.showAllText), new ActionItem(settings.findCompoundAction),
                new SeparatorMenuItem(), columnsMenu);
        refresh();
    }

    /** Lists the table's columns again, each checked when shown. */
    void refresh() {
        columnsMenu.getItems().clear();
        for (Object object : application.getCompoundsPane().getColumns()) {
            TableColumn column = (TableColumn) object;
            // A column with ColumnMeta user data is labelled by getName(false); any other column
            // is labelled by its header text.
            String name = column.getUserData() instanceof ColumnMeta ? ((ColumnMeta) column.getUserData()).getName(false)
                    : column.getText();
            CheckMenuItem item = new CheckMenuItem(name);
            item.setSelected(column.isVisible());
            // Checking or unchecking the item shows or hides its column directly, with no edit
            // recorded.
            item.setOnAction(event -> column.setVisible(item.isSelected()));
            columnsMenu.getItems().add(item);
        }
    }
}
