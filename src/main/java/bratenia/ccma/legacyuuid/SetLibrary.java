package bratenia.ccma.legacyuuid;

import bratenia.ccma.messages.ExceptionReporter;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.compoundsets.ListCompoundSet;
import bratenia.ccma.compoundsets.SmartCompoundSet;
import bratenia.utils.ObjectUtils;
import bratenia.utils.events.EventBus;
import bratenia.utils.events.FxThreads;
import bratenia.utils.files.FileUtils;
import bratenia.utils.log.Log;
import bratenia.utils.threads.QueueThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Collection of CompoundSets.
 */
public final class SetLibrary
{
    public static final ExceptionReporter persistPriority = new ExceptionReporter();

    private final Map<UUID,CompoundSet> compoundSets = Maps.newHashMap();
    private final Set<UUID> systemSetIds = Sets.newHashSet();
    private final EventBus<CompoundSetListener> listeners = new EventBus<>();
    private QueueThread persistThread = null;
    private SetManagerListener storageListener;

    private final Map<UUID,Integer> pendingEchoes = new ConcurrentHashMap<>();

    private boolean testingMode = false;

    SetLibrary() { }

    /**
     * Load the set library from a collection of set items and cache them.
     * @param sets the sets to add
     * @param testing whether this is unit testing
     */
    void load(Collection<CompoundSet> sets, boolean testing)
    {
        FxThreads.assertFxThread(true);

        testingMode = testing;

        // Shuts down any previous persist thread and storage listener first, so a second load
        // never leaves two threads or duplicate listener registrations.
        reset();

        assert compoundSets.isEmpty();

        persistThread = new QueueThread("SetLibraryPersistThread");
        // Database writes run on this queue at minimum priority, off the graphics thread.
        persistThread.setThreadPriority(Thread.MIN_PRIORITY);

        if (sets != null)
        {
            for (CompoundSet set : sets)
            {
                // With duplicate UUIDs the later set replaces the earlier one, yet both receive an
                // added event.
                compoundSets.put(set.getUuid(), set);

                notifySetAdded(set, SetLibrary.class.getName());
            }
        }

        // In testing mode there is no database listener and no system or active set sync, so the
        // library holds only the supplied sets.
        if (!testing)
        {
            registerStorageListener();
            syncSystemSets();
            syncActiveSet();
        }
    }

    void reset()
    {
        FxThreads.assertFxThread(true);

        if (persistThread != null)
        {
            persistThread.shutdown();
            persistThread = null;
        }

        unregisterStorageListener();

        // The map is copied and cleared before notifying, so listeners see an already empty
        // library and removal does not iterate the map being changed.
        Map<UUID,CompoundSet> copy = new HashMap<>(compoundSets);
        compoundSets.clear();
        systemSetIds.clear();
        for (CompoundSet set : copy.values())
        {
            notifySetRemoved(set, SetLibrary.class.getName());
        }
    }

    /**
     * Adds or replaces the set in this library, unless the event is being suppressed.
     *
     * @param set                The compound set being added
     */
    void addSet(CompoundSet set)
    {
        FxThreads.assertFxThread(true);

        if (set == null)
        {
            throw new IllegalArgumentException();
        }

        // persistSet and deleteSet record one pending echo per database write, keyed by the set's
        // UUID. An add for a UUID with a pending echo is skipped and consumes one of them.
        if (consumeEcho(set.getUuid()))
        {
            return;
        }

        UUID uuid = set.getUuid();

        CompoundSet existing = compoundSets.get(uuid);
        if (existing == null)
        {
            compoundSets.put(uuid, set);
            notifySetAdded(set, null);
        }
        else if (!existing.equals(set))
        {
            compoundSets.put(uuid, set);
            notifySetChanged(set, null);
        }
    }

    void removeSet(CompoundSet set)
    {
        FxThreads.assertFxThread(true);

        if (set == null)
        {
            throw new IllegalArgumentException();
        }

        // Shares the pending echoes with addSet, so an echo for this UUID is consumed by whichever
        // of the two runs first.
        if (consumeEcho(set.getUuid()))
        {
            return;
        }

        UUID uuid = set.getUuid();

        CompoundSet existing = compoundSets.get(uuid);
        // Removes only when the stored set equals the supplied one. A stale or different copy with
        // the same UUID is ignored without error.
        if (existing != null && existing.equals(set))
        {
            compoundSets.remove(uuid);
            notifySetRemoved(set, null);
        }
    }

