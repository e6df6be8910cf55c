/*
 * Gathers the members of a list compound set while Digester parses its XML, then builds a
 * ListCompoundSet from them. Each member becomes a Compound holding its UUID, 0L and its backup
 * name; a member with an unparseable UUID only sets a flag, which makes isValid false and build
 * return null.
 */
package bratenia.ccma.a.a.h.compoundset;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.compoundsets.ListCompoundSet;
import bratenia.utils.log.Log;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Builds a ListCompoundSet from its XML: members are compound UUIDs with the name they had.
 */
public class ListCompoundSetBuilder extends CompoundSetBuilder {
    private final Set<Compound> members = new LinkedHashSet<>();
    private boolean badMember = false;

    public void addCompound(final String uuid, final String backupName) {
        try {
            // A null uuid throws NullPointerException at trim and is caught like a malformed one;
            // a null backupName becomes an empty string.
            members.add(new Compound(UUID.fromString(uuid.trim()), 0L, backupName == null ? "" : backupName));
        } catch (RuntimeException e) {
            badMember = true;
        }
    }

    @Override
    public boolean isValid() {
        boolean valid = super.isValid();
        if (badMember) {
            Log.log(" * bad member uuid in compound set: " + name);
            valid = false;
        }
        return valid;
    }

    @Override
    protected CompoundSet build() {
        return isValid() ? new ListCompoundSet(uuid, name, members) : null;
    }
}
