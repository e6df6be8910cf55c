/*
 * Checks that the Adjust Concentration Scale dialog refuses a factor that would push the largest
 * selected concentration past its limit, even when another selected compound has no concentration
 * at all. The task runs off the FX thread. A helper types 30 into the dialog's number field,
 * records whether an enabled OK button exists and then presses Cancel.
 */
package bratenia.ccma.profiler;

import static org.junit.jupiter.api.Assertions.assertFalse;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.dialog.DialogsOffFxThreadTest;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.profiler.tasks.edit.metaprofile.AdjustConcScaleTask;
import bratenia.ccma.ui.field.NumberField;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.ButtonBase;

import org.junit.jupiter.api.Test;

/** Adjust Concentration Scale: the factor is capped so the largest selected concentration stays within the limit. */
class AdjustConcScaleJobTest {

    @Test
    void factorIsCappedEvenWhenASelectedCompoundHasNoConcentration() throws Exception {
        final ProfilerApplication app = ProfilerTestApp.get();
        final Compound glucose = new Compound(UUID.randomUUID(), 0L, "Glucose");
        final Compound unfitted = new Compound(UUID.randomUUID(), 0L, "Lactate");
        final ChannelMap map = new ChannelMap();
        map.setConcentration(glucose, Concentration.of(50.0)); // 1000 mM at most: a factor up to 20
        ProfilerTestApp.onFx(() -> { app.getOverlayLines().setMetaprofile(map); return null; });
        ProfilerTestApp.onFx(() -> { app.getOverlayLines().setSelectedCompounds(Set.of(glucose, unfitted)); return null; });
        final AdjustConcScaleTask task = new AdjustConcScaleTask(app);
        // The task runs on a pool thread while press answers its dialog; get waits at most ten
        // seconds for it to return after Cancel.
        final CompletableFuture<Void> ran = CompletableFuture.runAsync(task::run);
        final boolean okEnabled = DialogsOffFxThreadTest.press(CommonMessages.buttonDialogCancelButtonText$, root -> {
            ((NumberField) root.lookup(".text-field")).setValue(30.0);
            // Worked case: glucose at 50 mM times 30 is 1500 mM, above the 1000 mM limit, so no
            // enabled button should carry the OK text.
            return root.lookupAll(".button").stream().anyMatch(b -> !b.isDisabled()
                && CommonMessages.buttonDialogOKButtonText$.equals(((ButtonBase) b).getText()));
        });
        ran.get(10, TimeUnit.SECONDS);
        assertFalse(okEnabled, "a factor of 30 takes glucose beyond 1000 mM");
    }
}
