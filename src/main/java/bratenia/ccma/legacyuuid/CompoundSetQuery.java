/*
 * Looks up, as a background task, the keys of the compounds matching a loader's compound set by
 * asking the owner's in-memory compound library, and compute() returns that key set.
 */
package bratenia.ccma.legacyuuid;

import java.util.Set;

import bratenia.ccma.core.library.compound.key.CompoundKey;
import bratenia.utils.events.BackgroundTask;

class CompoundSetQuery extends BackgroundTask {

    final CompoundSetLoader loader;

    CompoundSetQuery(final CompoundSetLoader loader) {
        this.loader = loader;
    }

    public Set<CompoundKey> queryCompounds() {
        return loader.owner.compounds.findCompounds(loader.compoundSet, false);
    }

    @Override
    public Object compute() {
        return queryCompounds();
    }

}
