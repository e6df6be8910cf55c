/*
 * Tests the recent files list through a subclass that caps it at five entries, stores it in a
 * temporary file and records every path handed to openRecent. Paths are added on the FX thread,
 * and because saving happens in the background, the test polls the store until the newest path is
 * its first line. A second menu then reads the same store, and firing its second item must reopen
 * that path.
 */
package bratenia.ccma.ui.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.MenuItem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecentFilesMenuTest {

    /**
     * Static because the nested Menu's override reads it. The test points it at a fresh temporary
     * file before creating any menu.
     */
    static Path store;
    /**
     * Written on the FX thread when an item fires and read on the test thread, hence a thread-safe
     * list.
     */
    static final List<Path> opened = new CopyOnWriteArrayList<>();

    static final class Menu extends RecentFilesMenu {
        Menu() {
            super("Recent files", null);
        }

        @Override
        protected int getMaxItems() {
            return 5;
        }

        @Override
        protected Path getPersistFile() {
            return store;
        }

        @Override
        protected void openRecent(Path path) {
            opened.add(path);
        }
    }

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
    }

    private static <T> T onFx(Callable<T> work) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(work.call());
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 200 times at 50 ms intervals, about ten seconds. On timeout it returns
        // without error, and the assertions that follow report the failure.
        for (int i = 0; i < 200 && !condition.call(); i++) Thread.sleep(50);
    }

    @Test
    void openedFilesAreKeptNewestFirstAndReopenFromTheNextSession(@TempDir Path dir) throws Exception {
        store = dir.resolve("processor.recentfiles");
        Path first = Files.createFile(dir.resolve("first.cnx")).toRealPath();
        Path second = Files.createFile(dir.resolve("second.cnx")).toRealPath();
        Menu menu = onFx(Menu::new);
        // one file after another, as the user opens them; each is saved in the background
        for (Path file : List.of(first, second, first)) {
            Thread.sleep(300);
            onFx(() -> {
                menu.addRecent(file);
                return null;
            });
            // Waits until the path just added heads the stored list, so each save is on disk
            // before the next addition begins.
            waitFor(() -> Files.exists(store) && Files.readAllLines(store).indexOf(file.toString()) == 0);
        }
        // Adding first a third time leaves two lines, not three: the repeated path moves back to
        // the front instead of being stored twice.
        assertEquals(List.of(first.toString(), second.toString()), Files.readAllLines(store));

        Menu next = onFx(Menu::new);
        // The new menu fills its items from the store asynchronously, so the test waits for both
        // entries, reading the count on the FX thread each time.
        waitFor(() -> onFx(() -> next.getItems().size()) == 2);
        List<String> labels = onFx(() -> {
            List<String> texts = new ArrayList<>();
            for (MenuItem item : next.getItems()) texts.add(item.getText());
            // Labels show only file names. Firing the second item, labelled second.cnx, must pass
            // its full real path to openRecent.
            next.getItems().get(1).fire();
            return texts;
        });
        assertEquals(List.of("first.cnx", "second.cnx"), labels);
        assertEquals(List.of(second), opened);
    }
}
