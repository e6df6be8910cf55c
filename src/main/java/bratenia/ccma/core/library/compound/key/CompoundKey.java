package bratenia.ccma.core.library.compound.key;

import bratenia.ccma.core.data.compound.ref.CompoundId;

import java.util.UUID;

/**
 * The key under which the library stores one version of a compound.
 */
public class CompoundKey extends CompoundId
{
    public CompoundKey(final UUID uuid, final long version, final String name)
    {
        super(uuid, version, name);
    }

    /** @return the key naming the same compound version as the id */
    public static CompoundKey of(final CompoundId id)
    {
        return id instanceof CompoundKey ? (CompoundKey) id : new CompoundKey(id.getUuid(), id.getVersion(), id.getName());
    }
}
