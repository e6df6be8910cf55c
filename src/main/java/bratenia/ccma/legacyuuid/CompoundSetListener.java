package bratenia.ccma.legacyuuid;

import bratenia.ccma.compoundsets.CompoundSet;

/**
 * Receives the sets added to, removed from and changed in the SetLibrary, on the FX thread.
 */
public interface CompoundSetListener {
    void setAdded(CompoundSet set, String source);

    void setRemoved(CompoundSet set, String source);

    void setChanged(CompoundSet set, String source);
}
