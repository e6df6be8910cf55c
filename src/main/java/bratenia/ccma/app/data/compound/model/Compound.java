package bratenia.ccma.app.data.compound.model;

import bratenia.ccma.core.data.compound.ref.CompoundId;
import bratenia.ccma.core.library.compound.key.CompoundKey;

import java.util.UUID;

/**
 * A library compound as a profile, a compound set or the library lists it: its UUID, the
 * version (last save time) it was taken from, and the name stored with it in case the library
 * no longer has it.
 */
public final class Compound extends bratenia.ccma.core.compound.model.ref.CompoundReference
{
    public Compound(final UUID uuid, final long lastSaveDateMs, final String backupName)
    {
        super(uuid, lastSaveDateMs, backupName);
    }

    /** @return the compound naming the same version as the id */
    public static Compound of(final CompoundId key)
    {
        return key instanceof Compound ? (Compound) key : new Compound(key.getUuid(), key.getVersion(), key.getName());
    }

    public UUID getId() { return getUuid(); }

    public CompoundKey getKey() { return this; }

    public long getLastSaveDateMs() { return getVersion(); }

    public long getTimestamp() { return getVersion(); }

    public String getBackupName() { return getName(); }
}
