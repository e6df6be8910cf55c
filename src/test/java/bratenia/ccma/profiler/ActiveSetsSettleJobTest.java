/*
 * Takes a one-compound profile into an open spectrum and checks that the active compound sets stop
 * changing and that the compound still loads. A listener counts ACTIVE_CSET_CONTENTS events, and
 * the test reads the count every half second. It stops once two reads in a row agree, then looks
 * the compound up in the compound selection.
 */
package bratenia.ccma.profiler;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.overlaylines.OverlayLines;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** A profile taken into the open spectrum: the compound sets and the compound cache come to rest once its compounds are loaded. */
class ActiveSetsSettleJobTest {

    @Test
    void aNewProfileSettlesItsActiveSetsAndLoadsItsCompoundsOnce() throws Exception {
        final ProfilerApplication app = ProfilerTestApp.get();
        final Path dir = Files.createTempDirectory("settle");
        ProfilerTestApp.open(ProfilerTestApp.cnx("settle", dir));
        final Compound alanine = ProfilerTestApp.libraryCompound("Alanine", -1L, dir);
        final ChannelMap map = new ChannelMap();
        map.setConcentration(alanine, Concentration.of(1.0));
        final AtomicInteger changes = new AtomicInteger();
        final StateListener count = change -> changes.incrementAndGet();
        ProfilerTestApp.onFx(() -> {
            app.getOverlayLines().addListener(count, OverlayLines.ChangeEvent.ACTIVE_CSET_CONTENTS);
            app.getOverlayLines().setMetaprofile(map);
            app.getOverlayLines().setSelectedCompounds(Set.of(alanine));
            return null;
        });
        int last = -1;
        // Stops after 20 rounds, about ten seconds, or as soon as a read matches the one before;
        // last starts at -1, so the first round always sleeps.
        for (int i = 0; i < 20 && last != changes.get(); i++) {
            last = changes.get();
            Thread.sleep(500); // each change of the active sets makes the compound cache queue its compounds again
        }
        // If the loop ran out, last holds the count from before the final sleep, so any change
        // during that sleep fails here.
        assertTrue(last == changes.get(), "the active sets keep changing: " + changes.get() + " changes");
        assertNotNull(ProfilerTestApp.onFx(() -> app.getOverlayLines().getCompoundSelection().getEntry(alanine)), "the compound is loaded");
    }
}
