/*
 * Checks Tools > Spike-in on the selected compound. The test opens a spectrum and sets a profile
 * of glucose at 2.0 and lactate at 0.5, then selects glucose. It fires the spike-in action, finds
 * the factor dialog, sees OK disabled for 1, and confirms a factor of 3. Glucose must become 6.0
 * while lactate stays at 0.5. The log is recorded from the action until the Profiler's task queue
 * has drained, and it must not contain the FX-thread error. Undo must bring glucose back to 2.0.
 */
package bratenia.ccma.profiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.ui.field.NumberField;
import bratenia.utils.log.Log;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/** Tools > Spike-in: the factor dialog refuses 1 and scales the selected concentrations by the factor typed in, undoably and with no error. */
class SpikeInScaleJobTest {

    /** The scene of the factor dialog, once it shows. */
    private static Scene dialog() throws Exception {
        // Polls up to 200 times at 50 ms, about 10 s, for a showing Stage whose first text-field
        // is a NumberField, and takes that as the factor dialog. It returns null if none appears,
        // which the caller asserts against.
        for (int i = 0; i < 200; i++) {
            final Scene found = ProfilerTestApp.onFx(() -> {
                for (final Window w : List.copyOf(Window.getWindows())) {
                    if (w.isShowing() && w instanceof Stage && w.getScene() != null
                            && w.getScene().getRoot().lookup(".text-field") instanceof NumberField) {
                        return w.getScene();
                    }
                }
                return null;
            });
            if (found != null) {
                return found;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * Every node styled button is cast to Button; the first one labelled "OK" is returned, and an
     * AssertionError is thrown when none is found.
     */
    private static Button ok(final Scene scene) {
        for (final Node n : scene.getRoot().lookupAll(".button")) {
            if ("OK".equals(((Button) n).getText())) {
                return (Button) n;
            }
        }
        throw new AssertionError("no OK button");
    }

    @Test
    void factorDialogRefusesOneAndScalesTheSelectionByTheFactorTyped() throws Exception {
        final ProfilerApplication app = ProfilerTestApp.get();
        ProfilerTestApp.open(ProfilerTestApp.cnx("spike", Files.createTempDirectory("spike"))); // the window shows
        // Plain compounds made directly rather than taken from the library.
        final Compound glucose = new Compound(UUID.randomUUID(), 0L, "Glucose");
        final Compound lactate = new Compound(UUID.randomUUID(), 0L, "Lactate");
        final ChannelMap map = new ChannelMap();
        map.setConcentration(glucose, Concentration.of(2.0));
        map.setConcentration(lactate, Concentration.of(0.5));
        ProfilerTestApp.onFx(() -> { app.getOverlayLines().setMetaprofile(map); return null; });
        ProfilerTestApp.onFx(() -> { app.getOverlayLines().setSelectedCompounds(Set.of(glucose)); return null; });
        // The live channel map, read once; the concentration checks below all read from it.
        final ChannelMap now = ProfilerTestApp.onFx(() -> app.getOverlayLines().getChannelMap());

        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The recorder collects log output into the byte stream until it is removed after the task
        // queue drains.
        Log.addRecorder(log);
        ProfilerTestApp.onFx(() -> { app.getSettings().spikeInAction.fire(); return null; });
        final Scene scene = dialog();
        assertNotNull(scene, "the factor dialog shows");
        final TextField factor = ProfilerTestApp.onFx(() -> (TextField) scene.getRoot().lookup(".text-field"));
        ProfilerTestApp.onFx(() -> { factor.setText("1"); return null; });
        // With "1" typed the OK button is disabled, so a factor of 1 cannot be confirmed.
        assertTrue(ProfilerTestApp.onFx(() -> ok(scene).isDisabled()), "a factor of 1 is refused");
        ProfilerTestApp.onFx(() -> { factor.setText("3"); return null; });
        ProfilerTestApp.onFx(() -> { ok(scene).fire(); return null; });
        // Polls while glucose still reads 2.0, up to about 10 s.
        for (int i = 0; i < 200 && now.getConcentration(glucose).getMillimolar() == 2.0; i++) {
            Thread.sleep(50); // the scaling is queued behind the dialog's task
        }
        // 2.0 times the factor 3 gives 6.0; lactate was not selected and keeps 0.5.
        assertEquals(6.0, now.getConcentration(glucose).getMillimolar(), 1e-9);
        assertEquals(0.5, now.getConcentration(lactate).getMillimolar(), 1e-9); // not selected
        final CompletableFuture<Void> ended = new CompletableFuture<>();
        // The marker task completes only after the scaling task before it, so any error that task
        // logs is in the recording before it is removed.
        app.submitTask(() -> ended.complete(null));
        ended.get(30, TimeUnit.SECONDS); // the scaling task has ended
        Log.removeRecorder(log);
        assertFalse(log.toString().contains("Not on FX application thread"), "the scaling ends in no error");
        ProfilerTestApp.onFx(() -> { app.getSettings().undoAction.fire(); return null; });
        // Polls while glucose still reads 6.0, so the undo has run before the check.
        for (int i = 0; i < 200 && now.getConcentration(glucose).getMillimolar() == 6.0; i++) {
            Thread.sleep(50);
        }
        assertEquals(2.0, now.getConcentration(glucose).getMillimolar(), 1e-9);
    }
}
