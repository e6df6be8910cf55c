/*
 * Builds a dynamic submenu with one entry for all sets plus one per compound set that currently
 * holds compounds; choosing an entry executes the action CompoundSetActionFactory creates for that
 * set. Once the session is ready, listeners go onto the compound library, the session selection,
 * the set library and the set cache. Set-level events schedule a full rebuild of the entries
 * through refreshListener, while compound and selection events only recompute whether the whole
 * menu is disabled. dispose detaches those listeners and empties the menu.
 */
package bratenia.ccma.libman;

import bratenia.ccma.graph.control.ChangeSource;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.compoundsets.CompoundSetCache;
import bratenia.ccma.compoundsets.CompoundSetFactory;
import bratenia.ccma.compoundsets.CompoundSetRef;
import bratenia.ccma.legacyuuid.BaseCompound;
import bratenia.ccma.legacyuuid.CompoundLibrary;
import bratenia.ccma.legacyuuid.CompoundSetListener;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.legacyuuid.SetChangeTracker;
import bratenia.ccma.legacyuuid.SetLibrary;
import bratenia.ccma.legacyuuid.SetManagerListener;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.action.MenuAction;
import bratenia.ccma.ui.menu.ActionItem;
import bratenia.ccma.ui.menu.ExtendedMenu;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.d.b.a.batch.CompoundSetActionFactory;
import bratenia.utils.events.CoalescingTask;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.MenuItem;

/**
 * Enables the user to remove compounds from a compound set
 */
public class CompoundSetMenu extends ExtendedMenu {

    private final LibmanTool session;
    /**
     * Ordered by the CompoundSetFactory comparator, so the entries follow that order and not the
     * order getAllSets returns; sets the comparator reports as equal appear once.
     */
    private final NavigableSet<CompoundSet> compoundSets = new TreeSet<>(new CompoundSetFactory());
    /**
     * Set-library and set-cache events reach rebuildItems only by calling schedule() on this task,
     * never directly.
     */
    private CoalescingTask refreshListener = new CoalescingTask() {
        @Override
        public void run() {
            rebuildItems();
        }
    };
    private SetChangeTracker modelListener;
    private StateListener activeSetListener;
    private CompoundSetListener compoundSetListener;
    private CompoundSetRef selectionListener;

    CompoundSetMenu(LibmanTool session) {
        this.session = session;
        Preconditions.checkNotNull(this.session);
        setText(LibManResources.removeActionName$);
        setGraphic(IconLoader.loadIcon("/graphics/icons/libman/24x24/remove.compounds.png"));
        setDynamic(true);
        // Listeners are attached, and the first build is scheduled, only inside the whenReady
        // callback, so nothing is observed before the session reports ready.
        session.whenReady(() -> {
            registerListeners();
            refreshListener.schedule();
        });
    }

    /**
     * Detaches the four listeners added in registerListeners, then removes every entry.
     */
    public void dispose() {
        unregisterListeners();
        getItems().clear();
    }

    private void registerListeners() {
        // Compound-level events never rebuild the entries; they only recompute the disabled flag,
        // because the entry list depends on sets rather than on single compounds.
        modelListener = new SetManagerListener() {
            @Override
            public void busyChanged(boolean isSorted) {
                updateDisabledState();
            }

            @Override
            public void compoundAdded(BaseCompound baseCompound, String setName, boolean epo) {
                updateDisabledState();
            }

            @Override
            public void compoundRemoved(BaseCompound baseCompound, String setName, boolean epo) {
                // A removal reported with epo set does not trigger an update.
                if (!epo) {
                    updateDisabledState();
                }
            }
        };
        LibraryDatabase.getCompoundLibrary().addListener(modelListener);


        // The disabled flag also depends on whether the selection is editable, so selection
        // changes from user input recompute it.
        activeSetListener = state -> updateDisabledState();
        session.getSelection().notifyStateChangedBy(activeSetListener, ChangeSource.UpdateCause.USER_INPUT);


        compoundSetListener = new CompoundSetListener() {
            @Override
            public void setAdded(CompoundSet compoundSet, String name) {
                refreshListener.schedule();
            }

            @Override
            public void setRemoved(CompoundSet compoundSet, String name) {
                refreshListener.schedule();
            }

            @Override
            public void setChanged(CompoundSet compoundSet, String name) {
                refreshListener.schedule();
            }
        };
        LibraryDatabase.getSetLibrary().addListener(compoundSetListener);

        // Any notification from the set cache schedules a rebuild, whatever set it reports.
        selectionListener = set -> {
            refreshListener.schedule();
        };
        CompoundSetCache.register(selectionListener);
    }

    private void unregisterListeners() {
        LibraryDatabase.getCompoundLibrary().removeListener(modelListener);
        session.getSelection().removeStateListener(activeSetListener);
        LibraryDatabase.getSetLibrary().removeListener(compoundSetListener);
        CompoundSetCache.unregister(selectionListener);
    }

    private void rebuildItems() {
        compoundSets.clear();
        CompoundLibrary compoundLibrary = LibraryDatabase.getCompoundLibrary();
        SetLibrary setLibrary = LibraryDatabase.getSetLibrary();

        // With an empty library the set stays empty, so the menu ends up with no entries and
        // updateDisabledState disables it.
        if (compoundLibrary.getCompoundCount() > 0) {
            compoundSets.add(CompoundSet.ALL_SETS);

            // Add other compound sets that have something in them
            for (CompoundSet set : setLibrary.getAllSets()) {
                // A set is listed only when findCompounds returns at least one compound for it;
                // for example, with sets A (two compounds found) and B (none), the entries are the
                // all-sets entry and A, in comparator order.
                if (!compoundLibrary.findCompounds(set, false).isEmpty()) {
                    compoundSets.add(set);
                }
            }
        }

        List<MenuItem> items = getItems();
        items.clear();
        for (CompoundSet set : compoundSets) {
            items.add(new ActionItem(new CompoundSetMenuItem(set)));
        }
        // Recomputed after every rebuild, which is also the first thing run after registration, so
        // the initial disabled state is set here.
        updateDisabledState();
    }

    private void updateDisabledState() {
        CompoundLibrary compoundLibrary = LibraryDatabase.getCompoundLibrary();
        // Disabled when the selection is not editable, whatever the count; an editable selection
        // with zero compounds is also disabled.
        setDisable(!session.getSelection().isEditable()
            || compoundLibrary.getCompoundCount() <= 0);
    }

    private class CompoundSetMenuItem extends MenuAction {
        public CompoundSetMenuItem(CompoundSet compoundSet) {
            setText(compoundSet.getName());
            setGraphic(compoundSet.getIcon(true));
            // Each entry keeps its own set; the action is created at click time, not when the menu
            // is built, and is handed to session.execute.
            addActionHandler((EventHandler<ActionEvent>) e -> session.execute(CompoundSetActionFactory.create(session, compoundSet)));
        }
    }
}
