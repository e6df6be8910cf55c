package bratenia.ccma.client.graph.control;

/**
 * The window (module) that owns a configurable table; the table's cells reach their module
 * through it.
 */
public interface TableOwner {
}
