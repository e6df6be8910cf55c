/*
 * Holds the sidebar's menu actions and a linear undo/redo history, and keeps their enabled state
 * in step with the sidebar state. Edits enter through perform or recordEdit, which push a copy
 * onto the undo stack and clear the redo stack. Undo and redo pop one stack, hand the edit to the
 * host to run, and push its copy onto the other stack. Every change ends in updateActionStates,
 * which also runs update, so the two side toggles follow whether the sidebar is active and each
 * item action follows whether its side is visible.
 */
package bratenia.ccma.sidebar;

import bratenia.ccma.ui.interactor.settings.ViewSettings;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Comparator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import bratenia.ccma.action.MenuAction;
import bratenia.ccma.action.MenuActionBuilder;
import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.utils.undo.UndoableEdit;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.graph.control.ChangeSource;
import bratenia.ccma.graph.control.ToggleAction;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.widgets.ActionIcon;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;

public class SidebarActions extends ViewSettings {

    private final SidebarContext host;

    public final MenuAction leftToggle;
    public final MenuAction rightToggle;
    /**
     * A TreeSet ordered by ItemComparator: an action that compares equal to one already held is
     * not added, which happens when both wrap items with the same order, title and key on the same
     * side.
     */
    private final SortedSet<SideBarAction> items = Sets.newTreeSet(new ItemComparator());

    public final MenuAction undoAction;
    public final MenuAction redoAction;
    public final MenuAction settingsAction;
    /**
     * The head of each deque is the top of the stack; push and pop work there, so the most recent
     * edit is undone first.
     */
    private final java.util.Deque<UndoableEdit> undoStack = new java.util.ArrayDeque<>();
    private final java.util.Deque<UndoableEdit> redoStack = new java.util.ArrayDeque<>();

    public SidebarActions(final SidebarContext host) {
        super(host);
        this.host = host;
        leftToggle = new LeftSidebarToggle(host);
        rightToggle = new RightSidebarToggle(host);
        undoAction = MenuActionBuilder.create().name(CommonMessages.undoRedoUndoActionName$)
            .icon("/graphics/icons/common/24x24/undo.png").hotKey(CommonMessages.undoRedoUndoActionHotKey$)
            .onAction(e -> step(undoStack, redoStack)).build();
        redoAction = MenuActionBuilder.create().name(CommonMessages.undoRedoRedoActionName$)
            .icon("/graphics/icons/common/24x24/redo.png").hotKey(CommonMessages.undoRedoRedoActionHotKey$)
            .onAction(e -> step(redoStack, undoStack)).build();
        settingsAction = MenuActionBuilder.create().name(CommonMessages.openPrefManActionName$)
            .onAction(e -> ActivationDialogs.getInstance().getModuleNames().preferences.execute()).build();
        // Both start disabled because both stacks start empty.
        undoAction.setEnabled(false);
        redoAction.setEnabled(false);
    }

    /** Runs an edit and keeps its reverse for undo (unless it changed nothing). */
    public void perform(final UndoableEdit edit) {
        edit.run();
        recordEdit(edit);
    }

    /** Keeps the reverse of an edit that ran for undo, unless it changed nothing or the last one kept absorbs it. */
    public void recordEdit(final UndoableEdit edit) {
        // Edits that cannot be undone, change nothing or were cancelled are never kept. When the
        // last kept edit's mergeWith returns true, it has absorbed this one, so nothing is pushed
        // and the redo stack survives. Example: two mergeable edits in a row leave one undo entry.
        if (edit.isUndoable() && !edit.isNoOp() && !edit.isCancelled()
            && (undoStack.isEmpty() || !undoStack.peek().mergeWith(edit))) {
            final UndoableEdit reverse = edit.copy();
            // A null copy leaves both stacks untouched.
            if (reverse != null) {
                undoStack.push(reverse);
                // Any new entry makes the redo history unreachable, so it is dropped.
                redoStack.clear();
            }
        }
        updateActionStates();
    }

