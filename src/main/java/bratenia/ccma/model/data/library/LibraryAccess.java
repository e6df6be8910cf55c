package bratenia.ccma.model.data.library;

import bratenia.ccma.legacyuuid.CompoundLibrary;
import bratenia.ccma.legacyuuid.LibraryDatabase;

/**
 * Where the views of other modules reach the compound library: the database, whose set queries
 * answer from the set library, and the in-memory compound library ("manager") for listeners.
 */
public final class LibraryAccess {
    private LibraryAccess() {
    }

    public static LibraryDatabase getDatabase() {
        return LibraryDatabase.getInstance();
    }

    public static CompoundLibrary getManager() {
        return LibraryDatabase.getCompoundLibrary();
    }
}
