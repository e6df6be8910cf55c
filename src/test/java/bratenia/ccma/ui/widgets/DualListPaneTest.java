package bratenia.ccma.ui.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import bratenia.ccma.filter.QuickFilterField;
import bratenia.utils.events.FxThreads;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.ListView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The quick filter above a dual list narrows the list under it to the items whose name matches the typed text. */
class DualListPaneTest {

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
    }

    private static Describable item(String name) {
        return new Describable() {
            @Override
            public String toString() {
                return name;
            }
        };
    }

    @Test
    void typingInTheQuickFilterNarrowsTheLeftList() {
        AtomicReference<DualListPane> pane = new AtomicReference<>();
        FxThreads.runAndWait(() -> {
            pane.set(new DualListPane(List.of(item("Alanine"), item("Benzoate"), item("Betaine")),
                    "Available", "Chosen", true, false, false));
            new Scene(pane.get(), 400, 300);
            pane.get().applyCss();
        });
        // the field's listeners subscribe on the next FX pulse, so typing comes after it
        FxThreads.runAndWait(() -> ((QuickFilterField) pane.get().lookup(".quick-filter")).setText("be"));
        AtomicReference<List<String>> shown = new AtomicReference<>();
        FxThreads.runAndWait(() -> shown.set(((ListView<?>) pane.get().lookup(".list-view")).getItems().stream()
                .map(Describable::describe).toList()));
        assertEquals(List.of("Benzoate", "Betaine"), shown.get());
    }
}
