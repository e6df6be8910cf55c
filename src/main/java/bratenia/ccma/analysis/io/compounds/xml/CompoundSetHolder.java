package bratenia.ccma.analysis.io.compounds.xml;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.utils.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Digester root of a compound list file: collects the compound keys listed, and the compound sets
 * the compound set rules build. An unreadable key fails the list.
 */
public final class CompoundSetHolder {
    private final Set<Compound> compounds = new LinkedHashSet<>();
    private final List<Object> compoundSets = new ArrayList<>();
    private boolean failed = false;

    /** Adds a compound named by its backup name, UUID and last save time. */
    public void addCompoundKey(String backupName, String uuid, String lastSaveDateMs) {
        try {
            compounds.add(new Compound(UUID.fromString(uuid.trim()), Long.parseLong(lastSaveDateMs.trim()), backupName));
        } catch (RuntimeException e) {
            Log.log("Bad compound key: " + uuid + ", " + lastSaveDateMs);
            failed = true;
        }
    }

    /** Adds a compound, or a compound set built by the compound set rules. */
    public void add(Object item) {
        if (item instanceof Compound) {
            compounds.add((Compound) item);
        } else if (item != null) {
            compoundSets.add(item);
        }
    }

    /** @return the compounds listed, or null if a key could not be read */
    public Set getCompounds() {
        return failed ? null : Collections.unmodifiableSet(compounds);
    }

    /** @return the compound sets read */
    public List getCompoundSets() {
        return Collections.unmodifiableList(compoundSets);
    }
}