    private void registerStorageListener()
    {
        storageListener = new SetManagerAdapter()
        {
            @Override
            public void sizesChanged(String source, boolean discarded)
            {
                // Discarded notifications are ignored. Other changes resync only the system set
                // list.
                if (!discarded)
                {
                    syncSystemSets();
                }
            }

            @Override
            public void compoundRemoved(BaseCompound comp, String source, boolean discarded)
            {
                if (!discarded)
                {
                    // A valid compound affects the system sets. An invalid one affects only
                    // whether the active set is still referenced.
                    if (comp.isValid())
                    {
                        syncSystemSets();
                    }
                    else
                    {
                        syncActiveSet();
                    }
                }
            }

            @Override
            public void compoundAdded(BaseCompound comp, String source, boolean discarded)
            {
                if (!discarded)
                {
                    if (comp.isValid())
                    {
                        syncSystemSets();
                    }
                    else
                    {
                        syncActiveSet();
                    }
                }
            }

            @Override
            public void busyChanged(boolean discarded)
            {
                // A full reload may change both the system sets and the active set's references,
                // so both are resynced.
                if (!discarded)
                {
                    syncSystemSets();
                    syncActiveSet();
                }
            }
        };

        LibraryDatabase.getCompoundLibrary().addListener(storageListener);
    }

    private void unregisterStorageListener()
    {
        if (storageListener != null)
        {
            LibraryDatabase.getCompoundLibrary().removeListener(storageListener);
            storageListener = null;
        }
    }
    public CompoundSet addSetWithUniqueName(CompoundSet set, boolean uniquifyName, String source)
    {
        if (set == null)
        {
            throw new IllegalArgumentException("received null compound set!");
        }

        FxThreads.assertFxThread(true, "This method must be called" +
                "from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");

        UUID uuid = set.getUuid();
        // Only new UUIDs are accepted here. Replacing an existing set goes through updateSet.
        if (compoundSets.containsKey(uuid))
        {
            throw new IllegalArgumentException("the supplied set is already in the SetLibrary");
        }

        if (uniquifyName)
        {
            // Uniquifying may return a new instance under a new name. Callers must use the
            // returned set.
            set = uniquifyName(set);
        }

        // snapshot the validity of all sets
        Map<UUID,Boolean> wasValid = Maps.newHashMap();
        for (CompoundSet cSet : compoundSets.values())
        {
            // The snapshot is taken before the put because adding a set can change getError() on
            // other sets already in the library. Those sets get a changed event below.
            wasValid.put(cSet.getUuid(), (cSet.getError() == null));
        }

        compoundSets.put(uuid, set);
        notifySetAdded(set, source);

        // record the new set's validity, then notify the sets whose validity changed
        wasValid.put(uuid, set.getError() == null);
        // Every set in the map must have an entry in wasValid, which is why the new set was
        // recorded just above. A missing entry would unbox a null Boolean and throw.
        for (CompoundSet cSet : compoundSets.values())
        {
            boolean isValid = (cSet.getError() == null);
            if (isValid != wasValid.get(cSet.getUuid()))
            {
                notifySetChanged(cSet, source);
            }
        }

        if (!testingMode)
        {
            // Persisting happens after the in-memory update and events, and is queued
            // asynchronously.
            persistSet(set);
        }

        return set;
    }

    private CompoundSet uniquifyName(CompoundSet set)
    {
        // adjust the name if it is not unique
        Set<String> existingNames = Sets.newHashSet();
        for (CompoundSet aSet : compoundSets.values())
        {
            existingNames.add(aSet.getName());
        }

        String name = set.getName();
        String uniqueName = FileUtils.uniqueName(name, existingNames);
        // The set is copied only when the name collides with an existing one.
        if (!uniqueName.equals(name))
        {
            if (set instanceof ListCompoundSet)
            {
                set = new ListCompoundSet((ListCompoundSet)set, uniqueName);
            }
            else if (set instanceof SmartCompoundSet)
            {
                set = new SmartCompoundSet((SmartCompoundSet)set, uniqueName);
            }
            else
            {
                // Only list and smart sets can be renamed. Any other subtype fails here.
                throw new IllegalStateException();
            }
        }

        return set;
    }

