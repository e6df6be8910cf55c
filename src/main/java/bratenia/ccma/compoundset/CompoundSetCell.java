/*
 * Renders one compound set as a list row with a check box in front of its icon, and keeps that box
 * in step with the overlay lines' active set uuids. When the cell gets a new non-empty item, it
 * detaches its old listeners, lets the base class update, and then attaches a state listener and a
 * check box action. Ticking or unticking the box goes through applySelection, which edits the
 * active sets, keeps ALL and the other predefined sets consistent, and hands the result back to
 * the overlay lines. Predefined sets also get a member count in their text and a tooltip chosen by
 * kind.
 */
package bratenia.ccma.compoundset;

import bratenia.ccma.model.data.library.LibraryAccess;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.a.b.compoundset.CompoundSetListCell;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.overlaylines.OverlayLines;
import bratenia.ccma.profiler.panels.sets.editor.EditorRefresher;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

import javafx.beans.InvalidationListener;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.HBox;

import bratenia.utils.ObjectUtils;

/**
 * List cell for a compound set with a check box that toggles whether the
 * set is active.
 */
final class CompoundSetCell extends CompoundSetListCell {

    /**
     * Gives access to the overlay lines whose active sets the check box reads and writes. The
     * constructor rejects a null owner.
     */
    private final ProfilerApplication owner;

    private final CheckBox checkBox = new CheckBox();

    /**
     * Holds the check box followed by the base cell's image view. It is made the cell graphic only
     * while the cell shows a non-empty item.
     */
    private final HBox container = new HBox();

    /**
     * Created on the first attach and reused afterwards, so detachListeners can remove the same
     * instance it registered.
     */
    private StateListener stateListener;

    private InvalidationListener listener;

    public CompoundSetCell(final ProfilerApplication owner) {

        super();

        Preconditions.checkNotNull(owner);
        this.owner = owner;

        this.checkBox.setFocusTraversable(false);
        this.container.setAlignment(Pos.CENTER_LEFT);
        // The spacing is bound to the cell's graphic-text gap, so the gap between check box and
        // icon follows the one between icon and text.
        this.container.spacingProperty().bind(this.graphicTextGapProperty());
        this.container.getChildren().add(this.checkBox);
    }

    @Override
    protected void reset() {

        // Listeners are dropped before the base reset so that a recycled cell stops reacting to
        // state changes for its old item.
        this.detachListeners();
        super.reset();
    }

    @Override
    protected String getCellText() {

        final CompoundSet set = (CompoundSet)this.getItem();

        String text = super.getCellText();

        // Only predefined sets show a count, and only a positive one. For example, a STARRED set
        // with 3 members gets the formatted count appended, while an empty one keeps its plain
        // name.
        if (set instanceof PredefinedSetItem) {

            final int count = ((PredefinedSetItem)set).getCount();

            if (count > 0) {

                text += Messages.printf(Messages.csRendererMPCompoundSetCountText$, count);
            }
        }

        return text;
    }

    @Override
    protected String getDescription() {

        String result = null;

        result = super.getDescription();

        // For predefined sets the tooltip is chosen by kind. All five kinds have a case, so the
        // base description is always replaced for them.
        if (this.getItem() instanceof PredefinedSetItem) {

            final PredefinedSetItem item = (PredefinedSetItem)this.getItem();

            switch (item.getKind()) {
            case ALL: {

                result = Messages.csRendererMPSetAllToolTipText$;
                break;
            }
            case STARRED: {

                result = Messages.csRendererMPSetStarredToolTipText$;
                break;
            }
            case PINNED: {

                result = Messages.csRendererMPSetPinnedToolTipText$;
                break;
            }
            case COLORED: {

                result = Messages.csRendererMPSetColoredToolTipText$;
                break;
            }
            case FIT: {

                result = Messages.csRendererMPSetFitToolTipText$;
                break;
            }
            }
        }

        return result;
    }

    @Override
    protected void updateCellItem(final CompoundSet cset, final boolean empty) {

        // Skips everything when the new item equals the current one. For predefined sets, equality
        // also compares kind and members, so a rebuilt set whose members changed still goes
        // through.
        if (ObjectUtils.equal(cset, this.getItem())) return;

        // Detaching first pairs every attach with a detach, so a cell never holds two
        // registrations when its item changes.
        this.detachListeners();

        super.updateCellItem(cset, empty);

        if (cset != null && !empty) {

            this.attachListeners();

            this.setGraphic(this.container);
            // The check box goes first, then the icon from the base cell.
            this.container.getChildren().setAll(this.checkBox, this.imageView);

            // A set that reports an error is shown disabled.
            this.setDisable(cset.getError() != null);

            // Predefined sets other than ALL are indented.
            boolean indent = cset instanceof PredefinedSetItem &&
                !cset.getUuid().equals(CompoundSetListView.ALL_SET_UUID);

            // Predefined sets other than ALL get the larger left margin; ALL and ordinary sets get
            // the smaller one. Both values are scaled through UiScale.
            HBox.setMargin(this.checkBox, indent
                ? new Insets(0.0, 0.0, 0.0, UiScale.scale(2.65))
                : new Insets(0.0, 0.0, 0.0, UiScale.scale(0.25)));
        } else {

            // Empty cells are re-enabled so that a recycled cell does not stay disabled from an
            // earlier item that had an error.
            this.setDisable(false);
        }
    }