    /** Runs the edit on its own thread after the queued tasks (enqueue: not recorded again), then keeps its reverse. */
    private void step(final java.util.Deque<UndoableEdit> from, final java.util.Deque<UndoableEdit> to) {
        // On an empty stack only the state refresh runs. The edit leaves "from" at once, but its
        // copy reaches "to" only when the task given to execute runs.
        if (!from.isEmpty()) {
            final UndoableEdit edit = from.pop();
            host.enqueue(edit);
            host.execute(() -> {
                final UndoableEdit reverse = edit.copy();
                if (reverse != null) {
                    to.push(reverse);
                }
                updateActionStates();
            });
        }
        // Runs straight away so that the action whose stack just emptied is disabled before the
        // queued work finishes. Example: undoing the only entry disables undo now, and the task's
        // own refresh enables redo later.
        updateActionStates();
    }

    /** Brings the enabled state of the actions up to date with the module and the edit history. */
    protected void updateActionStates() {
        // update also refreshes the toggles and side items, so callers need only this one method.
        update();
        undoAction.setEnabled(!undoStack.isEmpty());
        redoAction.setEnabled(!redoStack.isEmpty());
    }

    /* (non-Javadoc)
     * @see bratenia.ccma.ui.interactor.settings.ViewSettings#dispose() */
    @Override
    public void dispose() {
        leftToggle.dispose();
        rightToggle.dispose();

        // Dispose of sidebar items
        for (final SideBarAction anItem : items) {
            anItem.dispose();
        }
        super.dispose();
    }

    /* Operations */
    void addItem(final SideBarAction item) {
        Preconditions.checkNotNull(item);
        this.items.add(item);
    }

    /**
     * A null side keeps every action, TRUE keeps the left ones and FALSE the right ones; the
     * result is a new set in ItemComparator order, separate from items.
     */
    Set<SideBarAction> filterItems(final Boolean side) {
        final TreeSet<SideBarAction> results = Sets.newTreeSet(new ItemComparator());
        Iterables.addAll(results, Iterables.filter(items, new Predicate<SideBarAction>() {
            @Override
            public boolean apply(final SideBarAction item) {
                if (side == null) return true;
                if (side) {
                    return item.isLeft();
                }
                return !item.isLeft();
            }
        }));
        return results;
    }

    /* (non-Javadoc)
     * @see bratenia.ccma.ui.interactor.settings.ViewSettings#update() */
    @Override
    protected void update() {
        super.update();

        // Adjust control items to the sidebar state
        final boolean enable = host.getSidebarState().isActive();
        leftToggle.setEnabled(enable);
        rightToggle.setEnabled(enable);
        final boolean leftVisible = enable && host.getSidebarState().isLeftSidebarVisible();
        final boolean rightVisible = enable && host.getSidebarState().isRightSidebarVisible();
        for (final SideBarAction item : items) {
            if (item.isLeft()) {
                item.setEnabled(leftVisible);
            }
            else {
                item.setEnabled(rightVisible);
            }
        }
    }

    /* Utilities */
    private static class ItemComparator implements Comparator {

        public int compareItems(final SideBarAction first, final SideBarAction second) {
            // Actions sort by their items' order, title and key. On a tie a right-side action
            // sorts before a left-side one, while two actions on the same side still return 0 and
            // count as one element in a sorted set.
            final int t = first.getSidebarItem().compareOrder(second.getSidebarItem());
            if (t == 0) {

                // Sort rights before lefts
                if (first.isLeft() && !second.isLeft()) return 1;
                if (!first.isLeft() && second.isLeft()) return -1;
            }
            return t;
        }

        @Override
        public int compare(final Object first, final Object second) {
            return compareItems((SideBarAction)first, (SideBarAction)second);
        }
    }

    // Left Sidebar Toggle
    private static class LeftSidebarToggle extends ToggleAction {