    /**
     * Replaces a set already in this library and persists it.
     *
     * @param set                The compound set being updated
     */
    public void updateSet(CompoundSet set, String source)
    {
        if (set == null)
        {
            throw new IllegalArgumentException("received null compound set!");
        }

        FxThreads.assertFxThread(true, "This method must be called" +
                "from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");

        UUID uuid = set.getUuid();
        if (compoundSets.containsKey(uuid))
        {
            // System sets cannot be replaced through this method.
            Preconditions.checkArgument(!systemSetIds.contains(uuid),
                    "Cannot update a system compound set!");

            if (!compoundSets.get(uuid).equals(set))
            {
                compoundSets.put(uuid, set);
                notifySetChanged(set, source);

                if (!testingMode)
                {
                    persistSet(set);
                }
            }
            return;
        }
        else
        {
            throw new IllegalArgumentException("the supplied set is not in this SetLibrary");
        }
    }


    /**
     * Removes a set from this library and deletes it from the database.
     *
     * @param set                The compound set being removed
     */
    public void removeSetNamed(CompoundSet set, String source)
    {
        if (set == null)
        {
            throw new IllegalArgumentException("received null uuid!");
        }

        FxThreads.assertFxThread(true, "This method must be called" +
                "from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");

        UUID uuid = set.getUuid();
        // The system set check runs before the membership check, so a system set fails here even
        // if it is absent.
        Preconditions.checkArgument(!systemSetIds.contains(uuid), "Cannot remove a system compoundset!");

        // A set absent from the library compares unequal to null and falls through to the
        // exception.
        if (set.equals(compoundSets.get(uuid)))
        {
            // snapshot the validity of all sets
            Map<UUID,Boolean> wasValid = Maps.newHashMap();
            for (CompoundSet cSet : compoundSets.values())
            {
                wasValid.put(cSet.getUuid(), (cSet.getError() == null));
            }

            compoundSets.remove(uuid);
            notifySetRemoved(set, source);

            // notify the remaining sets whose validity changed
            wasValid.remove(uuid);
            for (CompoundSet cSet : compoundSets.values())
            {
                boolean isValid = (cSet.getError() == null);
                // The removed UUID was dropped from wasValid and from the map together, so every
                // remaining set still has a snapshot entry to compare against.
                if (isValid != wasValid.get(cSet.getUuid()))
                {
                    notifySetChanged(cSet, source);
                }
            }

            if (!testingMode)
            {
                // Deletion from the database is queued only after listeners have seen the removal.
                deleteSet(set);
            }
        }
        else 
        {
            throw new IllegalArgumentException("the supplied set is not in the compound set registry");
        }
    }

    /**
     * Get the set with the specified UUID.
     *
     * @param uuid               The UUID of the desired CompoundSet
     *
     * @return                   The set with the specified UUID
     * @throws IllegalArgumentException if the UUID is null or not known
     */
    public CompoundSet getSet(UUID uuid)
    {
        if (uuid == null)
        {
            throw new IllegalArgumentException();
        }

        FxThreads.assertFxThread(true, "This method must be called" +
                "from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");

        CompoundSet set = compoundSets.get(uuid);
        if (set == null)
        {
            throw new IllegalArgumentException("unknown uuid");
        }

        return set;
    }

    public CompoundSet getSetById(int compoundSetId)
    {
        FxThreads.assertFxThread(true, "This method must be called" +
                "from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");

        // Unlike getSet, an unknown id yields null rather than an exception.
        UUID uuid = RefSetItem.uuidForId(compoundSetId);

        return compoundSets.get(uuid);
    }

    public boolean isSystemSet(CompoundSet set)
    {
        FxThreads.assertFxThread(true, "This method must be called" +
                "from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");

        // System status is decided by type alone, not by membership in systemSetIds.
        return set instanceof RefSetItem;
    }

