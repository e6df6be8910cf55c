package bratenia.ccma.gui.base.controls.menu;

import bratenia.ccma.ui.menu.MenuMnemonics;

import javafx.scene.control.MenuBar;

/** The menu bar of a module window. */
public abstract class MenuBarBase extends MenuBar {
    protected MenuBarBase() {
        getStyleClass().add("module-menu-bar");
    }

    /** Finishes the menus once they are all added: gives their items keyboard mnemonics. */
    public void init() {
        MenuMnemonics.assignMnemonics(this);
    }
}
