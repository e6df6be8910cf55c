/*
 * Tests the comment field of the spectrum details pane. The test opens a spectrum and reaches the
 * pane's private comment area by reflection; renaming the spectrumDetailsPane or commentArea field
 * makes getDeclaredField throw. It sets new text and fires an ActionEvent, as the area does on
 * focus loss with changed text. It then waits for the spectrum to carry the comment, fires Undo,
 * and waits for both the spectrum and the area to show the old comment again.
 */
package bratenia.ccma.profiler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bratenia.ccma.ui.field.ActionTextArea;
import bratenia.ccma.ui.spectrum.SpectrumDetailsPane;

import java.nio.file.Files;
import java.util.concurrent.Callable;

import javafx.event.ActionEvent;

import org.junit.jupiter.api.Test;

/** The spectrum details pane: a comment typed in and left becomes the spectrum's comment; Undo brings the old one back. */
class SpectrumCommentJobTest {

    /**
     * Polls the check on the FX thread up to 400 times with 50 ms sleeps, about 20 s. It returns
     * quietly on timeout, so the assertEquals after each call reports the failure.
     */
    private static void waitFor(final Callable<Boolean> check) throws Exception {
        for (int i = 0; i < 400 && !ProfilerTestApp.onFx(check); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    void editedCommentIsSetOnTheSpectrumAndUndoRestoresIt() throws Exception {
        final ProfilerApplication app = ProfilerTestApp.get();
        ProfilerTestApp.open(ProfilerTestApp.cnx("commented", Files.createTempDirectory("comment")));
        // The pane and its comment area have no getters here, so both fields are made accessible
        // and read through reflection.
        final java.lang.reflect.Field pane = ProfilerApplication.class.getDeclaredField("spectrumDetailsPane");
        final java.lang.reflect.Field comment = SpectrumDetailsPane.class.getDeclaredField("commentArea");
        pane.setAccessible(true);
        comment.setAccessible(true);
        final ActionTextArea area = (ActionTextArea) comment.get(pane.get(app));
        final String before = ProfilerTestApp.onFx(() -> app.getOverlayLines().getSpectrum().getComment());
        // Before the edit, the area must already show the opened spectrum's comment, which is kept
        // for the undo check.
        assertEquals(before, ProfilerTestApp.onFx(area::getText));

        ProfilerTestApp.onFx(() -> { // as the area does when it loses focus with changed text
            area.setText("urine, second day");
            area.fireEvent(new ActionEvent(area, area));
            return null;
        });
        waitFor(() -> "urine, second day".equals(app.getOverlayLines().getSpectrum().getComment()));
        assertEquals("urine, second day", ProfilerTestApp.onFx(() -> app.getOverlayLines().getSpectrum().getComment()));

        // Undo is fired only once it is enabled, so the fire acts on the recorded comment change.
        waitFor(() -> !app.getSettings().undoAction.isDisabled());
        ProfilerTestApp.onFx(() -> { app.getSettings().undoAction.fire(); return null; });
        waitFor(() -> before.equals(app.getOverlayLines().getSpectrum().getComment()));
        assertEquals(before, ProfilerTestApp.onFx(() -> app.getOverlayLines().getSpectrum().getComment()));
        // The pane refreshes separately from the spectrum, so the area's text gets its own wait.
        waitFor(() -> before.equals(area.getText()));
        assertEquals(before, ProfilerTestApp.onFx(area::getText), "the pane shows the restored comment");
    }
}
