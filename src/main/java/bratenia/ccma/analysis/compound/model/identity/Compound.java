package bratenia.ccma.analysis.compound.model.identity;

import java.util.Objects;
import java.util.UUID;

/**
 * The identity of a compound: its UUID, creation time and name. A value type: a changed identity
 * is a new instance.
 */
public final class Compound
{
    private final UUID uuid;
    private final long creationTime;
    private final String name;

    public Compound(final UUID uuid, final long creationTime, final String name)
    {
        this.uuid = Objects.requireNonNull(uuid);
        this.creationTime = creationTime;
        this.name = Objects.requireNonNull(name);
    }

    public UUID getUuid() { return uuid; }

    /** @return the creation time, in ms since the epoch */
    public long getCreationTime() { return creationTime; }

    public String getName() { return name; }

    @Override
    public boolean equals(final Object o)
    {
        return o instanceof Compound && uuid.equals(((Compound) o).uuid)
            && creationTime == ((Compound) o).creationTime && name.equals(((Compound) o).name);
    }

    @Override
    public int hashCode()
    {
        return uuid.hashCode();
    }

    @Override
    public String toString()
    {
        return name + " [" + uuid + "]";
    }
}
