/*
 * Checks the identity rules shared by CompoundId and the Compound and CompoundKey types used in
 * its place. Equality and hashing go by UUID and version, not by name, and versions compare across
 * these types. Cluster sorts by compound, then by index.
 */
package bratenia.ccma.core.data.compound.ref;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.library.compound.key.CompoundKey;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class CompoundIdTest
{
    @Test
    void idsKeysAndProfileCompoundsOfOneVersionAreOneKey()
    {
        final UUID uuid = UUID.randomUUID();
        final Map<CompoundId, String> map = new HashMap<>();
        // A Compound stored as a key is found by a CompoundKey with the same UUID and version
        // despite its other name. The same UUID at version 11 misses.
        map.put(new Compound(uuid, 10L, "Alanine"), "profile");
        assertEquals("profile", map.get(new CompoundKey(uuid, 10L, "renamed")));
        assertEquals(null, map.get(new CompoundId(uuid, 11L, "Alanine")));
        assertTrue(new CompoundKey(uuid, 11L, "").compareVersion(new CompoundId(uuid, 10L, "")) > 0);
    }

    @Test
    void clustersOrderByCompoundThenIndex()
    {
        final CompoundId a = new CompoundId(new UUID(0, 1), 1L, "a");
        final CompoundId b = new CompoundId(new UUID(0, 2), 1L, "b");
        final TreeSet<Cluster> set = new TreeSet<>();
        set.add(new Cluster(b, 0));
        set.add(new Cluster(a, 2));
        set.add(new Cluster(a, 0));
        // toString shows the index one-based, so index 0 prints as #1 and index 2 as #3.
        assertEquals("[a #1, a #3, b #1]", set.toString());
        // Cluster equality follows the compound's identity, not its concrete class or its name.
        assertEquals(new Cluster(a, 2), new Cluster(new Compound(a.getUuid(), 1L, "x"), 2));
    }
}
