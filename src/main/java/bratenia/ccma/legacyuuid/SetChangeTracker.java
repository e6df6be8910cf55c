package bratenia.ccma.legacyuuid;

/**
 * A library listener kept by a view to follow which compounds, and so which sets, changed.
 */
public interface SetChangeTracker extends LibraryListener {
}
