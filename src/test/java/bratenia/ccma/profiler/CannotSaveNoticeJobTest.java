/*
 * Starts the app in evaluation mode, records each Stage as it opens, then opens a document and
 * gathers the text of the owned stages' scenes. The welcome title must be in that text and the
 * can't-save title must not. The app must stay activated with a file loaded.
 */
package bratenia.ccma.profiler;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.messages.CommonMessages;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import java.util.stream.Collectors;

import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/** Opening a document behind the licence check (evaluation mode, where saving is allowed) shows the welcome but no "can't save" notice. */
class CannotSaveNoticeJobTest {

    @Test
    void evaluationOpensWithoutTheCannotSaveNotice() throws Exception {
        final ProfilerApplication app = ProfilerTestApp.get();
        AppContext.getInstance().activate(AppContext.NO_LICENSE, true); // as the start does without a licence
        final List<Stage> stages = new CopyOnWriteArrayList<>();
        ProfilerTestApp.onFx(() -> {
            // Stages are collected as they are added, not read from the window list afterwards, so
            // a dialog that has already closed still counts.
            Window.getWindows().addListener((ListChangeListener<Window>) c -> {
                while (c.next()) {
                    c.getAddedSubList().stream().filter(w -> w instanceof Stage).forEach(w -> stages.add((Stage) w));
                }
            });
            return null;
        });
        ProfilerTestApp.open(ProfilerTestApp.cnx("evaluated", Files.createTempDirectory("notice")));
        // Only stages with an owner are read, which leaves out the main window; the text of each
        // owned stage becomes one line.
        final String shown = ProfilerTestApp.onFx(() -> stages.stream().filter(w -> w.getOwner() != null && w.getScene() != null)
            .map(w -> text(w.getScene().getRoot())).collect(Collectors.joining("\n")));
        final String welcome = CommonMessages.printf(CommonMessages.welcomeDialogTitle$, app.getProduct().getName());
        assertTrue(shown.contains(welcome), welcome + " in " + shown);
        assertFalse(shown.contains(CommonMessages.cantSaveDialogTitle$), shown);
        assertTrue(AppContext.getInstance().isActivated() && app.getOverlayLines().getFile() != null);
    }

    /** The text a dialog showed. */
    private static String text(final Node node) {
        // A node gives its own text only when it is a Text or a Labeled; a Parent then adds its
        // children's text depth first, joined by spaces, so a Labeled with children yields its own
        // text followed by theirs.
        final String own = node instanceof Text ? ((Text) node).getText() : node instanceof Labeled ? ((Labeled) node).getText() : "";
        return node instanceof Parent ? own + ((Parent) node).getChildrenUnmodifiable().stream().map(CannotSaveNoticeJobTest::text)
            .collect(Collectors.joining(" ")) : own;
    }
}
