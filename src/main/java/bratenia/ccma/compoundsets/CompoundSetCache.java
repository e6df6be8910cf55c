package bratenia.ccma.compoundsets;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.legacyuuid.BaseCompound;
import bratenia.ccma.legacyuuid.CompoundLibrary;
import bratenia.ccma.legacyuuid.CompoundSetListener;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.legacyuuid.SetChangeTracker;
import bratenia.ccma.legacyuuid.SetLibrary;
import bratenia.ccma.legacyuuid.SetManagerListener;
import bratenia.utils.ObjectUtils;
import bratenia.utils.events.FxThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Caches CsL and monitors for changes.  Singleton lazy initialized.
 */
public final class CompoundSetCache {
    /**
     * Exists only while at least one listener is registered; unregistering the last one drops it.
     */
    private static CompoundSetCache instance;

    private final Map membersByUuid = Maps.newHashMap();
    private final Set pendingAdded = Sets.newHashSet();
    private final Set pendingRemoved = Sets.newHashSet();
    private final Set listeners = Sets.newHashSet();
    
    // this is non-null whenever metadata and member map have been acquired
    private SetChangeTracker membershipListener;
    private CompoundSetListener setsObserver;

    /**
     * Must run on the FX thread; snapshots the members of every set before listening, so later
     * events compare against a full map.
     */
    private CompoundSetCache() {
        super();
        FxThreads.ensure(true);

        // initialize the map
        SetLibrary unitTestMock = LibraryDatabase.getSetLibrary();
        CompoundLibrary mock = LibraryDatabase.getCompoundLibrary();
        for (CompoundSet set : unitTestMock.getAllSets()) {
            membersByUuid.put(set.getUuid(), mock.findCompounds(set, false));
        }
        registerListeners();
    }

    /** Called when ondemand cache goes to zero listeners. */
    private void reset() {
        membersByUuid.clear();
        pendingAdded.clear();
        pendingRemoved.clear();
        listeners.clear();
        unregisterListeners();
    }

    /** Adds a listener for tracking set changes in the ondemand cache. */
    public static void register(CompoundSetRef listener) {
        FxThreads.ensure(true);
        // A null listener still creates the cache, which then stays until a non-null listener is
        // registered and removed.
        if (instance == null) {
            instance = new CompoundSetCache();
        }
        if (listener != null) {
            instance.listeners.add(listener);
        }
    }

    /** Removes a listener from the ondemand cache, resetting it if empty. */
    public static void unregister(CompoundSetRef listener) {
        FxThreads.ensure(true);
        if (instance != null && listener != null) {
            instance.listeners.remove(listener);
            // Removing the last listener clears all state and detaches from both libraries; the
            // next register rebuilds from scratch.
            if (instance.listeners.isEmpty()) {
                instance.reset(); // deallocate & unregister all listeners
                instance = null;
            }
        }
    }

    private void registerListeners() {
        final SetLibrary setLibrary = LibraryDatabase.getSetLibrary();

        // update set cache whenever a new compound is created/removed
        membershipListener = new SetManagerListener() {
            @Override
            public void compoundAdded(BaseCompound compound, String userId, boolean isBatch) {
                // Batched events only queue the change; the next non-batch event, or a status
                // change that is not batched, flushes the whole queue.
                pendingAdded.add(compound.getSetUuid());
                if (!isBatch) {
                    recomputeChanged();
                }
            }
            @Override
            public void compoundRemoved(BaseCompound compound, String userId, boolean isBatch) {
                pendingRemoved.add(compound.getSetUuid());
                if (!isBatch) {
                    recomputeChanged();
                }
            }
            /** {@inheritDoc} */
            @Override
            public void busyChanged(boolean isBatch) {
                if (!isBatch) {
                    recomputeChanged();
                }
            }
        };
        LibraryDatabase.getCompoundLibrary().addListener(membershipListener);

        // update all listeners whenever a set is changed or created/deleted
        setsObserver = new CompoundSetListener() {
            @Override
            public void setChanged(CompoundSet compoundSet, String userId) {
                // Set-level events notify later on the FX thread, whereas compound events notify
                // at once in recomputeChanged.
                Set updated = computeChangedSets(compoundSet.getUuid());
                if (!updated.isEmpty()) {
                    FxThreads.runLater(() -> notifyListeners(updated));
                }
            }
            @Override
            public void setAdded(CompoundSet compoundSet, String userId) {
                // also all of these changed -- possible rules rely on the new set
                Set updated = computeChangedSets(compoundSet.getUuid());
                // A new set is always reported, even if computeChangedSets found no member
                // difference.
                updated.add(compoundSet);
                FxThreads.runLater(() -> notifyListeners(updated));
            }
            @Override
            public void setRemoved(CompoundSet compoundSet, String userId) {
                // remove this set and anything that depended on it (leaving changed references)
                Set changed = computeChangedSets(compoundSet.getUuid());
                if (!changed.isEmpty()) {
                    FxThreads.runLater(() -> notifyListeners(changed));
                }
            }
        };
        setLibrary.addListener(setsObserver);
    }