    public CompoundSet getActiveSet()
    {
        FxThreads.assertFxThread(true, "This method must be called" +
                "from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");

        UUID activeUuid = ActiveCompoundSet.get().getUuid();
        // Checked first because getSet throws for unknown UUIDs, while this method returns null
        // instead.
        if (containsSet(activeUuid))
        {
            return getSet(activeUuid);
        }

        return null;
    }

    /**
     *
     * @return                   The number of sets in this library
     */
    public int count()
    {
        FxThreads.assertFxThread(true, "This method must be called" +
                "from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");

        return compoundSets.size();
    }

    /**
     * Determines whether this library contains a set with the supplied UUID.
     *
     * @param uuid                          The UUID of the set to check
     *
     * @return true if this library contains a set with the supplied UUID
     */
    public boolean containsSet(UUID uuid)
    {
        FxThreads.assertFxThread(true, "This method must be called" +
                "from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");

        return compoundSets.containsKey(uuid);
    }

    /**
     * Get all compound sets in this library.
     *
     * @return the compound sets in this library
     */
    public CompoundSet[] getAllSets()
    {
        FxThreads.assertFxThread(true, "This method must be called" +
                "from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");

        int size = compoundSets.size();

        // Returns a new array each call, so changing it does not change the library.
        return compoundSets.values().toArray(new CompoundSet[size]);
    }

    /**
     * Get the ListCompoundSets in this library.
     *
     * @return the folders that can be used to store compound sets
     */
    public Set<ListCompoundSet> getFolders()
    {
        FxThreads.assertFxThread(true, "This method must be called" +
                "from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");

        Set<ListCompoundSet> folders = Sets.newHashSet();
        // Only list sets qualify as folders. Smart and system sets are left out.
        for (CompoundSet set : compoundSets.values())
        {
            if (set instanceof ListCompoundSet)
            {
                folders.add((ListCompoundSet)set);
            }
        }
        return folders;
    }

    /**
     * Register an object to receive notification of compound set library events.
     *
     * @param listener           A listener
     */
    public void addListener(CompoundSetListener listener)
    {
        FxThreads.assertFxThread(true, "This method must be called" +
                "from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");

        listeners.subscribe(listener);
    }

    /**
     * Remove the specified listener.
     *
     * @param listener           The listener to be removed
     */
    public void removeListener(CompoundSetListener listener)
    {
        FxThreads.assertFxThread(true, "This method must be called" +
                "from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");

        listeners.unsubscribe(listener);
    }

    private void notifySetAdded(final CompoundSet set, final String source)
    {
        listeners.publish(listener -> listener.setAdded(set, source));
    }

    private void notifySetRemoved(final CompoundSet set, final String source)
    {
        listeners.publish(listener -> listener.setRemoved(set, source));
    }

    private void notifySetChanged(final CompoundSet set, final String source)
    {
        listeners.publish(listener -> listener.setChanged(set, source));
    }

    private void syncActiveSet()
    {
        CompoundSet set = ActiveCompoundSet.get();
        // The active set stays in the library only while the set manager reports at least one
        // reference to it. It is added or removed to match.
        boolean wantedSet = !LibraryDatabase.getCompoundLibrary().findCompounds(set, false).isEmpty();
        boolean hadSet = compoundSets.containsKey(set.getUuid());

        if (wantedSet && !hadSet)
        {
            compoundSets.put(set.getUuid(), set);
            notifySetAdded(set, null);
        }
        else if (!wantedSet && hadSet)
        {
            compoundSets.remove(set.getUuid());
            notifySetRemoved(set, null);
        }
    }

