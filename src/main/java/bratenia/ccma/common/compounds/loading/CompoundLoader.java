package bratenia.ccma.common.compounds.loading;

import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.messages.DialogUtils;
import bratenia.utils.log.Log;

/** Opens the compound library at startup. */
public final class CompoundLoader {
    private CompoundLoader() {}

    /** Opens the library database; when it cannot be opened the user is told and the library stays unavailable. */
    public static LibraryDatabase.State load() {
        long start = System.currentTimeMillis();
        LibraryDatabase.State state = LibraryDatabase.getInstance().open();
        Log.log("Compound library " + state + " after " + (System.currentTimeMillis() - start) + " ms");
        if (state != LibraryDatabase.State.OK)
            DialogUtils.showError(CommonMessages.commonErrUnknownLibraryDbErrText$, CommonMessages.commonErrUnknownLibraryDbErrTitle$, true);
        return state;
    }
}
