package bratenia.ccma.pack;

import bratenia.ccma.core.compound.model.ref.CompoundReference;
import bratenia.ccma.legacyuuid.LegacyUuids;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * The details of a pack file: its name, an optional seal (the UUID naming this pack version),
 * and its contents, each compound reference mapped to the name of the .xcpd entry holding it.
 * Packs without details list only their entry (buffer) names.
 */
public final class PackHeader {
    private static final String XCPD_EXTENSION = ".xcpd";

    private final String name;
    private final UUID seal;
    private final boolean xorPackedNames;
    private final Map<CompoundReference, String> contents;
    private final Set<String> bufferNames;

    /** A header for a pack with neither details nor known entries. */
    public PackHeader(String name) {
        this(name, null, false, Collections.emptyMap(), Collections.emptySet());
    }

    /** A header for a pack without details, listing its entry names. */
    public PackHeader(String name, Set<String> bufferNames) {
        this(name, null, false, Collections.emptyMap(), bufferNames);
    }

    /**
     * A header for a pack being written. A pack with scrambled entry names is a reference pack,
     * sealed with the digest of the compounds it holds.
     * @param packedNames compound UUID (as text) to entry name
     */
    public PackHeader(String name, boolean xorPackedNames, Map<String, String> packedNames) {
        this(name, xorPackedNames ? LegacyUuids.digestUuid(referencesOf(packedNames).keySet()) : null, xorPackedNames,
                referencesOf(packedNames), packedNames.values());
    }

    /** A header read from the details of a pack. */
    public PackHeader(String name, UUID seal, Map<CompoundReference, String> contents) {
        this(name, seal, false, contents, contents.values());
    }

    private PackHeader(String name, UUID seal, boolean xorPackedNames, Map<CompoundReference, String> contents,
            java.util.Collection<String> bufferNames) {
        this.name = name == null ? "" : name;
        this.seal = seal;
        this.xorPackedNames = xorPackedNames;
        this.contents = Collections.unmodifiableMap(new LinkedHashMap<>(contents));
        this.bufferNames = Collections.unmodifiableSet(new TreeSet<>(bufferNames));
    }

    private static Map<CompoundReference, String> referencesOf(Map<String, String> packedNames) {
        final Map<CompoundReference, String> refs = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : packedNames.entrySet()) {
            final String entry = e.getValue();
            final String display = entry.endsWith(XCPD_EXTENSION)
                    ? entry.substring(0, entry.length() - XCPD_EXTENSION.length()) : entry;
            // The save time is not known here; -1 marks it unknown, as in the compound details.
            refs.put(new CompoundReference(UUID.fromString(e.getKey()), -1, display), entry);
        }
        return refs;
    }

    public String getName() {
        return name;
    }

    /** Same as {@link #getName()}. */
    public String getPackName() {
        return name;
    }

    /** @return the seal naming this pack version, or null */
    public UUID getSeal() {
        return seal;
    }

    /** @return the pack's UUID: its seal, or null if it has none */
    public UUID getUuid() {
        return seal;
    }

    public boolean isXorPackedNames() {
        return xorPackedNames;
    }

    /** @return compound reference to entry name */
    public Map<CompoundReference, String> getContents() {
        return contents;
    }

    /** Same as {@link #getContents()}. */
    public Map<CompoundReference, String> getCompounds() {
        return contents;
    }

    public Set<String> getBufferNames() {
        return bufferNames;
    }

    public int getBufferCount() {
        return bufferNames.size();
    }

    /** @return the number of compounds in the pack, one per entry */
    public int getCompoundCount() {
        return bufferNames.size();
    }
}
