/*
 * Shows the library's compound sets together with the predefined sets built from the current
 * channel map, and keeps the overlay lines' active sets in step with both. The constructor
 * installs listeners on the overlay lines, the model lines, the library set manager, the selection
 * and the focus, then defers building the predefined sets with FxThreads.runLater. Model changes
 * rebuild the predefined sets and add the affected predefined uuids to the selected ids, holding
 * them back while a batch runs; compounds added to or removed from library sets can select ALL.
 * refreshItems re-applies the active sets that have no error. clearAll and dispose remove the
 * listeners again.
 */
package bratenia.ccma.compoundset;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.core.model.fit.ChangeListener2;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.model.profile.CompoundAnnotations;
import bratenia.ccma.core.model.fit.ModelListener;
import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.legacyuuid.BaseCompound;
import bratenia.ccma.model.data.library.LibraryAccess;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.legacyuuid.SetChangeTracker;
import bratenia.ccma.legacyuuid.SetManagerListener;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.compoundsets.CompoundSetFactory;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.analysis.io.cnx.document.CnxDocumentBase;
import bratenia.ccma.graph.control.ChangeSource;
import bratenia.ccma.core.values.Cluster;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.a.b.compoundset.CompoundSetList;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.overlaylines.OverlayLines;
import bratenia.ccma.profiler.panels.sets.editor.EditorRefresher;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;

import bratenia.utils.events.FxThreads;

/**
 * List view of compound sets that adds the predefined sets to the list.
 */
public final class CompoundSetListView extends CompoundSetList {

    /**
     * Fixed uuid of the ALL set. Cells use it to choose their indentation, and the library
     * listener uses it to select ALL.
     */
    public static final UUID ALL_SET_UUID = PredefinedSetItem.PredefinedSetKind.ALL.getUuid();

    private final ProfilerApplication owner;

    // Listeners
    private StateListener metaprofileListener;

    private ChangeListener2 setSelectionListener;

    private InvalidationListener selectionListener;

    private InvalidationListener focusListener;

    private SetChangeTracker setChangeListener;

    public CompoundSetListView(final ProfilerApplication owner) {

        super();

        Preconditions.checkNotNull(owner);
        this.owner = owner;

        this.setEditable(true);
        // Orders predefined sets among themselves by enum order: ALL, FIT, STARRED, PINNED,
        // COLORED.
        this.getSortProperty().set(new KindComparator());
        // Each cell gets the owning application so it can reach the overlay lines.
        this.setCellFactory(listView -> new CompoundSetCell(this.owner));
        this.getProperties().put("selectOnFocusGain", Boolean.FALSE);

        // Install listeners and set the initial enabled state.
        this.installListeners();
        this.updateDisabledState();

        // Build the predefined sets afterwards.
        FxThreads.runLater(() -> {
            // Builds the predefined sets on a later run, then recomputes the disabled state now
            // that they exist.
            this.updatePredefinedSets();
            this.updateDisabledState();
        });
    }

    /**
     * Uninstalls all listeners before clearing out data
     */
    @Override
    public void clearAll() {

        this.uninstallListeners();
        super.clearAll();
    }

    /**
     * Resolves set uuids into compound sets. A set contained in the library
     * is taken from the library; otherwise the matching item of this list
     * view is used, if there is one.
     */
    public Set resolveSets(final Set setUuids) {

        final LibraryDatabase library = LibraryAccess.getDatabase();
        final Set result = Sets.newHashSet();

        for (final UUID uuid : (Set<UUID>)setUuids) {

            // The library takes precedence: a uuid known to both gives the library's set. Uuids
            // found in neither place are dropped, so the result can be smaller than the input.
            if (library.containsSet(uuid)) {

                result.add(library.getSet(uuid));
            } else {

                CompoundSet cset = this.findItem(uuid);

                if (cset != null) {

                    result.add(cset);
                }
            }
        }

        return result;
    }

    /** @return the compound set of the uuid, as {@link #resolveSets(Set)} finds it, or null */
    public CompoundSet resolveSet(final UUID setUuid) {
        // Wraps the single uuid in a set and returns null when it resolves to nothing.
        final Set sets = resolveSets(Sets.newHashSet(setUuid));
        return sets.isEmpty() ? null : (CompoundSet) sets.iterator().next();
    }


