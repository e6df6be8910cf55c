/*
 * Ties three event sources to one refresh of the Library Manager's action states: the tool's
 * selection, the set library and the compound library. Every event ends in update, which posts to
 * the FX thread and calls updateActionStates on the tool's current actions. The constructor
 * registers the listeners, and dispose removes them again.
 */
package bratenia.ccma.libman;

import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.legacyuuid.BaseCompound;
import bratenia.ccma.legacyuuid.CompoundSetListener;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.legacyuuid.SetManagerListener;
import bratenia.ccma.libman.compound.CompoundSelection;
import bratenia.utils.events.FxThreads;

import com.google.common.base.Preconditions;

/**
 * Keeps the Library Manager's actions enabled as the selection and the library allow: on a change
 * of the active set or the selected compounds, of the sets, or of the library's busy state, it has
 * the actions update their states. The actions are looked up from the tool when a change comes.
 */
final class Parser {
    private final LibmanTool tool;
    private final StateListener selectionListener;
    private final CompoundSetListener setListener;
    private final SetManagerListener libraryListener;

    Parser(final LibmanTool tool) {
        this.tool = Preconditions.checkNotNull(tool);
        // The selection listener is registered only for the active set and the selected-compound
        // changes; other selection changes do not refresh the actions.
        selectionListener = state -> update();
        tool.getSelection().addListener(selectionListener, CompoundSelection.Change.ACTIVE_COMPOUNDSET,
            CompoundSelection.Change.SELECTED_COMPOUNDS_LM);
        setListener = new CompoundSetListener() {
            @Override
            public void setAdded(CompoundSet set, String source) { update(); }

            @Override
            public void setRemoved(CompoundSet set, String source) { update(); }

            @Override
            public void setChanged(CompoundSet set, String source) { update(); }
        };
        libraryListener = new SetManagerListener() {
            @Override
            public void compoundAdded(BaseCompound item, String filename, boolean batch) {
                // During a batch, single compound events cause no refresh; a busyChanged event
                // still triggers one.
                if (!batch) update();
            }

            @Override
            public void compoundRemoved(BaseCompound item, String filename, boolean batch) {
                if (!batch) update();
            }

            @Override
            public void busyChanged(boolean busy) { update(); }
        };
        // Library listeners are added on the FX thread and removed there in dispose, so the add
        // and the remove run in order on one thread.
        FxThreads.runOnFxThread(() -> {
            LibraryDatabase.getSetLibrary().addListener(setListener);
            LibraryDatabase.getCompoundLibrary().addListener(libraryListener);
        });
    }

    private void update() {
        FxThreads.runOnFxThread(() -> {
            final LibraryActions actions = tool.getActions();
            // The actions are looked up at each refresh, and a null result is skipped, so events
            // that come while the tool has no actions do no work.
            if (actions != null) {
                actions.updateActionStates();
            }
        });
    }

    void dispose() {
        // The selection listener is removed at once, while the library removal is only queued, so
        // a library event before that queued step still triggers a refresh.
        tool.getSelection().removeListener(selectionListener);
        FxThreads.runOnFxThread(() -> {
            LibraryDatabase.getSetLibrary().removeListener(setListener);
            LibraryDatabase.getCompoundLibrary().removeListener(libraryListener);
        });
    }
}
