package bratenia.ccma.io.packdetails;

import bratenia.ccma.core.compound.model.ref.CompoundReference;
import bratenia.ccma.pack.PackHeader;
import bratenia.utils.log.Log;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Digester target for the pack details XML: collects name, seal and contents, then builds the
 * {@link PackHeader}.
 */
public final class AxisConfig {
    private String name;
    private UUID seal;
    private boolean valid = true;
    private final Map<CompoundReference, String> contents = new LinkedHashMap<>();

    public void setName(String name) {
        this.name = name == null ? null : name.trim();
    }

    /** An unreadable seal makes the details invalid. */
    public void setSeal(String text) {
        try {
            seal = UUID.fromString(text.trim());
        } catch (RuntimeException e) {
            Log.log("Invalid pack seal: " + text);
            valid = false;
        }
    }

    /** Adds one compound; an unreadable UUID or save time makes the details invalid. */
    public void addEntry(String uuid, String lastSaveDateMs, String backupName, String packEntry) {
        try {
            final CompoundReference ref = new CompoundReference(UUID.fromString(uuid.trim()),
                    Long.parseLong(lastSaveDateMs.trim()), backupName);
            contents.put(ref, packEntry == null ? "" : packEntry.trim());
        } catch (RuntimeException e) {
            Log.log("Invalid pack entry: " + uuid + ", " + lastSaveDateMs);
            valid = false;
        }
    }

    /** @return true if a name was read and every value could be read */
    public boolean isValid() {
        return valid && name != null && !name.isEmpty();
    }

    public PackHeader getDetails() {
        return new PackHeader(name, seal, contents);
    }
}
