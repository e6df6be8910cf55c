package bratenia.ccma.a.a.h.compoundset;

import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.utils.StringUtils2;
import bratenia.utils.log.Log;

import java.util.UUID;

/**
 * Collects the fields of one compound set while its XML is parsed, then builds the set.
 */
public abstract class CompoundSetBuilder {
    protected String name;
    protected UUID uuid;
    private boolean badUuid = false;

    public void setName(final String name) {
        this.name = name == null ? null : name.trim();
    }

    public void setUUID(final String uuid) {
        try {
            this.uuid = UUID.fromString(uuid.trim());
        } catch (RuntimeException e) {
            badUuid = true;
        }
    }

    /** @return whether the set has a name and a UUID, logging what is wrong */
    public boolean isValid() {
        boolean valid = true;
        if (StringUtils2.isNullOrEmpty(name)) {
            Log.log(" * compound set without name");
            valid = false;
        }
        if (uuid == null || badUuid) {
            Log.log(" * bad uuid in compound set: " + name);
            valid = false;
        }
        return valid;
    }

    /** @return the set, or null when the collected fields are not valid */
    protected abstract CompoundSet build();
}