    /**
     * Refreshes the items and re-applies the active sets that have no error.
     */
    @Override
    protected void refreshItems() {

        final LibraryDatabase library = LibraryAccess.getDatabase();

        // Checked before the refresh so that a set appearing only now can be recognised
        // afterwards.
        final boolean hadActiveSet =
            library.getActiveSet() != null &&
            this.findItem(library.getActiveSet().getUuid()) != null;

        super.refreshItems();

        if (this.owner != null) {

            final OverlayLines lines = this.owner.getOverlayLines();

            // Collect the active "extra" (ie: predefined) sets so that they
            // stay selected.
            final Set activeCsetUuids = lines.getActiveCsetUuids();
            final Set activeCsets = Sets.newHashSet();

            // Predefined sets are matched by uuid among the extra items, so the current instances
            // are kept active. Any that report an error are left out.
            for (final Object item : this.getExtraItems()) {

                final CompoundSet cset = (CompoundSet)item;

                if (activeCsetUuids.contains(cset.getUuid())) {

                    if (cset.getError() == null)
                    {
                        activeCsets.add(cset);
                    }
                }
            }

            // Library sets are looked up again by uuid. Predefined uuids are not in the library
            // and are skipped here, and sets with an error are left out.
            for (final UUID uuid : (Set<UUID>)activeCsetUuids) {

                CompoundSet cset = null;
                final LibraryDatabase innerLibrary = LibraryAccess.getDatabase();
                if (innerLibrary.containsSet(uuid)) {

                    cset = innerLibrary.getSet(uuid);
                }

                if (cset != null) {

                    if (cset.getError() == null)
                    {
                        activeCsets.add(cset);
                    }
                }
            }

            // If the library's active set has just appeared in the list,
            // add it to the active sets when the preference asks for it.
            final boolean hasActiveSet =
                library.getActiveSet() != null &&
                this.findItem(library.getActiveSet().getUuid()) != null;

            // Example: the library's active set was missing from the list before the refresh, is
            // present now, a channel map exists and the preference is true. In that case the set
            // is added even though it was not active before.
            if (!hadActiveSet && hasActiveSet && lines.getChannelMap() != null &&
                Preferences.getBoolean("profiler.cspanel.autoselect.custom")) {

                activeCsets.add(library.getActiveSet());
            }

            // Replaces the active sets wholesale, so active uuids that resolved to nothing, or to
            // a set with an error, are no longer active.
            lines.setActiveCsets(activeCsets);
        }
    }

    /**
     * Rebuilds every predefined set from the current channel map, then updates the extra items and
     * the active sets. ALL is always kept; other kinds are kept only if they have at least one
     * member. A non-empty kind not yet in the list becomes active, and an empty kind that was
     * active is deactivated.
     */
    private void updatePredefinedSets() {

        FxThreads.checkThread(true);

        final OverlayLines lines = this.owner.getOverlayLines();
        final ChannelMap cmap = lines.getChannelMap();
        final Set activeCsetUuids = lines.getActiveCsetUuids();

        // Make sure all pre-defined sets are created and added
        final HashSet newExtraItems = Sets.newLinkedHashSet();
        final Set toAdd = new HashSet();
        final Set toRemove = new HashSet();

        for (final PredefinedSetItem.PredefinedSetKind kind : PredefinedSetItem.PredefinedSetKind.values()) {

            final PredefinedSetItem set = new PredefinedSetItem(cmap, kind);

            if (kind == PredefinedSetItem.PredefinedSetKind.ALL ||
                set.getCount() > 0) {

                // Add new
                if (kind != PredefinedSetItem.PredefinedSetKind.ALL &&
                    this.findItem(set.getUuid()) == null) {

                    toAdd.add(set.getUuid());
                }

                // Update
                newExtraItems.add(set);
            } else {

                // Skip empty
                if (activeCsetUuids.contains(set.getUuid())) {

                    toAdd.remove(set.getUuid());
                    toRemove.add(set.getUuid());
                }
            }
        }

        // Update shown items
        this.getExtraItems().setAll(newExtraItems);

        // Update active sets
        final Set activeCsets = lines.getActiveCsets();

        // resolveSets falls back to this list's items for uuids the library does not hold, which
        // is how predefined uuids are resolved.
        activeCsets.addAll(this.resolveSets(toAdd));
        // Removal matches by uuid, so an older predefined instance is removed even though it no
        // longer equals the rebuilt one.
        activeCsets.removeIf(cset -> toRemove.contains(((CompoundSet)cset).getUuid()));
        lines.setActiveCsets(activeCsets);
    }

