/*
 * Builds a profile with one fitted concentration, a fitted cluster value and one typed-in
 * concentration, then fires Clear Fits and after that Undo. The channel map is fetched once, after
 * the document has taken the profile, and is polled in place. Both actions must therefore change
 * that same map rather than replace it.
 */
package bratenia.ccma.profiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.data.compound.ref.Cluster;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.units.Concentration;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Compounds > Clear > Fits: fitted compounds lose concentration and cluster transforms, others stay; undo restores. */
class ClearFitJobTest {

    @Test
    void clearFitsEmptiesTheFittedCompoundsAndUndoRestoresThem() throws Exception {
        final ProfilerApplication app = ProfilerTestApp.get();
        final Compound fitted = new Compound(UUID.randomUUID(), 0L, "Citrate");
        final Compound typedIn = new Compound(UUID.randomUUID(), 0L, "Lactate");
        final Cluster cluster = new Cluster(fitted, 0);
        final ChannelMap map = new ChannelMap();
        // The second argument is what sets this compound apart from the typed-in one below, which
        // Clear Fits must keep.
        map.setConcentration(fitted, Concentration.of(0.8, true));
        map.setCluster(cluster, bratenia.ccma.core.values.Cluster.of(0.02, true));
        map.setConcentration(typedIn, Concentration.of(1.5));
        ProfilerTestApp.onFx(() -> { app.getOverlayLines().setMetaprofile(map); return null; });
        ProfilerTestApp.onFx(() -> null); // the document takes the profile on a later pulse
        final ChannelMap now = ProfilerTestApp.onFx(() -> app.getOverlayLines().getChannelMap());

        ProfilerTestApp.onFx(() -> { app.getSettings().clearFitsAction.fire(); return null; });
        // Polls up to 100 times every 50 ms, about five seconds, and falls through to the
        // assertions if the fit never clears.
        for (int i = 0; i < 100 && !now.getConcentration(fitted).isEmpty(); i++) {
            Thread.sleep(50); // the task runs on later pulses
        }
        assertTrue(now.getConcentration(fitted).isEmpty(), "fitted concentration cleared");
        assertTrue(ProfilerTestApp.onFx(() -> now.getClusterEntry(cluster).isUnmoved()), "cluster transform cleared");
        assertEquals(1.5, now.getConcentration(typedIn).getMillimolar(), 1e-9, "a typed-in concentration stays");

        ProfilerTestApp.onFx(() -> { app.getSettings().undoAction.fire(); return null; });
        // Waits the same way for the undo to bring the concentration back.
        for (int i = 0; i < 100 && now.getConcentration(fitted).isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(0.8, now.getConcentration(fitted).getMillimolar(), 1e-9);
        assertEquals(0.02, ProfilerTestApp.onFx(() -> now.getClusterEntry(cluster).getValue()), 1e-9); // once the undo has run
    }
}
