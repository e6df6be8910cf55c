/*
 * Keeps one process-wide handle on the on-disk compound database and mirrors its compounds and
 * compound sets into in-memory libraries, which it changes on the FX event thread. open() resolves
 * or migrates the database directory, builds the backend and transaction log, restores compounds
 * and sets, then reindexes; close() shuts the backend and queues clearing of both libraries. Every
 * backend access holds the DatabaseBackend.class lock, and the add and remove methods pair a
 * backend change with an in-memory change applied through a TransactionLog transaction, rolled
 * back on failure. Backend methods must run off the event thread, and only while status is OK and
 * the instance isn't shut down.
 */
package bratenia.ccma.legacyuuid;

import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.library.compound.key.CompoundKey;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.utils.events.FxThreads;
import bratenia.utils.events.Sleeper;
import bratenia.utils.files.FileUtils;
import bratenia.utils.gauge.CancelToken;
import bratenia.utils.gauge.Gauge;
import bratenia.utils.log.Log;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class LibraryDatabase {

    /**
     * UNINITIALIZED until open() first runs, OK once the backend has loaded its compounds, ERROR
     * after any failure in open(); close() leaves it as it is, so the shutdown flag alone marks a
     * closed instance.
     */
    public enum State {
        UNINITIALIZED,
        OK,
        ERROR
    }

    private static final LibraryDatabase INSTANCE;

    static {
        synchronized (LibraryDatabase.class) {
            // Created eagerly at class initialization, so getInstance never returns null; the
            // instance stays UNINITIALIZED until open() is called.
            INSTANCE = new LibraryDatabase();
        }
    }

    public static LibraryDatabase getInstance() {
        synchronized (LibraryDatabase.class) {
            return INSTANCE;
        }
    }

    public static CompoundLibrary getCompoundLibrary() {
        synchronized (LibraryDatabase.class) {
            // Only status is checked, not the shutdown flag, so after close() the library is still
            // returned, emptied once the clears that close() queues have run.
            if (INSTANCE.status != State.OK) {
                throw new IllegalStateException(
                    "library shouldn't be used when the backend status is not ok!");
            }
            return getInstance().compounds;
        }
    }

    /** The in-memory compound library under the names other modules use for it. */
    public static CompoundLibrary getLibrary() {
        return getCompoundLibrary();
    }

    public static CompoundLibrary getDefault() {
        return getCompoundLibrary();
    }

    /** The open database, under the name the solvers use for it. */
    public static LibraryDatabase perform() {
        return getInstance();
    }

    public static CompoundLibrary getBaseCatalog() {
        return getCompoundLibrary();
    }

    /** The compound library under the name the binning wizard uses for it. */
    public static CompoundLibrary getCompoundManager() {
        return getCompoundLibrary();
    }

    public void addListener(final LibraryListener listener) {
        // Goes through getCompoundLibrary, so it throws IllegalStateException unless status is OK.
        getCompoundLibrary().addListener(listener);
    }

    public void removeListener(final LibraryListener listener) {
        getCompoundLibrary().removeListener(listener);
    }

    public static CompoundLibrary markDone() {
        return getCompoundLibrary();
    }

    /** The set library under the name the smart-set dialog uses for it. */
    public static SetLibrary isDone() {
        return getSetLibrary();
    }

    public static SetLibrary getSetLibrary() {
        synchronized (LibraryDatabase.class) {
            if (INSTANCE.status != State.OK) {
                throw new IllegalStateException(
                    "Compoundsets shouldn't be used when the backend status is not ok!");
            }
            return getInstance().compoundSets;
        }
    }

    private State status = State.UNINITIALIZED;
    /**
     * Set only by open() and nulled by close(), both under the DatabaseBackend.class lock.
     */
    private DatabaseBackend backend;
    /**
     * Built on the backend right after it loads and dropped with it in close(); every write
     * begins, applies and commits or rolls back through it.
     */
    private TransactionLog transactions;

    /**
     * Package-visible because CompoundSetQuery reads it directly to find a set's member keys.
     */
    final CompoundLibrary compounds = new CompoundLibrary();
    private final SetLibrary compoundSets = new SetLibrary();
    /**
     * Set by every close(), including the one open() makes first, and cleared again by open();
     * while it is true, checkUsable rejects every backend call.
     */
    private boolean shutdown = false;

    private LibraryDatabase() {}

    public State open() {
        // Off the event thread only, since the restore steps block on invokeAndWait for work run
        // on that thread.
        FxThreads.checkEventThread(false);
        synchronized (DatabaseBackend.class) {
            if (shutdown) {
                throw new IllegalStateException("library has been shutdown");
            }
            // Discards any earlier backend; close() sets shutdown, so the flag is cleared again
            // before the new backend is built.
            close();
            shutdown = false;
            try {
                final Path path = resolveDbPath();

                backend = new SqlDatabase(path, ProfilePaths.libraryLogPath());

                final List<BaseCompound> backendCompounds = backend.loadCompounds();
                // Set before the restore steps because each of them passes through checkUsable,
                // which rejects any status but OK.
                status = State.OK;
                transactions = new TransactionLog(backend);

                restoreCompounds(backendCompounds);
                restoreCompoundSets();

                // Comes last, after both libraries are filled, and runs through perform, which
                // needs the transaction log built above.
                reindexCompounds(backendCompounds);

            } catch (Throwable e) {
                Log.logWithCause("LibraryDatabase initialization error: ", e);
                // Any throwable, including a compound set that can't be read or a failed reindex,
                // leaves status ERROR; close() drops the partial backend and queues clearing of
                // whatever was restored, and shutdown is reset so a later open() isn't refused.
                status = State.ERROR;
                close();
                shutdown = false;
            }

            assert (status == State.OK) == (backend != null);

            return status;
        }
    }

    /**
     * Returns the directory named after BuildInfo.getDatabaseKey() under the library directory,
     * creating it when absent and seeding it from an earlier database. For example, with key 5 and
     * numbered directories 2, 3 and 7, the loop keeps n = 3 (7 is not below 5), so directory 3 is
     * copied into the new directory 5.
     */
    private Path resolveDbPath() throws IOException {
        final Path path = ProfilePaths.libraryDirectory();
        Files.createDirectories(path);

        final Path dbPath = Paths.get(path.toString(), BuildInfo.getDatabaseKey() + "");
        if (!Files.exists(dbPath)) {
            // does n-1 db exist ?
            int n = -1;
            for (final Path p : LegacyUuids.listNumericDirs(path)) {
                final int dbVersion = Integer.parseInt(FileUtils.getFileNameOrSelf(p).toString());
                if (dbVersion > n && dbVersion < BuildInfo.getDatabaseKey()) {
                    n = dbVersion;
                }
            }

            Path migrationRoot = null;
            if (n != -1) {
                migrationRoot = Paths.get(path.toString(), n + "");
            } else {
                // With no older numbered directory, libraryDbDirectory(false) is tried, then
                // libraryDbDirectory(true); whichever is chosen is copied only if it exists.
                Path migrationPath =
                    ProfilePaths.libraryDbDirectory(false);
                if (!Files.exists(migrationPath)) {
                    migrationPath = null;
                }
                if (migrationPath == null) {
                    migrationPath = ProfilePaths.libraryDbDirectory(true);
                }
                if (Files.exists(migrationPath)) {
                    migrationRoot = migrationPath;
                }
            }

            // Created before any copy, so the path exists even when there is nothing to migrate.
            Files.createDirectories(dbPath);

            if (migrationRoot != null) {
                // A failed copy removes the whole new directory, so no half-copied tree is left;
                // the path is returned either way.
                if (!FileUtils.copyTree(migrationRoot, dbPath)) {
                    // discard the partial copy
                    FileUtils.deleteTree(dbPath);
                }
            }
        }

        return dbPath;
    }

    /**
     * Blocks until the event thread has added every backend compound to the empty in-memory
     * library; a null or empty list does nothing.
     */
    private void restoreCompounds(final List<BaseCompound> backendCompounds) {
        checkUsable();
        assert compounds != null;
        if (backendCompounds == null || backendCompounds.isEmpty()) {
            return;
        }

        FxThreads.invokeAndWait(() -> {
            assert compounds.getCompoundCount() == 0;

            final String key = LibraryDatabase.class.getName();
            try {
                compounds.updateStatus(key, true);
                for (final BaseCompound c : backendCompounds) {
                    compounds.addCompound(c, null);
                }
            } finally {
                // Lowered in finally so the status doesn't stay raised when an add throws.
                compounds.updateStatus(key, false);
            }
        });
    }

    /**
     * Reads every set off the event thread, then hands them to the set library in one blocking
     * call on it. A set that can't be read throws, and a null id list from a failed listing makes
     * ids.length throw; open() turns either one into status ERROR.
     */
    private void restoreCompoundSets() {
        checkUsable();
        final UUID[] ids = listCompoundSetIds();
        final List<CompoundSet> sets = new ArrayList<>(ids.length);
        for (UUID id : ids) {
            final CompoundSet set = loadCompoundSet(id);
            if (set == null) {
                throw new RuntimeException("Can't read compoundset from the db");
            }
            sets.add(set);
        }

        FxThreads.invokeAndWait(() -> {
            assert compoundSets.count() == 0;
            compoundSets.load(sets, false);
        });
    }

    /**
     * Rewrites each compound with a negative db index by removing it and adding it back, each in
     * its own transaction run by perform without touching library status. For example, indices 4,
     * -1 and -2 give two transactions and the log line "reindexed 2 compounds". Any failed
     * transaction throws, failing open().
     */
    private void reindexCompounds(final List<BaseCompound> backendCompounds) {
        int reindexCount = 0;
        for (final BaseCompound c : backendCompounds) {
            if (c.getDbIndex() < 0) {
                // a negative index means the compound is removed and stored again
                if (!perform(new Performable() {
                    @Override
                    public boolean perform() {
                        final CompoundKey key = c.getKey();
                        final Compound c2 =
                            loadCompound(key);
                        // Load comes first, so nothing is removed when the read fails, and remove
                        // precedes add because addCompound refuses a key the backend still holds.
                        // These nested calls retake the lock perform already holds, which Java
                        // monitors allow.
                        return c2 != null && removeCompound(key, null) && addCompound(c2, null);
                    }
                }, false)) {
                    throw new RuntimeException("Can't reindex database");
                }
                reindexCount++;
            }
        }
        if (reindexCount > 0) {
            Log.log("LibraryDatabase reindexed " + reindexCount + " compounds.");
        }
    }

    /**
     * Both in-memory clears are queued on the event thread and are not awaited, so they may run
     * after this method returns; they are queued once the backend is shut, so the reloads they
     * start find the library closed ({@link #isOpen()}). Backend shutdown errors are only logged,
     * and the instance is marked shut down in every case.
     */
    public void close() {
        FxThreads.checkEventThread(false);

        synchronized (DatabaseBackend.class) {
            if (backend != null) {
                try {
                    backend.shutdown();
                } catch (final Throwable t) {
                    Log.logWithCause("Unexpected error shutting down library", t);

                } finally {
                    backend = null;
                    transactions = null;
                }
            }
            // Set whether or not a backend existed, so from here checkUsable rejects every backend
            // call.
            shutdown = true;
        }

        FxThreads.invokeLater(() -> {
            final String key = LibraryDatabase.class.getName();
            try {
                // Same status key as restoreCompounds, raised around the removals and lowered in
                // finally.
                compounds.updateStatus(key, true);
                for (CompoundKey c : compounds.getCompoundKeys()) {
                    compounds.removeCompound(c, null);
                }
            } finally {
                compounds.updateStatus(key, false);
            }
        });

        FxThreads.invokeLater(() -> compoundSets.reset());
    }

    /** Whether the backend can be read: false once close() has shut it, until open() succeeds again. */
    public boolean isOpen() {
        synchronized (DatabaseBackend.class) {
            return !shutdown && backend != null;
        }
    }

    /** Same as {@link #hasCompound(CompoundKey)}, for a compound named by its id. */
    public boolean hasCompound(final bratenia.ccma.core.data.compound.ref.CompoundId id) {
        return hasCompound(id == null ? null : CompoundKey.of(id));
    }

    /** Same as {@link #loadCompound(CompoundKey)}, for a compound named by its id. */
    public Compound loadCompound(final bratenia.ccma.core.data.compound.ref.CompoundId id) {
        return loadCompound(id == null ? null : CompoundKey.of(id));
    }

    /**
     * Null is rejected before any state check. A backend error is logged and read as false, so
     * false doesn't prove the compound is absent.
     */
    public boolean hasCompound(CompoundKey key) {
        if (key == null) {
            throw new IllegalArgumentException();
        }
        checkUsable();
        FxThreads.checkEventThread(false);

        synchronized (DatabaseBackend.class) {
            boolean retval = false;
            try {
                retval = backend.containsCompound(key);
            } catch (final Throwable t) {
                Log.logWithCause("UNEXPECTED ERROR: ", t);
            }
            return retval;
        }
    }

    public int compoundCount() {
        checkUsable();
        FxThreads.checkEventThread(false);

        synchronized (DatabaseBackend.class) {
            int retval = 0;
            try {
                retval = backend.countCompounds();
            } catch (final Throwable t) {
                Log.logWithCause("UNEXPECTED ERROR: ", t);
            }
            return retval;
        }
    }

    public CompoundKey[] listCompounds() {
        checkUsable();
        FxThreads.checkEventThread(false);

        synchronized (DatabaseBackend.class) {
            // the result can be null
            CompoundKey[] retval = null;
            Object tid = null;
            try {
                retval = backend.listCompoundKeys();
            } catch (final Throwable t) {
                Log.logWithCause("UNEXPECTED ERROR: ", t);
            }
            return retval;
        }
    }

    /**
     * Inserts c into the backend, then adds a BaseCompound made from c to the in-memory library
     * through the transaction, and commits. A key the backend already holds throws inside the try,
     * so a duplicate, like any other failure, is logged, rolled back and returned as false.
     */
    public boolean addCompound(final Compound c, final String statusKey) {
        if (c == null) {
            throw new IllegalArgumentException();
        }
        checkUsable();
        FxThreads.checkEventThread(false);

        synchronized (DatabaseBackend.class) {
            boolean retval = false;
            Object txId = null;
            try {
                txId = transactions.begin();
                final CompoundKey key = c.getKey();

                if (backend.containsCompound(key)) {
                    throw new IllegalArgumentException();
                }
                backend.insertCompound(c);

                // Runs only after the backend insert succeeded; statusKey is passed on to the
                // in-memory library.
                transactions.apply(() -> compounds.addCompound(new BaseCompound(c), statusKey), txId);
                transactions.commit(txId);

                retval = true;
            } catch (final Throwable t) {
                Log.logWithCause("WARNING: couldn't add compound to library", t);
                if (txId != null) {
                    transactions.rollback(txId);
                }
            }
            return retval;
        }
    }

    /**
     * Mirror of addCompound: deletes from the backend, then from the in-memory library, in one
     * transaction; an unknown key, like any other failure, is logged, rolled back and returned as
     * false.
     */
    public boolean removeCompound(final CompoundKey key, final String statusKey) {
        if (key == null) {
            throw new IllegalArgumentException();
        }
        checkUsable();
        FxThreads.checkEventThread(false);

        synchronized (DatabaseBackend.class) {
            boolean retval = false;
            Object txId = null;

            try {
                txId = transactions.begin();

                if (!backend.containsCompound(key)) {
                    throw new IllegalArgumentException();
                }
                backend.deleteCompound(key);

                transactions.apply(() -> compounds.removeCompound(key, statusKey), txId);
                transactions.commit(txId);

                retval = true;
            } catch (final Throwable t) {
                Log.logWithCause("WARNING: couldn't remove compound from library", t);
                if (txId != null) {
                    transactions.rollback(txId);
                }
            }
            return retval;
        }
    }

    /**
     * Reads without a transaction; an unknown key or a read error is logged and gives null.
     */
    public Compound loadCompound(final CompoundKey key) {
        if (key == null) {
            throw new IllegalArgumentException();
        }
        checkUsable();
        FxThreads.checkEventThread(false);

        Compound retval = null;
        Object txId = null;
        synchronized (DatabaseBackend.class) {
            try {
                if (!backend.containsCompound(key)) {
                    throw new IllegalArgumentException();
                }
                retval = backend.readCompound(key);

                // The delay from this preference is slept while the lock is still held, so every
                // other backend call waits it out, and CompoundSetLoader pays it once per
                // compound.
                final int delay = Preferences.getInt("platform.library.load.delay");
                Sleeper.sleep(delay);

            } catch (final Throwable t) {
                Log.logWithCause("WARNING: couldn't load " + key.getName(), t);
                retval = null;
            }
            return retval;
        }
    }

    /**
     * Runs a CompoundSetLoader inside perform with library status raised for the whole load, and
     * returns null when the run fails rather than a partial set. A cancelled load returns an empty
     * set, since the loader clears it and still reports success. The usability check comes before
     * the null check, so a closed database throws IllegalStateException even for a null set.
     */
    public Set<Compound> compoundsOf(final CompoundSet set, final CancelToken token,
        final Gauge gauge) {
        checkUsable();
        if (set == null) {
            throw new IllegalArgumentException();
        }
        FxThreads.checkEventThread(false);

        final HashSet<Compound> resultSet = Sets.newHashSet();
        final CompoundSetLoader runnable =
            new CompoundSetLoader(this, token, gauge, set, resultSet);
        final boolean status = perform(runnable, true);
        return status ? resultSet : null;
    }

    /**
     * A unit of work that perform runs inside one transaction; its perform() returns whether the
     * work succeeded.
     */
    public abstract static class Performable {
        private boolean done = false;

        public abstract boolean perform();

        /**
         * Once called, perform rolls the transaction back even when perform() returns true.
         */
        protected final void markDone() {
            done = true;
        }

        private boolean isDone() {
            return done;
        }
    }

    /**
     * Runs the work inside one transaction and holds the backend lock throughout, so the work's
     * own backend calls re-enter that lock. With mutateLibraryStatus, a library status is raised
     * before the work and lowered after it.
     */
    public boolean perform(final Performable performable, final boolean mutateLibraryStatus) {
        if (performable == null) {
            throw new IllegalArgumentException();
        }
        checkUsable();
        FxThreads.checkEventThread(false);

        synchronized (DatabaseBackend.class) {
            Object txId = null;

            boolean retval = false;
            boolean rollback = true;
            try {

                txId = transactions.begin();

                // Built from the class's simple name and System.nanoTime(), so each run raises and
                // lowers its own status entry.
                final String key = performable.getClass().getSimpleName() + System.nanoTime();
                if (mutateLibraryStatus) {
                    transactions.apply(() -> compounds.updateStatus(key, true), txId);
                }

                retval = performable.perform();

                if (mutateLibraryStatus) {
                    transactions.apply(() -> compounds.updateStatus(key, false), txId);
                }

                // Commits only when the work returned true, markDone was not called and the log
                // isn't marked rollback-only; otherwise the finally block rolls back, while the
                // method still returns the work's own result. Any throwable yields false with a
                // rollback.
                if (retval && !performable.isDone() && !transactions.isRollbackOnly()) {
                    rollback = false;
                    transactions.commit(txId);
                }
            } catch (final Throwable t) {
                Log.logWithCause("Unexpected error in Performable", t);
                retval = false;
                rollback = true;
            } finally {
                if (rollback && txId != null) {
                    transactions.rollback(txId);
                }
            }
            return retval;
        }
    }

    /**
     * Inserts the set into the backend, then adds it to the set library through the transaction;
     * any failure is logged, rolled back and returned as false.
     */
    public boolean addCompoundSet(final CompoundSet set) {
        if (set == null) {
            throw new IllegalArgumentException();
        }
        checkUsable();
        FxThreads.checkEventThread(false);

        synchronized (DatabaseBackend.class) {
            boolean retval = false;
            Object txId = null;
            try {
                txId = transactions.begin();

                backend.insertCompoundSet(set);

                transactions.apply(() -> compoundSets.addSet(set), txId);

                transactions.commit(txId);
                retval = true;
            } catch (final Throwable t) {
                Log.logWithCause("WARNING: couldn't add compoundset to library", t);
                if (txId != null) {
                    transactions.rollback(txId);
                }
            }
            return retval;
        }
    }

    /**
     * Reads one set without a transaction; a backend error is logged and gives null, which
     * restoreCompoundSets turns into a failed open().
     */
    public CompoundSet loadCompoundSet(final UUID key) {
        if (key == null) {
            throw new IllegalArgumentException();
        }
        checkUsable();
        FxThreads.checkEventThread(false);

        CompoundSet retval = null;
        Object txId = null;
        synchronized (DatabaseBackend.class) {
            try {
                retval = backend.readCompoundSet(key);
            } catch (final Throwable t) {
                Log.logWithCause("WARNING: couldn't load compoundset", t);
                retval = null;
            }
            return retval;
        }
    }

    /**
     * Loads the set first so the set library gets the stored object to remove; a set the backend
     * can't return throws inside the try and ends in rollback and false.
     */
    public boolean removeCompoundSet(final UUID key) {
        if (key == null) {
            throw new IllegalArgumentException();
        }
        checkUsable();
        FxThreads.checkEventThread(false);

        synchronized (DatabaseBackend.class) {
            boolean retval = false;
            Object txId = null;
            try {
                txId = transactions.begin();

                final CompoundSet set = loadCompoundSet(key);
                if (set == null) {
                    throw new RuntimeException("compoundset is already removed");
                }
                backend.deleteCompoundSet(key);

                transactions.apply(() -> compoundSets.removeSet(set), txId);

                transactions.commit(txId);
                retval = true;
            } catch (final Throwable t) {
                Log.logWithCause("WARNING: couldn't remove compoundset from library", t);
                if (txId != null) {
                    transactions.rollback(txId);
                }
            }
            return retval;
        }
    }

    /**
     * Returns null, not an empty array, when the listing fails.
     */
    public UUID[] listCompoundSetIds() {
        checkUsable();
        FxThreads.checkEventThread(false);

        UUID[] retval = null;
        Object txId = null;
        synchronized (DatabaseBackend.class) {
            try {
                retval = backend.listCompoundSetIds();
            } catch (final Throwable t) {
                Log.logWithCause("WARNING: couldn't load compoundsets", t);
                retval = null;
            }
            return retval;
        }
    }

    /** @return whether the set library holds the set; call on the FX thread */
    public boolean containsSet(final UUID id) {
        // Goes through getSetLibrary, so it throws IllegalStateException unless status is OK.
        return getSetLibrary().containsSet(id);
    }

    /** @return the set of the set library; call on the FX thread */
    public CompoundSet getSet(final UUID id) {
        return getSetLibrary().getSet(id);
    }

    /** @return the system set of the user's own compounds while it has members, else null */
    public CompoundSet getActiveSet() {
        return getSetLibrary().getActiveSet();
    }

    /**
     * The shutdown flag is checked before status, so a closed instance is reported as shut down
     * whatever its status; the OK case falls through to default after asserting that a backend
     * exists.
     */
    private void checkUsable() {
        if (shutdown) {
            throw new IllegalStateException("This class has be permanently shutdown!");
        }
        switch (status) {
            case UNINITIALIZED:
                throw new IllegalStateException("the database must be initialized before use");
            case ERROR:
                throw new IllegalStateException("the database backend is unusable.");
            case OK:
                assert backend != null;
            default:
                break;
        }
    }
}