    private void installListeners() {

        final OverlayLines lines = this.owner.getOverlayLines();

        // A metaprofile change clears the active sets before rebuilding the predefined sets. Every
        // notified change updates the disabled state.
        this.metaprofileListener = kind -> {

            if (kind == CnxDocumentBase.ChangeKind.METAPROFILE) {

                lines.setActiveCsets(null);
                this.updatePredefinedSets();
            }

            this.updateDisabledState();
        };

        lines.addDocumentListener(this.metaprofileListener,
            CnxDocumentBase.ChangeKind.METAPROFILE,
            ChangeSource.UpdateCause.USER_INPUT);

        this.setSelectionListener = new CompoundSetSelectionListener();

        lines.getLines().addListener(false, this.setSelectionListener);

        this.setChangeListener = new ActiveSetListener();

        LibraryAccess.getManager().addListener(this.setChangeListener);

        // Selecting a row makes that set the only active set. A cleared selection changes nothing.
        this.selectionListener = (final Observable observable) -> {

            final CompoundSet item = (CompoundSet)this.getSelectionModel().getSelectedItem();

            if (item != null) {

                lines.setActiveCsets(Sets.newHashSet(item));

                // If the selected set is the library's active set, refresh
                // the editor.
                final CompoundSet selected = LibraryAccess.getDatabase().getActiveSet();

                if (selected != null && selected.getUuid().equals(item.getUuid())) {

                    EditorRefresher.refresh(this.owner);
                }
            }
        };

        this.getSelectionModel().getSelectedItems().addListener(this.selectionListener);

        // When the list view loses keyboard focus, clear the selection.
        this.focusListener = (final Observable observable) -> {

            // The listener fires on both gaining and losing focus; only a loss clears the
            // selection.
            if (!this.isFocused()) {

                this.getSelectionModel().clearSelection();
            }
        };

        this.focusedProperty().addListener(this.focusListener);
    }

    /** Stops following the Profiler's state and the library. */
    public void dispose() {
        uninstallListeners();
    }

    private void uninstallListeners() {

        this.owner.getOverlayLines().removeListener(this.metaprofileListener);
        this.owner.getOverlayLines().getLines().removeListener(this.setSelectionListener);
        LibraryAccess.getManager().removeListener(this.setChangeListener);
        this.getSelectionModel().getSelectedItems().removeListener(this.selectionListener);
        this.focusedProperty().removeListener(this.focusListener);
    }

    private void updateDisabledState() {

        final OverlayLines lines = this.owner.getOverlayLines();

        // Disabled when there is no channel map or the overlay lines are not active. The wrapper
        // is hidden only when there is no channel map.
        this.setDisable(lines.getChannelMap() == null || !lines.isActive());

        this.getWrapper().setVisible(lines.getChannelMap() != null);
    }

    /**
     * Reacts to model changes. Outside a batch it rebuilds the predefined sets at once. In every
     * case it records the uuid of the affected predefined kind, and recorded uuids reach the
     * list's selected ids on the next non-batch call.
     */
    private class CompoundSetSelectionListener extends ModelListener {

        /**
         * Uuids gathered during a batch, waiting to be flushed by the next non-batch addPending.
         */
        private final Set pendingIds = new HashSet();

        @Override
        public void compoundChanged(final Compound cmpd, final boolean members, final boolean batch) {

            if (!batch) {

                CompoundSetListView.this.updatePredefinedSets();
            }

            // Any compound change marks ALL.
            this.addPending(PredefinedSetItem.PredefinedSetKind.ALL, batch);
        }

        @Override
        public void annotationsChanged(final Compound cmpd, final CompoundAnnotations oldAn, final CompoundAnnotations newAn, final boolean batch) {

            if (!batch) {

                CompoundSetListView.this.updatePredefinedSets();
            }

            PredefinedSetItem.PredefinedSetKind pending = null;
            // Only the first differing flag is recorded, checked in the order starred, pinned,
            // colored. For example, a change that flips both starred and pinned marks STARRED
            // only.
            if (oldAn.isStarred() != newAn.isStarred()) {

                pending = PredefinedSetItem.PredefinedSetKind.STARRED;
            } else if (oldAn.isPinned() != newAn.isPinned()) {

                pending = PredefinedSetItem.PredefinedSetKind.PINNED;
            } else if (oldAn.isColored() != newAn.isColored()) {

                pending = PredefinedSetItem.PredefinedSetKind.COLORED;
            }

            if (pending != null) {

                this.addPending(pending, batch);
            }
        }

        @Override
        public void concentrationChanged(final Compound cmpd, final Concentration oldConc, final Concentration newConc, final boolean batch) {

            // Only changes where the old or the new concentration is fitted affect the FIT set.
            if (!batch &&
                (oldConc.isFitted() || newConc.isFitted())) {

                CompoundSetListView.this.updatePredefinedSets();
            }

            if (oldConc.isFitted() || newConc.isFitted()) {

                this.addPending(PredefinedSetItem.PredefinedSetKind.FIT, batch);
            }
        }

