package bratenia.ccma.profiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.application.io.source.PathSource;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.profiler.cache.commands.edit.SetConcentrationCommand;
import bratenia.ccma.profiler.commands.document.open.OpenSpectrumCommand;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/** File > Close: the profile closes and the window stays empty, with nothing to undo; a modified one is offered for saving first, as it is before Open replaces it, and its dropped edits stay out of the file opened again. */
class CloseProfileJobTest {
    private static ProfilerApplication app;

    /** Waits until the tasks queued so far have run (a file chooser left open would hold them). */
    private static void drain() throws Exception {
        ProfilerTestApp.onFx(() -> null); // a fired action's handlers run on the FX thread after it
        final CompletableFuture<Void> done = new CompletableFuture<>();
        app.submitTask(() -> done.complete(null));
        done.get(30, TimeUnit.SECONDS);
        ProfilerTestApp.onFx(() -> null); // the state takes the task's changes on the FX thread
    }

    /** Presses the button of that text in a dialog, as a user answers it. */
    private static void press(final String text) throws Exception {
        for (int i = 0; i < 200; i++) {
            Thread.sleep(50);
            final boolean pressed = ProfilerTestApp.onFx(() -> {
                for (final Window w : List.copyOf(Window.getWindows())) {
                    if (w != app.getWindow() && w.isShowing() && w.getScene() != null) {
                        for (final Node n : w.getScene().getRoot().lookupAll(".button")) {
                            if (n instanceof Button && n.isVisible() && text.equals(((Button) n).getText())) {
                                ((Button) n).fire();
                                return true;
                            }
                        }
                    }
                }
                return false;
            });
            if (pressed) {
                return;
            }
        }
        throw new IllegalStateException("no dialog with " + text);
    }

    private static void close() throws Exception {
        ProfilerTestApp.onFx(() -> { app.getSettings().closeAction.fire(); return null; });
    }

    private static boolean empty() throws Exception {
        return ProfilerTestApp.onFx(() -> app.getOverlayLines().getFile() == null && app.getOverlayLines().getSpectralAxis() == null
                && app.getOverlayLines().getMetaprofile() == null && app.getWindow().isShowing());
    }

    @Test
    void closeEmptiesTheWindowAndAsksBeforeDroppingChanges() throws Exception {
        app = ProfilerTestApp.get();
        final Path cnx = ProfilerTestApp.cnx("closed", Files.createTempDirectory("close"));
        ProfilerTestApp.open(cnx);
        close();
        drain();
        assertTrue(empty(), "an unmodified profile closes without a question or a file chooser");

        ProfilerTestApp.open(cnx);
        drain(); // the open's last tasks ran, so none marks the profile saved after the edit below
        final Compound serine = ProfilerTestApp.libraryCompound("Serine", -1L, cnx.getParent());
        ProfilerTestApp.onFx(() -> { app.execute(SetConcentrationCommand.create(app, serine, Concentration.of(2.0), true)); return null; });
        drain();
        assertTrue(ProfilerTestApp.onFx(() -> app.getOverlayLines().isDirty() && !app.getSettings().undoAction.isDisabled()));
        close();
        press(MessageDialog.YES_BUTTON_NAME);
        press("OK"); // evaluation mode: the feature dialog instead of saving, and the profile stays
        drain();
        assertNotNull(ProfilerTestApp.onFx(() -> app.getOverlayLines().getSpectralAxis()));
        assertTrue(ProfilerTestApp.onFx(() -> app.getOverlayLines().isDirty()));
        close();
        press(MessageDialog.NO_BUTTON_NAME);
        drain();
        assertTrue(empty(), "the changes are dropped and the profile closed");
        assertTrue(ProfilerTestApp.onFx(() -> app.getSettings().undoAction.isDisabled()), "nothing left to undo");
        ProfilerTestApp.open(cnx);
        assertTrue(ProfilerTestApp.onFx(() -> app.getOverlayLines().getChannelMap().getConcentration(serine).isEmpty()),
                "opened again, the file shows what is on disk");
    }

    @Test
    void openOverAModifiedProfileAsksFirstAndCancelKeepsIt() throws Exception {
        app = ProfilerTestApp.get();
        final Path dir = Files.createTempDirectory("open-over");
        final Path edited = ProfilerTestApp.cnx("edited", dir);
        final Path other = ProfilerTestApp.cnx("other", dir);
        ProfilerTestApp.open(edited);
        drain();
        ProfilerTestApp.onFx(() -> { app.getOverlayLines().setDirty(true); return null; });
        ProfilerTestApp.onFx(() -> { app.execute(new OpenSpectrumCommand(app, new PathSource(other))); return null; }); // as Open Recent does
        press(MessageDialog.CANCEL_BUTTON_NAME);
        drain();
        assertEquals(edited, ProfilerTestApp.onFx(() -> app.getOverlayLines().getFile().getPath()));
        assertTrue(ProfilerTestApp.onFx(() -> app.getOverlayLines().isDirty()), "the edited profile stays, unsaved");
        ProfilerTestApp.onFx(() -> { app.execute(new OpenSpectrumCommand(app, new PathSource(other))); return null; });
        press(MessageDialog.NO_BUTTON_NAME);
        drain();
        assertEquals(other, ProfilerTestApp.onFx(() -> app.getOverlayLines().getFile().getPath()), "the changes are dropped for the other file");
    }
}
