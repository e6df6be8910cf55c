/*
 * Checks that a predefined ALL set made over an empty ChannelMap includes a compound that is given
 * a concentration in that map afterwards. The set therefore reads the map's current contents, not
 * a copy taken when it was built.
 */
package bratenia.ccma.compoundset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.units.Concentration;

import java.util.UUID;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The predefined "All" set of a profile follows the compounds the profile gains later. */
class PredefinedSetItemTest {

    @BeforeAll
    static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test
        }
    }

    @Test
    void allFollowsCompoundsAddedToTheProfile() {
        final ChannelMap map = new ChannelMap();
        // The set is created before any compound is in the map.
        final PredefinedSetItem all = new PredefinedSetItem(map, PredefinedSetItem.PredefinedSetKind.ALL);
        final Compound glucose = new Compound(UUID.randomUUID(), 0L, "Glucose");
        // Setting a concentration is what places the compound in the map here; afterwards the set
        // includes it and counts 1.
        map.setConcentration(glucose, Concentration.of(1.0));
        assertTrue(all.includes(glucose));
        assertEquals(1, all.getCount());
    }
}