        @Override
        public void clusterChanged(final bratenia.ccma.core.data.compound.ref.Cluster cluster, final Cluster oldCluster, final Cluster newCluster, final boolean batch) {

            if (!batch &&
                (oldCluster.isFitted() || newCluster.isFitted())) {

                CompoundSetListView.this.updatePredefinedSets();
            }

            if (oldCluster.isFitted() || newCluster.isFitted()) {

                this.addPending(PredefinedSetItem.PredefinedSetKind.FIT, batch);
            }
        }

        @Override
        public void modelReset(final boolean batch) {

            if (!batch) {

                CompoundSetListView.this.updatePredefinedSets();
            }

            // Passes no kind and batch false, so ids gathered so far are flushed now and nothing
            // new is added.
            this.addPending(null, false);
        }

        /**
         * Adds the kind's uuid if there is one. A non-batch call then moves every pending uuid
         * into the selected ids and empties the pending set.
         */
        private void addPending(final PredefinedSetItem.PredefinedSetKind predefined,final boolean batch) {

            if (predefined != null) {

                this.pendingIds.add(predefined.getUuid());
            }

            if (!batch) {

                CompoundSetListView.this.getSelectedIds().addAll(this.pendingIds);
                this.pendingIds.clear();
            }
        }
    }

    /**
     * Collects compounds added to or removed from library sets. Once a non-batch event arrives, it
     * selects ALL if any of them is in the channel map.
     */
    private class ActiveSetListener extends SetManagerListener {

        private final Set pendingCompounds = Sets.newHashSet();

        @Override
        public void compoundAdded(final BaseCompound entry, final String name, final boolean batch) {

            this.pendingCompounds.add(entry.getCompound());

            if (!batch) {

                this.flushPending();
            }
        }

        @Override
        public void compoundRemoved(final BaseCompound entry, final String name, final boolean batch) {

            this.pendingCompounds.add(entry.getCompound());

            if (!batch) {

                this.flushPending();
            }
        }

        @Override
        public void busyChanged(final boolean batch) {

            if (!batch) {

                this.flushPending();
            }
        }

        /**
         * Without a channel map nothing is selected, but the pending compounds are still cleared.
         * The loop stops at the first match because ALL only needs adding once.
         */
        private void flushPending() {

            // Select the ALL set if any pending compound is in the channel map.
            final ChannelMap cmap = CompoundSetListView.this.owner.getOverlayLines().getChannelMap();

            if (cmap != null) {

                for (final Iterator i = this.pendingCompounds.iterator(); i.hasNext(); ) {

                    final Compound cpd = (Compound)i.next();

                    if (cmap.containsCompound(cpd)) {

                        CompoundSetListView.this.getSelectedIds().add(ALL_SET_UUID);
                        break;
                    }
                }
            }

            this.pendingCompounds.clear();
        }
    }

    /**
     * Orders two predefined sets by kind; all other pairs are ordered by
     * the delegate.
     */
    private static class KindComparator implements Comparator {

        private final CompoundSetFactory delegate = new CompoundSetFactory();

        public int compareSets(final CompoundSet cset1, final CompoundSet cset2) {

            int result = 0;

            boolean predefined1 = cset1 instanceof PredefinedSetItem;
            boolean predefined2 = cset2 instanceof PredefinedSetItem;

            if (predefined1 && predefined2) {

                if (predefined1 && !predefined2) {

                    result = -1;
                } else if (!predefined1 && predefined2) {

                    result = 1;
                } else {

                    final PredefinedSetItem set1 = (PredefinedSetItem)cset1;
                    final PredefinedSetItem set2 = (PredefinedSetItem)cset2;

                    // Kinds compare by enum declaration order; equal kinds fall back to the
                    // delegate.
                    result = set1.getKind().compareTo(set2.getKind());
                    if (result == 0) {

                        result = this.delegate.compareSets(set1, set2);
                    }
                }
            } else {

                // Any pair that includes an ordinary set is ordered by the delegate, including a
                // predefined and an ordinary set.
                result = this.delegate.compareSets(cset1, cset2);
            }

            return result;
        }

        @Override
        public int compare(final Object o1, final Object o2) {

            // Raw comparator: both sides are cast, so an item that is not a compound set throws
            // ClassCastException.
            return this.compareSets((CompoundSet)o1, (CompoundSet)o2);
        }
    }
}
