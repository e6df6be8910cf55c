package bratenia.ccma.core.compound.model.ref;

import bratenia.ccma.core.library.compound.key.CompoundKey;

import java.util.UUID;

/**
 * Names one saved version of a compound: its UUID, the time it was last saved (its version) and
 * its display name.
 */
public class CompoundReference extends CompoundKey {
    public CompoundReference(UUID uuid, long lastSaveDateMs, String name) {
        super(uuid, lastSaveDateMs, name);
    }

    /** @return the time the compound was last saved; same as {@link #getVersion()} */
    public long getLastSaveDateMs() {
        return getVersion();
    }
}