        /**
         * Icons and tooltips are static, so every left toggle shares them.
         */
        private static final Image hideIcon = IconLoader
                                                .load("/graphics/icons/common/24x24/hide.left.sidebar.png");
        private static final Image showIcon = IconLoader
                                                .load("/graphics/icons/common/24x24/show.left.sidebar.png");
        private static final Tooltip hideTooltip = new ActionIcon(CommonMessages.printf(
            CommonMessages.plural(CommonMessages.toggleSideBarActionToolTipText$),
            CommonMessages.toggleSideBarLeftText$));
        private static final Tooltip showTooltip = new ActionIcon(CommonMessages.printf(
            CommonMessages.singular(CommonMessages.toggleSideBarActionToolTipText$),
            CommonMessages.toggleSideBarLeftText$));

        public LeftSidebarToggle(final SidebarContext context) {
            super(context, SidebarState.Action.SHOW_LEFT_SIDEBAR);

            // Label
            this.setText(CommonMessages.printf(CommonMessages.toggleSideBarActionName$,
                CommonMessages.toggleSideBarLeftText$));

            // Actions
            this.addActionHandler(new EventHandler<ActionEvent>() {

                @Override
                public void handle(final ActionEvent event) {
                    // true selects the left side; the right toggle passes false to the same task.
                    context.execute(new ToggleSideBarTask(context.getSidebarState(), true));
                }
            });

            // Sync
            this.onModelChanged(context.getSidebarState(), null);
        }

        /* (non-Javadoc)
         * @see
         * bratenia.ccma.graph.control.ToggleAction#onModelChanged(bratenia.ccma.
         * bratenia.ccma.graph.control.ChangeSource, java.lang.Object) */
        @Override
        protected void onModelChanged(final ChangeSource context, @SuppressWarnings("unused") final Object hint) {
            // Also called once from the constructor, so the graphic matches the current state
            // before any change fires; the cast requires the change source to be a SidebarState. A
            // visible sidebar shows the hide icon and tooltip, a hidden one the show pair.
            final boolean leftVisible = ((SidebarState)context).isLeftSidebarVisible();
            if (leftVisible) {
                setGraphic(hideIcon);
                setTooltip(hideTooltip);
            }
            else {
                setGraphic(showIcon);
                setTooltip(showTooltip);
            }
        }
    }

    // Right Sidebar Toggle
    private static class RightSidebarToggle extends ToggleAction {

        private static final Image hideIcon = IconLoader
                                                .load("/graphics/icons/common/24x24/hide.right.sidebar.png");
        private static final Image showIcon = IconLoader
                                                .load("/graphics/icons/common/24x24/show.right.sidebar.png");
        private static final Tooltip hideTooltip = new ActionIcon(CommonMessages.printf(
            CommonMessages.plural(CommonMessages.toggleSideBarActionToolTipText$),
            CommonMessages.toggleSideBarRightText$));
        private static final Tooltip showTooltip = new ActionIcon(CommonMessages.printf(
            CommonMessages.singular(CommonMessages.toggleSideBarActionToolTipText$),
            CommonMessages.toggleSideBarRightText$));

        public RightSidebarToggle(final SidebarContext context) {
            super(context, SidebarState.Action.SHOW_RIGHT_SIDEBAR);

            // Label
            this.setText(CommonMessages.printf(CommonMessages.toggleSideBarActionName$,
                CommonMessages.toggleSideBarRightText$));

            // Actions
            this.addActionHandler(new EventHandler<ActionEvent>() {

                @Override
                public void handle(final ActionEvent event) {
                    context.execute(new ToggleSideBarTask(context.getSidebarState(), false));
                }
            });

            // Sync
            this.onModelChanged(context.getSidebarState(), null);
        }

        @Override
        protected void onModelChanged(final ChangeSource context, @SuppressWarnings("unused") final Object hint) {
            // Same as the left toggle, but reads the right side's visibility.
            final boolean rightVisible = ((SidebarState)context).isRightSidebarVisible();
            if (rightVisible) {
                setGraphic(hideIcon);
                setTooltip(hideTooltip);
            }
            else {
                setGraphic(showIcon);
                setTooltip(showTooltip);
            }
        }
    }
}