    private void syncSystemSets()
    {
        // This local shadows the field, so the field is always reached through this. in this
        // method.
        Set<Integer> systemSetIds = LibraryDatabase.getCompoundLibrary().getSizes(true);

        Set<UUID> cleanUuids = Sets.newHashSet();

        for (Integer setId : systemSetIds)
        {
            UUID setUuid = RefSetItem.uuidForId(setId);
            cleanUuids.add(setUuid);
            if (!this.systemSetIds.contains(setUuid))
            {
                RefSetItem uuid = new RefSetItem(setId, null);
                this.systemSetIds.add(setUuid);
                compoundSets.put(setUuid, uuid);
                notifySetAdded(uuid, null);
            }
        }

        // Sets.difference returns a live view backed by this.systemSetIds. It is copied below
        // before removing, otherwise the iteration would modify its own source.
        Set<UUID> missingUuids = Sets.difference(this.systemSetIds, cleanUuids);

        for (UUID missingUuid : new HashSet<>(missingUuids))
        {
            this.systemSetIds.remove(missingUuid);
            CompoundSet removedSet = compoundSets.remove(missingUuid);
            assert removedSet != null;
            notifySetRemoved(removedSet, null);
        }

        // update major version info for system sets
        for (UUID setUuid : this.systemSetIds)
        {
            // Only RefSetItem instances are ever put under system set UUIDs, so this cast holds.
            RefSetItem oldSetItem = (RefSetItem)compoundSets.get(setUuid);
            LegacyUuidInfo uuidInfo = LegacyUuidInfo.fromUuid(LegacyUuids.uuidForRefComps(oldSetItem));
            // A null major means no legacy info was found. ObjectUtils.equal treats two nulls as
            // equal, so no change event fires in that case.
            Integer major = (uuidInfo == null) ? null : uuidInfo.major();
            if (!ObjectUtils.equal(major, oldSetItem.getMajor()))
            {
                // The item is replaced rather than mutated, so listeners receive the new instance
                // while holders of the old one keep the old major.
                RefSetItem newSetItem = new RefSetItem(oldSetItem.getId(), major);
                compoundSets.put(setUuid, newSetItem);
                notifySetChanged(newSetItem, null);
            }
        }
    }

    private boolean consumeEcho(UUID uuid)
    {
        boolean[] consumed = {false};
        pendingEchoes.computeIfPresent(uuid, (k, n) -> {
            consumed[0] = true;
            return n > 1 ? n - 1 : null;
        });
        return consumed[0];
    }

    private void persistSet(final CompoundSet item)
    {
        assert !testingMode : "not allowed in testing mode";
        final Runnable r;

        if ( item == null )
            throw new IllegalArgumentException( "received null compound set!" );
        
        r = () -> {
            LibraryDatabase db = LibraryDatabase.getInstance();
            if (!db.perform(new LibraryDatabase.Performable() {
                @Override
                public boolean perform()
                {
                    // Armed just before the database write. The set manager then echoes this write
                    // back through addSet, and that one echo is swallowed instead of re-adding or
                    // re-notifying a set the library already holds.
                    pendingEchoes.merge(item.getUuid(), 1, Integer::sum);
                    return db.addCompoundSet( item );
                }
            }, false))
            {
                // The write failed, so no echoed add or remove will arrive to consume the pending
                // echo. It is cleared here so that the next real addSet or removeSet is not silently
                // dropped.
                consumeEcho(item.getUuid());
                Log.log("WARNING: error persisting compound set: " + item);
            }
        };

        // db interactions are done asynchronously on the persist thread
        persistThread.enqueue(r, persistPriority);
    }

    private void deleteSet(final CompoundSet compoundSet)
    {
        assert !testingMode : "not allowed in testing mode";
        final Runnable r;

        if (compoundSet == null)
        {
            throw new IllegalArgumentException("received null compound set");
        }

        r = () -> {
            LibraryDatabase db = LibraryDatabase.getInstance();
            if (!db.perform(new LibraryDatabase.Performable()
            {
                @Override
                public boolean perform()
                {
                    // Same pending echo as in persistSet. The echoed removeSet for this
                    // deletion is skipped because the set was already removed and announced on the
                    // graphics thread.
                    pendingEchoes.merge(compoundSet.getUuid(), 1, Integer::sum);
                    UUID uuidToRemove = compoundSet.getUuid();
                    return db.removeCompoundSet(uuidToRemove);
                }
            }, false))
            {
                // No echo follows a failed delete, so the pending echo is cleared to keep the next
                // callback from being ignored.
                consumeEcho(compoundSet.getUuid());
                Log.log("WARNING: error trying to delete compound set:  " + compoundSet);
            }
        };

        // db interactions are done asynchronously on the persist thread
        persistThread.enqueue(r, persistPriority);
    }
}
