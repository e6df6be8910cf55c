/*
 * Checks that mnemonic assignment underlines one letter per item, with letters kept distinct only
 * within a level. The bar's menus form one level, each menu's items another, and a submenu's items
 * a level of their own, so the same letter may appear again at a different depth. An item that
 * already carries an underscore keeps its marked letter.
 */
package bratenia.ccma.ui.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MenuMnemonicsTest {

    /**
     * Platform.startup throws IllegalStateException once the toolkit is running, for example when
     * another test class in the same JVM started it, so the catch lets each class start it only
     * when needed.
     */
    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
    }

    /**
     * Reads the labels after assignment, so the underscore in each label shows which letter the
     * item received.
     */
    private static List<String> texts(List<? extends MenuItem> items) {
        return items.stream().map(MenuItem::getText).collect(Collectors.toList());
    }

    @Test
    void eachLevelGetsDistinctMnemonicsKeepingTheOnesAlreadyMarked() {
        Menu recent = new Menu("Open Recent", null, new MenuItem("Open"), new MenuItem("Clear"));
        // "Open" takes O first, so "Open Recent" must fall back to R, while "E_xit" is already
        // marked and keeps x, leaving E free for "Export".
        Menu file = new Menu("File", null, new MenuItem("Open"), recent, new MenuItem("E_xit"), new MenuItem("Export"));
        MenuBar bar = new MenuBar(file, new Menu("Edit"));
        MenuMnemonics.assignMnemonics(bar);
        assertEquals(List.of("_File", "_Edit"), texts(bar.getMenus()));
        assertEquals(List.of("_Open", "Open _Recent", "E_xit", "_Export"), texts(file.getItems()));
        assertEquals(List.of("_Open", "_Clear"), texts(recent.getItems()), "a submenu is a level of its own");
    }
}
