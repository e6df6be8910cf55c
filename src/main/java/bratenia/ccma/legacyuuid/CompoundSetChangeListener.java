package bratenia.ccma.legacyuuid;

import bratenia.ccma.compoundsets.CompoundSet;

/**
 * Set listener for views that only follow changes of existing sets.
 */
public abstract class CompoundSetChangeListener implements CompoundSetListener {
    @Override
    public void setAdded(CompoundSet set, String source) {
        // a new set is not a change of an existing one
    }

    @Override
    public void setRemoved(CompoundSet set, String source) {
        // a removed set is not a change of an existing one
    }
}
