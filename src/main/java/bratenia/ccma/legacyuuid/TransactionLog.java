package bratenia.ccma.legacyuuid;

import bratenia.utils.events.FxThreads;
import bratenia.utils.log.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Nested transactions over one DatabaseBackend. Only the outermost commit commits the backend and
 * then runs the in-memory changes queued by apply() on the FX thread, so the in-memory library
 * only ever shows committed state. A rolled back inner transaction makes the whole one
 * rollback-only.
 */
final class TransactionLog {
    private final DatabaseBackend backend;
    private final List<Runnable> pending = new ArrayList<>();
    private int depth = 0;
    private long nextId = 0;
    private boolean rollbackOnly = false;

    TransactionLog(DatabaseBackend backend) {
        this.backend = backend;
    }

    Object begin() {
        if (depth == 0) {
            rollbackOnly = false;
            pending.clear();
        }
        depth++;
        return ++nextId;
    }

    void apply(Runnable change, Object txId) {
        checkOpen(txId);
        pending.add(change);
    }

    boolean isRollbackOnly() {
        return rollbackOnly;
    }

    void commit(Object txId) throws Exception {
        checkOpen(txId);
        if (depth > 1) {
            depth--;
            return;
        }
        if (rollbackOnly) {
            throw new IllegalStateException("transaction is rollback-only");
        }
        backend.commit();
        depth = 0;
        final List<Runnable> changes = new ArrayList<>(pending);
        pending.clear();
        if (!changes.isEmpty()) {
            FxThreads.invokeAndWait(() -> changes.forEach(Runnable::run));
        }
    }

    void rollback(Object txId) {
        if (depth == 0) {
            return;
        }
        rollbackOnly = true;
        if (--depth == 0) {
            pending.clear();
            try {
                backend.rollback();
            } catch (Exception e) {
                Log.logWithCause("library rollback failed", e);
            }
        }
    }

    private void checkOpen(Object txId) {
        if (depth == 0 || txId == null) {
            throw new IllegalStateException("no open transaction");
        }
    }
}