    private void attachListeners() {

        final OverlayLines lines = this.owner.getOverlayLines();

        if (this.stateListener == null) {

            // On each change, the box is ticked exactly when the current item's uuid is among the
            // active uuids; with no item, contains(null) decides. applySelection is then called
            // with no set, which only reconciles ALL and its siblings.
            this.stateListener = change -> {

                final UUID uuid = this.getItem() == null ? null : ((CompoundSet)this.getItem()).getUuid();
                final Set activeCsetUuids = lines.getActiveCsetUuids();

                this.checkBox.setSelected(activeCsetUuids.contains(uuid));

                this.applySelection(null, true);
            };
        }

        // Registered only for changes of the active set uuids.
        lines.addStateListener(this.stateListener, OverlayLines.ChangeEvent.ACTIVE_CSET_UUIDS);

        // A user click passes this cell's item and the box's new state to applySelection.
        this.checkBox.setOnAction((ActionEvent event) -> {

            this.applySelection((CompoundSet)this.getItem(), this.checkBox.isSelected());
        });

        // Runs the listener once by hand so the box shows the current state at once, without
        // waiting for the next change.
        this.stateListener.stateChanged(OverlayLines.ChangeEvent.ACTIVE_CSET_UUIDS);
    }

    private void detachListeners() {

        // setSelected does not fire the action handler, so unticking here leaves the active sets
        // untouched.
        this.checkBox.setSelected(false);

        this.owner.getOverlayLines().removeListener(this.stateListener);

        this.checkBox.setOnAction(null);

        if (this.listener != null) {

            this.checkBox.selectedProperty().removeListener(this.listener);
        }
    }

    /**
     * Applies one check box change, then reconciles the predefined sets. containingSet is the set
     * the user toggled, or null when only reconciling. The method edits the sets obtained from the
     * overlay lines and writes them back. If the toggled set is the library's active set and was
     * just ticked, it also refreshes the editor.
     */
    private void applySelection(final CompoundSet containingSet, final boolean selectedInEditor) {

        final CompoundSetListView ownerListView = (CompoundSetListView)this.getListView();
        final UUID containingUuid = containingSet == null ? null : containingSet.getUuid();
        final OverlayLines lines = this.owner.getOverlayLines();
        final Set activeCsetUuids = lines.getActiveCsetUuids();
        final Set activeCsets = lines.getActiveCsets();

        // First, update directly affected set and its uuid
        if (containingSet != null) {

            if (selectedInEditor) {

                activeCsets.add(containingSet);
                activeCsetUuids.add(containingUuid);
            } else {

                activeCsets.remove(containingSet);
                activeCsetUuids.remove(containingUuid);
            }
        }

        // Then keep the ALL set and the other predefined sets in step with
        // each other.
        final Set siblings = Sets.newHashSet();

        // childrenAllSelected starts true and is ANDed for each non-ALL predefined set found in
        // the list. turnedOffChild records that the toggled set is one of those and was unticked.
        boolean childrenAllSelected = true;
        boolean turnedOffChild = false;
        // Iterates FIT, STARRED, PINNED and COLORED, which is every kind except ALL.
        for (final PredefinedSetItem.PredefinedSetKind child :
            EnumSet.complementOf(EnumSet.of(PredefinedSetItem.PredefinedSetKind.ALL))) {

            if (child.getUuid().equals(containingUuid) && !selectedInEditor) {

                turnedOffChild = true;
            }

            final CompoundSet sibling = ownerListView.findItem(child.getUuid());
            if (sibling != null) {

                siblings.add(sibling);
                // Reads the same uuid set that was updated above, so the toggle just made is
                // already counted.
                childrenAllSelected &= activeCsetUuids.contains(child.getUuid());
            }
        }

        // With no predefined siblings in the list, ALL is never added automatically.
        childrenAllSelected &= !siblings.isEmpty();

        // Evaluated after the toggle, so ticking ALL itself makes this true and unticking it makes
        // it false.
        final boolean allSelected =
            activeCsetUuids.contains(PredefinedSetItem.PredefinedSetKind.ALL.getUuid());
        final boolean allNothingSelected =
            containingUuid != null &&
            containingUuid.equals(PredefinedSetItem.PredefinedSetKind.ALL.getUuid()) &&
            !selectedInEditor;

        // Only the first matching branch applies. STARRED unticked removes ALL. ALL ticked adds
        // every sibling. ALL unticked makes allSelected false and allNothingSelected true, so
        // every sibling is removed. Ticking the last unticked sibling while ALL is off adds ALL.
        if (turnedOffChild) {

            // A child turned off -> turn off ALL
            activeCsets.remove(ownerListView.findItem(PredefinedSetItem.PredefinedSetKind.ALL.getUuid()));
        } else if (allSelected) {

            // ALL selected -> select all children
            activeCsets.addAll(siblings);
        } else if (allNothingSelected) {

            // ALL turned off -> deselect all children
            activeCsets.removeAll(siblings);
        } else if (childrenAllSelected) {

            // All children selected -> select ALL
            activeCsets.add(ownerListView.findItem(PredefinedSetItem.PredefinedSetKind.ALL.getUuid()));
        }

        lines.setActiveCsets(activeCsets);

        final CompoundSet active = LibraryAccess.getDatabase().getActiveSet();

        // The editor is refreshed only when the library's active set itself was just ticked.
        if (active != null && active.getUuid().equals(containingUuid) && selectedInEditor) {

            EditorRefresher.refresh(this.owner);
        }
    }

    @Override
    protected void updateItem(final Object item, final boolean empty) {

        // Routes the list view's generic update into updateCellItem, with the item cast to a
        // compound set.
        this.updateCellItem((CompoundSet)item, empty);
    }
}