    /** Deallocates listeners. */
    private void unregisterListeners() {
        LibraryDatabase.getCompoundLibrary().removeListener(membershipListener);
        LibraryDatabase.getSetLibrary().removeListener(setsObserver);
    }

    /** Replaces the member set for the given set key, returning a list of sets that changed. */
    private Set computeChangedSets(UUID setId) {
        if (setId == null) {
            throw new IllegalArgumentException();
        }
        final SetLibrary setLibrary = LibraryDatabase.getSetLibrary();
        final CompoundLibrary compoundLibrary = LibraryDatabase.getCompoundLibrary();
        final Set changed = Sets.newHashSet();
        final Map updated = Maps.newHashMap();
        for (CompoundSet setMeta : setLibrary.getAllSets()) {
            UUID set = setMeta.getUuid();
            // Smart sets are always recomputed, because their rules may refer to the set that
            // changed.
            if (set.equals(setId) || setMeta instanceof SmartCompoundSet) {
                Set newValue = compoundLibrary.findCompounds(setMeta, false);
                // A missing old entry counts as a change unless the new value is null too.
                if (!ObjectUtils.equal((Set)membersByUuid.get(set), newValue)) {
                    changed.add(setMeta);
                }
                updated.put(set, newValue);
            }
        }
        // if deleted, clear old key
        if (!setLibrary.containsSet(setId)) {
            membersByUuid.remove(setId);
        }
        membersByUuid.putAll(updated);
        return changed;
    }

    /** Rebuilds the membership map of all compound sets due to a raw 'compound added' event. */
    private void recomputeChanged() {
        final SetLibrary setLibrary = LibraryDatabase.getSetLibrary();
        final CompoundLibrary compoundLibrary = LibraryDatabase.getCompoundLibrary();
        // The library must be idle so findCompounds sees settled membership.
        assert !compoundLibrary.isBusy();
        Set changed = Sets.newHashSet();
        Set pending = Sets.newHashSet();
        pending.addAll(pendingAdded);
        pending.addAll(pendingRemoved);
        for (Iterator i = membersByUuid.keySet().iterator(); i.hasNext(); ) {
            UUID setId = (UUID)i.next();
            Set oldValue = (Set)membersByUuid.get(setId);
            // A set the library dropped (a system set synced away) is told later, through
            // setRemoved; until then its key is simply forgotten here.
            if (!setLibrary.containsSet(setId)) {
                i.remove();
                continue;
            }
            CompoundSet compoundSet = setLibrary.getSet(setId);

            // compare old and new member lists for each change event to find affected sets
            for (Iterator j = pending.iterator(); j.hasNext(); ) {
                Compound compound = (Compound)j.next();
                // Once a set is marked changed, its other pending entries are skipped.
                if (changed.contains(compoundSet)) { // no sense checking changed sets
                    break;
                }
                
                // compute new value and cache it (this set will be notified to listeners)
                Set newValue = compoundLibrary.findCompounds(compoundSet, false);
                boolean oldContainsKey = oldValue.contains(compound);
                boolean newContainsKey = newValue.contains(compound);
                if (oldContainsKey != newContainsKey) { // element was added or removed
                    changed.add(compoundSet);
                    // The cache is updated only when membership of the compound flips; a
                    // refresh-only change keeps the old member set.
                    membersByUuid.put(compoundSet.getUuid(), newValue);
                } else if (compoundSet.includes(compound) && // member refresh needed
                        (pendingAdded.contains(compound) || pendingRemoved.contains(compound))) {
                    changed.add(compoundSet);
                }
            }
        }
        // Both queues are cleared even when nothing changed, so batched events are never replayed.
        pendingAdded.clear();
        pendingRemoved.clear();
        if (!changed.isEmpty()) {
            notifyListeners(changed);
        }
    }

    /** Dispatches an update event to each listener. */
    private void notifyListeners(Set changed) {
        // Callers must pass a non-empty set.
        Preconditions.checkArgument(!changed.isEmpty());
        for (Iterator i = listeners.iterator(); i.hasNext(); ) {
            CompoundSetRef listener = (CompoundSetRef)i.next();
            listener.setsChanged(changed);
        }
    }
}
