/*
 * Checks that SqlDatabase keeps only committed compound sets when it is shut down and reopened on
 * the same folder and log. It also checks that TransactionLog, once an inner transaction rolls
 * back, marks the whole transaction rollback-only and refuses to commit the outer one. Each test
 * opens its own database in a fresh temporary folder and shuts it down in a finally block.
 */
package bratenia.ccma.legacyuuid;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.compoundsets.ListCompoundSet;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The tests use a SqlDatabase opened on a temporary folder and log file, and do not need a library
 * profile.
 */
class SqlDatabaseTest {
    /**
     * The toolkit is started once, and an IllegalStateException from a toolkit that already runs
     * is ignored.
     */
    @BeforeAll
    static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit already running
        }
    }

    /**
     * Each set gets a fresh UUID and two member compounds, so two sets built here never share an
     * identity.
     */
    private static ListCompoundSet listSet(String name) {
        return new ListCompoundSet(UUID.randomUUID(), name,
            Set.of(new Compound(UUID.randomUUID(), 0L, "glucose"), new Compound(UUID.randomUUID(), 0L, "lactate")));
    }

    @Test
    void setsSurviveReopenOnlyWhenCommitted(@TempDir Path dir) throws Exception {
        final Path log = dir.resolve("library.log");
        final ListCompoundSet kept = listSet("Urine panel");
        final ListCompoundSet dropped = listSet("Scratch");

        // The kept set is committed and the dropped set is rolled back, so only the first is
        // stored when the database is shut down.
        SqlDatabase db = new SqlDatabase(dir, log);
        db.insertCompoundSet(kept);
        db.commit();
        db.insertCompoundSet(dropped);
        db.rollback();
        db.shutdown();

        // Reopening on the same folder and log shows what outlived the shutdown.
        db = new SqlDatabase(dir, log);
        try {
            // Exactly one id must be listed, the kept set's, and the rolled-back set must be
            // absent.
            assertArrayEquals(new UUID[] {kept.getUuid()}, db.listCompoundSetIds());
            final CompoundSet read = db.readCompoundSet(kept.getUuid());
            assertEquals(kept, read);
            assertEquals(kept.getMembers().size(), read.getMembers().size());
            assertNull(db.readCompoundSet(dropped.getUuid()));
            // Storing a set does not add its member compounds as library compounds, so the count
            // stays 0.
            assertEquals(0, db.countCompounds());
        } finally {
            db.shutdown();
        }
    }

    @Test
    void failedInnerTransactionRollsBackTheOuterOne(@TempDir Path dir) throws Exception {
        final SqlDatabase db = new SqlDatabase(dir, dir.resolve("library.log"));
        try {
            // The log wraps the database, and begin returns a token that must be passed to commit
            // or rollback at the same level.
            final TransactionLog log = new TransactionLog(db);
            final Object outer = log.begin();
            db.insertCompoundSet(listSet("Outer"));
            // The second begin opens an inner level inside the outer one, which has already
            // inserted a set.
            final Object inner = log.begin();
            // Rolling back the inner level marks the whole transaction rollback-only.
            log.rollback(inner);
            assertTrue(log.isRollbackOnly());
            // Committing the outer level after that is refused, so the outer insert cannot be
            // kept.
            assertThrows(IllegalStateException.class, () -> log.commit(outer));
            log.rollback(outer);
            // After the outer rollback, the set inserted inside the outer level is gone as well.
            assertEquals(0, db.listCompoundSetIds().length);
        } finally {
            db.shutdown();
        }
    }
}
