package bratenia.ccma.core.data.compound.ref;

import java.util.Objects;
import java.util.UUID;

/**
 * Identifies one version of a library compound: its UUID and the time it was last saved (the
 * version), with the name it had then for messages. Two ids are equal when UUID and version are,
 * whatever subclass (a {@code CompoundKey}, a profile's {@code Compound}) holds them. Ordered by
 * UUID, then version. Serializable, as a drag out of a compound table carries a set of them.
 */
public class CompoundId implements Comparable<CompoundId>, java.io.Serializable
{
    private final UUID uuid;
    private final long version;
    private final String name;

    public CompoundId(final UUID uuid, final long version, final String name)
    {
        this.uuid = Objects.requireNonNull(uuid);
        this.version = version;
        this.name = name == null ? "" : name;
    }

    public final UUID getUuid() { return uuid; }

    /** @return the last save time, in ms since the epoch */
    public final long getVersion() { return version; }

    public final String getName() { return name; }

    /** @return below, at or above zero as this version is older than, the same as or newer than the other's */
    public final int compareVersion(final CompoundId other)
    {
        return Long.compare(version, other.version);
    }

    /** @return the order of the two ids by name (ignoring case), then by UUID and version */
    public final int compareWith(final CompoundId other)
    {
        final int c = name.compareToIgnoreCase(other.name);
        return c != 0 ? c : compareTo(other);
    }

    @Override
    public final int compareTo(final CompoundId o)
    {
        final int c = uuid.compareTo(o.uuid);
        return c != 0 ? c : compareVersion(o);
    }

    @Override
    public final boolean equals(final Object o)
    {
        return o instanceof CompoundId && uuid.equals(((CompoundId) o).uuid) && version == ((CompoundId) o).version;
    }

    @Override
    public final int hashCode()
    {
        return uuid.hashCode() * 31 + Long.hashCode(version);
    }

    @Override
    public String toString()
    {
        return name + " [" + uuid + ", " + version + "]";
    }
}
