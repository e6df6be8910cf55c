/*
 * Loads every compound that matches a compound set into a set the caller supplies, as a unit of
 * work that LibraryDatabase.perform runs inside one transaction. It gets the matching keys from
 * CompoundSetQuery, then reads each key the backend still holds, adding it to resultSet and
 * advancing a counter on the gauge. Cancellation empties resultSet and ends the loop, while a
 * compound that can't be read ends the run with false.
 */
package bratenia.ccma.legacyuuid;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.library.compound.key.CompoundKey;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.utils.gauge.BoundedCounter;
import bratenia.utils.gauge.CancelToken;
import bratenia.utils.gauge.Gauge;

import java.util.HashSet;
import java.util.Set;

class CompoundSetLoader extends LibraryDatabase.Performable {

    final LibraryDatabase owner;
    final CancelToken cancelToken;
    final Gauge gauge;
    final CompoundSet compoundSet;
    final HashSet<Compound> resultSet;

    CompoundSetLoader(final LibraryDatabase owner, final CancelToken cancelToken, final Gauge gauge,
        final CompoundSet set, final HashSet<Compound> resultSet) {
        this.owner = owner;
        this.cancelToken = cancelToken;
        this.gauge = gauge;
        this.compoundSet = set;
        this.resultSet = resultSet;
    }

    @Override
    public boolean perform() {
        // A null token or gauge is swapped for the NONE and NULL_GAUGE defaults, so the loop needs
        // no null checks.
        final CancelToken tk = this.cancelToken == null ? CancelToken.NONE : this.cancelToken;
        final Gauge g = this.gauge == null ? Gauge.NULL_GAUGE : this.gauge;

        final Set<CompoundKey> allMatchingKeys = (Set<CompoundKey>) new CompoundSetQuery(this).execute();
        // An empty set loads nothing (the counter takes only a positive bound).
        if (allMatchingKeys.isEmpty()) {
            return true;
        }
        final BoundedCounter cnt = new BoundedCounter(g, allMatchingKeys.size());

        boolean error = false;
        for (CompoundKey key : allMatchingKeys) {
            if (tk.isCancelled()) {
                // cancelled: discard the partial result
                resultSet.clear();
                break;
            }

            // Keys the backend no longer holds are skipped, since loadCompound would log and
            // return null for them, which counts as an error below.
            if (owner.hasCompound(key)) {
                final Compound c = owner.loadCompound(key);
                if (c == null) {
                    error = true;
                    break;
                }
                resultSet.add(c);
                cnt.increment();
            }
        }
        return !error;
    }
}
