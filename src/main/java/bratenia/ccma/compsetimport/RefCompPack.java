/*
 * Copies the path, fingerprint, frequency and simulated flag of one pack file into final fields,
 * fixed for the life of the object.
 */
package bratenia.ccma.compsetimport;

import bratenia.ccma.legacyuuid.LegacyUuids;

import java.nio.file.Path;
import java.util.Objects;
import java.util.UUID;

/**
 * A reference pack in the program's packs folder that the Add compounds wizard offers.
 */
public final class RefCompPack {
    public final Path path;
    public final UUID uuid;
    public final int frequency;
    public final boolean simulated;

    public RefCompPack(LegacyUuids.PackFile pack) {
        this.path = pack.path;
        this.uuid = pack.uuid;
        this.frequency = pack.frequency;
        this.simulated = pack.simulated;
    }

    @Override
    public boolean equals(Object o) {
        // Equality rests on the path alone, so a HashSet keeps one entry per path even if the
        // other fields differ; hashCode hashes the same path to match.
        return o instanceof RefCompPack && path.equals(((RefCompPack) o).path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path);
    }
}
