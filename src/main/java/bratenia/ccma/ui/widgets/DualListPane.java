/*
 * Lets a user split one fixed set of items between a left list of available items and a right list
 * of chosen items, moving them by buttons, double-click, a shared context menu or drag and drop.
 * allItems keeps the full set in its given order, while leftItems and rightItems hold the two
 * parts, each shown through a FilteredList that its quick search field drives. Moves by the
 * buttons, double-click, context menu and drag and drop go through moveItems, which takes items
 * out of both parts and puts them back either in allItems order or, when the right list is
 * reorderable, at a drop index. One shared change listener keeps button enablement and
 * placeholders current, and rebuilds the left part from allItems whenever the right part changes
 * outside a move.
 */
package bratenia.ccma.ui.widgets;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.widgets.ActionIcon;
import bratenia.ccma.widgets.DualListView;
import bratenia.ccma.widgets.ShortcutButton;
import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.app.ui.fx.event.DialogEventFilter;
import bratenia.ccma.ui.menu.ActionItem;
import bratenia.ccma.ui.menu.ContextMenuBase;
import bratenia.ccma.filter.FilterFactory;
import bratenia.ccma.filter.FilterTerm;
import bratenia.ccma.filter.QuickFilterField;
import bratenia.ccma.filter.QuickFilterListener;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.common.IconLoader;
import bratenia.utils.StringUtils2;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.InvalidationListener;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

public class DualListPane extends Region {
    /**
     * The format name includes this pane's hash code, so a drag payload is tied to one pane;
     * ReorderDropHandler is built with this same format, and the payload is a list of indices into
     * allItems.
     */
    private final DataFormat dataFormat =
            new DataFormat("application/x-java-dual-list-data-" + hashCode());

    private final ListView leftList  = new DualListView();
    private final ListView rightList = new DualListView();

    private final Label           leftTitle  = new Label();
    private final ItemSearchField leftSearch = new ItemSearchField();
    private final Label           rightTitle = new Label();

    private final boolean    showLeftSearch;
    private final boolean    showRightSearch;
    private final boolean    allowRightReorder;
    private final ShortcutButton addButton     = new ShortcutButton("", IconLoader.loadImageView("/graphics/icons/common/16x16/right.arrow.png"));
    private final ShortcutButton removeButton  = new ShortcutButton("", IconLoader.loadImageView("/graphics/icons/common/16x16/left.arrow.png"));
    private final ItemSearchField rightSearch  = new ItemSearchField();

    /**
     * allItems is the master order used when reinserting items and when decoding drag indices;
     * leftItems and rightItems are its two parts.
     */
    private final List allItems   = new ArrayList<>();
    private final ObservableList leftItems  = FXCollections.observableArrayList();
    private final ObservableList rightItems = FXCollections.observableArrayList();

    /**
     * The wrapped factory in the constructor reads this field each time it makes a cell, so
     * setCellFactory affects only cells created after the call.
     */
    private Callback cellFactory = (Callback) view -> new DualListCell();

    /**
     * Set while items are being moved, so that changes to the right list do not
     * rebuild the left list from the full item list.
     */
    private boolean updatingSelection = false;

    /**
     * setItems runs last so that the fill of the lists passes through the change listener and sets
     * the button and placeholder state.
     */
    public DualListPane(Collection items, String leftTitle, String rightTitle, boolean enableLeftSearch, boolean enableRightSearch, boolean allowRightReorder) {
        Preconditions.checkNotNull(items);

        getStyleClass().add("dual-list");

        showLeftSearch    = enableLeftSearch;
        showRightSearch   = enableRightSearch;
        this.allowRightReorder = allowRightReorder;

        rightTitleProperty().set(rightTitle);
        leftTitleProperty().set(leftTitle);

        ReorderDropHandler reorderDropHandler = new ReorderDropHandler();

        // Wrapping the current factory gives every cell, including cells from a custom factory,
        // the drag-and-drop handlers.
        Callback wrappedFactory = (Callback) view -> {
            ListCell cell = (ListCell) cellFactory.call(view);
            reorderDropHandler.installHandlers(cell);
            return cell;
        };

        leftList.setCellFactory(wrappedFactory);
        rightList.setCellFactory(wrappedFactory);

        // Keeps a list from selecting a row just because it gains focus, which would otherwise
        // clear the other list's selection through selectionClearer.
        leftList.getProperties().put("selectOnFocusGain", Boolean.FALSE);
        rightList.getProperties().put("selectOnFocusGain", Boolean.FALSE);

        leftList.getSelectionModel().selectionModeProperty().set(SelectionMode.MULTIPLE);
        rightList.getSelectionModel().selectionModeProperty().set(SelectionMode.MULTIPLE);

        // Ensure that selections from one list are cleared if a selection occurs in
        // the other.  (Multi-list selections are not permitted.)
        InvalidationListener selectionClearer = observable -> {
            ObservableList leftSelected = leftList.getSelectionModel().getSelectedIndices();
            ObservableList rightSelected = rightList.getSelectionModel().getSelectedIndices();

            // The identity check tells which list fired; clearing the other list fires this
            // listener again, but with an empty selection, so nothing more happens.
            if (observable == leftSelected && ! leftSelected.isEmpty()) {
                rightList.getSelectionModel().clearSelection();
            } else if (observable == rightSelected && ! rightSelected.isEmpty()) {
                leftList.getSelectionModel().clearSelection();
            }
        };

        leftList.getSelectionModel().getSelectedIndices().addListener(selectionClearer);
        rightList.getSelectionModel().getSelectedIndices().addListener(selectionClearer);

        ListChangeListener leftListener = new SelectionWatcher(leftList);
        ListChangeListener rightListener = new SelectionWatcher(rightList);

        leftList.getSelectionModel().getSelectedIndices().addListener(leftListener);
        rightList.getSelectionModel().getSelectedIndices().addListener(rightListener);

        // The selection is copied because moveItems changes the lists the selection model reads;
        // the target is the end of the destination, which only matters when the right list is
        // reorderable.
        addButton.setOnAction(event -> {
            moveItems(false, new ArrayList(leftList.getSelectionModel().getSelectedItems()), rightItems.size());
        });

        removeButton.setOnAction(event -> {
            moveItems(true, new ArrayList(rightList.getSelectionModel().getSelectedItems()), leftItems.size());
        });

        // The filters only hide rows from view; leftItems and rightItems keep every item whatever
        // the search text.
        FilteredList leftFiltered = new FilteredList(leftItems);
        FilteredList rightFiltered = new FilteredList(rightItems);

        leftList.setItems(leftFiltered);
        rightList.setItems(rightFiltered);

        // A null filter shows every item, and the "quick-filtered" pseudo-class marks the list for
        // CSS while a filter is active.
        leftSearch.addRefilterListener((QuickFilterListener) () -> {
            QuickFilter f = leftSearch.getQuickFilter();
            leftFiltered.setPredicate(item ->
                    f == null || f.matchesText(((Describable) item).getDescription()));
            leftList.pseudoClassStateChanged(
                    PseudoClass.getPseudoClass("quick-filtered"),
                    f != null);
        });

        rightSearch.addRefilterListener((QuickFilterListener) () -> {
            QuickFilter f = rightSearch.getQuickFilter();
            rightFiltered.setPredicate(item ->
                    f == null || f.matchesText(((Describable) item).getDescription()));
            rightList.pseudoClassStateChanged(
                    PseudoClass.getPseudoClass("quick-filtered"),
                    f != null);
        });

        // Shown instead of a list that has nothing to display.
        ObservableList placeholder = FXCollections.observableArrayList();
        // The single null element gives the list one row to render; DualListCell draws a null item
        // as empty, and handleDrop treats a list containing null as having size zero.
        placeholder.add(null);

        // Listens on both parts and both filtered views; for example, when a search hides every
        // left item, the left list is switched to the placeholder even though leftItems is not
        // empty.
        ListChangeListener changeListener = (ListChangeListener.Change change) -> {
            removeButton.setDisable(rightItems.isEmpty());
            addButton.setDisable(leftItems.isEmpty());

            rightList.setItems(rightItems.isEmpty() || rightFiltered.isEmpty() ? placeholder : rightFiltered);
            leftList.setItems(leftItems.isEmpty() || leftFiltered.isEmpty() ? placeholder : leftFiltered);

            // A change to rightItems from outside moveItems, such as through getRightItems(),
            // rebuilds the left part as allItems minus the right items in allItems order: all
            // [A,B,C] with right set to [B] gives left [A,C].
            if (! updatingSelection && change.getList() == rightItems) {
                List<Describable> fullLeftList = new ArrayList<>(allItems);
                fullLeftList.removeAll(rightItems);

                leftItems.setAll(fullLeftList);
            }
        };

        leftFiltered.addListener(changeListener);
        rightFiltered.addListener(changeListener);
        leftItems.addListener(changeListener);
        rightItems.addListener(changeListener);

        if (allowRightReorder) {
            rightList.setTooltip(new ActionIcon(CommonMessages.dualListIncludeListReorderTooltip$));
        }

        // One menu serves both lists; prepareFor records which list opened it before any action
        // runs.
        DualListMenu contextMenu = new DualListMenu();

        leftList.setContextMenu(contextMenu);
        rightList.setContextMenu(contextMenu);

        buildLayout();
        setItems(items);
    }

    /**
     * Any difference from the current set resets the pane, putting every item on the left and
     * clearing the right; ArrayList.equals is false for a collection that is not a List, so such a
     * collection always resets.
     */
    public final void setItems(Collection newItems) {
        Preconditions.checkNotNull(newItems);

        if (!allItems.equals(newItems)) {
            allItems.clear();
            leftItems.clear();

            allItems.addAll(newItems);
            leftItems.addAll(newItems);

            // Clearing the right part last fires the change listener, which rebuilds leftItems as
            // allItems minus an empty right part.
            rightItems.clear();
        }
    }

    /**
     * The live list is returned, so a caller's edits to it are picked up by the change listener,
     * which then rebuilds the left part.
     */
    public final ObservableList getRightItems() {
        return rightItems;
    }

    public final StringProperty rightTitleProperty() {
        return rightTitle.textProperty();
    }

    public final StringProperty leftTitleProperty() {
        return leftTitle.textProperty();
    }

    public final void setCellFactory(Callback newCellFactory) {
        Preconditions.checkNotNull(newCellFactory);

        cellFactory = newCellFactory;
    }

    @Override
    protected void layoutChildren() {
        // The only managed child is the HBox from buildLayout; it fills the area inside the
        // insets, and the baseline offset has no effect because the vertical position is CENTER
        // rather than BASELINE.
        List<Node> managed = getManagedChildren();

        double width = getWidth();
        double height = getHeight();
        double top = getInsets().getTop();
        double right = getInsets().getRight();
        double left = getInsets().getLeft();
        double bottom = getInsets().getBottom();

        int nodeCount = managed.size();
        for (int i = 0; i < nodeCount; ++i) {
            layoutInArea(
                    managed.get(i), left, top, width - left - right, height - top - bottom,
                    height / 2.0, HPos.CENTER, VPos.CENTER);
        }
    }

    /**
     * Each side stacks a title, its list and an optional search field; both sides grow
     * horizontally while the button column keeps its preferred width.
     */
    private void buildLayout() {
        VBox.setVgrow(leftList, Priority.ALWAYS);
        VBox      leftPanel = new VBox(UiScale.scale(0.25), leftTitle, leftList);

        if (showLeftSearch) {
            leftPanel.getChildren().add(leftSearch);
        }

        leftList.setPrefHeight(UiScale.scale(20));
        leftList.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

        VBox.setVgrow(rightList, Priority.ALWAYS);
        VBox      rightPanel = new VBox(UiScale.scale(0.25), rightTitle, rightList);

        if (showRightSearch) {
            rightPanel.getChildren().add(rightSearch);
        }

        rightList.setPrefHeight(UiScale.scale(20));
        rightList.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

        addButton.setMinWidth(Region.USE_PREF_SIZE);
        removeButton.setMinWidth(Region.USE_PREF_SIZE);

        VBox buttonPanel = new VBox(UiScale.scale(1), addButton, removeButton);
        buttonPanel.setAlignment(Pos.CENTER);

        HBox.setHgrow(leftPanel, Priority.ALWAYS);
        HBox.setHgrow(rightPanel, Priority.ALWAYS);

        HBox     mainPanel = new HBox(UiScale.scale(1), leftPanel, buttonPanel, rightPanel);

        getChildren().add(mainPanel);
    }

    /**
     * The first item resets the selection, is selected by object, scrolled to and focused; later
     * items are added by their index in the list's current, possibly filtered, items.
     */
    private void selectItems(ListView list, List items) {
        for (int i = 0; i < items.size(); ++i) {
            if (i == 0) {
                list.getSelectionModel().clearSelection();
                list.getSelectionModel().select((Describable) items.get(i));
                list.scrollTo(list.getSelectionModel().getSelectedIndex());
                list.requestFocus();
            } else {
                int index = list.getItems().indexOf(items.get(i));
                list.getSelectionModel().select(index);
            }
        }
    }

    /**
     * fromIncludeToExclude true moves right to left; dropIndex is a position in the destination
     * part and is only honoured on the reorderable right branch.
     */
    private void moveItems(boolean fromIncludeToExclude,
                           List movingItems,
                           int dropIndex) {
        List destList = fromIncludeToExclude ? leftItems : rightItems;

        if (fromIncludeToExclude) {
            leftSearch.applyState(true, false);
        } else {
            rightSearch.applyState(true, false);
        }

        // Without this flag every add or remove on rightItems would rebuild leftItems from
        // allItems while items are only partly moved.
        updatingSelection = true;

        for (Describable item : (List<Describable>) movingItems) {
            // Removing an item already in the destination lets a reorder within the right list
            // reinsert it; removals above the drop point shift it: right [A,B,C,D], moving B to 3
            // removes B at 1, so dropIndex becomes 2 and the result is [A,C,B,D].
            int index = destList.indexOf(item);

            if (index >= 0) {
                destList.remove(index);

                if (index < dropIndex) {
                    dropIndex--;
                }
            }

            // Remove from the other list as well.
            if (fromIncludeToExclude) {
                rightItems.remove(item);
            } else {
                leftItems.remove(item);
            }
        }

        // Insert the items back into the destination while maintaining relative
        // order with items that are currently present in the list.
        if (fromIncludeToExclude || ! allowRightReorder) {
            int insertIndex = 0;
            for (Describable item : (List<Describable>) allItems) {
                if (destList.contains(item)) {
                    insertIndex++;

                    continue;
                }

                Describable moved = null;
                for (Describable m : (List<Describable>) movingItems) {
                    if (m == item) {
                        moved = m;
                        break;
                    }
                }
                if (moved != null) {
                    destList.add(insertIndex, moved);
                    insertIndex++;
                }
            }
        } else {
            // On the reorderable right list, the moved items go in as one block at dropIndex, in
            // the order they were given.
            for (int i = 0; i < movingItems.size(); ++i) {
                rightItems.add(i + dropIndex, (Describable) movingItems.get(i));
            }
        }

        updatingSelection = false;
    }

    public class DualListCell extends Describable.ListItemCell {
        public DualListCell() {
            // The payload is the indices in allItems of the selected items; null placeholder rows
            // are skipped, so no drag starts from an empty list, and the event is only consumed
            // when a drag starts.
            setOnDragDetected((DialogEventFilter) event -> {
                List selectedItems = getListView().getSelectionModel().getSelectedItems();

                // Record each selected item's index in the full item list.
                List selectedIndices = new ArrayList();
                for (Describable selectedItem : (List<Describable>) selectedItems) {
                    if (selectedItem == null) {
                        continue;
                    }
                    int originalIndex = allItems.indexOf(selectedItem);
                    assert originalIndex >= 0;

                    selectedIndices.add(originalIndex);
                }

                if (! selectedIndices.isEmpty()) {
                    Dragboard dBoard = getListView().startDragAndDrop(TransferMode.MOVE);

                    ClipboardContent content = new ClipboardContent();
                    content.put(dataFormat, selectedIndices);

                    dBoard.setContent(content);

                    event.consume();
                }
            });

            // A double-click on a real item moves it to the end of the other list; any list other
            // than the left one counts as the right.
            setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && ! isEmpty() && getItem() != null) {
                    boolean fromRight = getListView() != leftList;
                    int dropIndex = fromRight ? leftItems.size() : rightItems.size();

                    List items = new ArrayList();
                    items.add((Describable) getItem());

                    moveItems(fromRight, items, dropIndex);
                }
            });
        }

        @Override
        protected void updateDescribable(Describable item, boolean empty) {
            // A null item is drawn as an empty cell, which is how the placeholder row appears
            // blank.
            super.updateDescribable(item, empty || item == null);
        }

        @Override
        protected void updateItem(Object item, boolean empty) {
            updateDescribable((Describable) item, empty);
        }
    }

    private class ItemSearchField extends QuickFilterField {
        private ItemSearchField() {
            // The stored value is one factory with an empty keyword, whose terms are null for
            // empty text, so an empty search yields no active term and a null QuickFilter.
            setPromptText(CommonMessages.dualListSearchWatermarkText$);
        }

        @Override
        protected List getStoredValue() {
            return Lists.newArrayList(ImmutableList.of(
                    new FilterFactory() {
                        @Override
                        public String getKeyword() {
                            return "";
                        }

                        @Override
                        public FilterTerm createTerm(QuickFilterField searchField, String text) {
                            return StringUtils2.isEmpty(text) ? null : new QuickFilter(text);
                        }
                    }));
        }

        public QuickFilter getQuickFilter() {
            return (QuickFilter) super.getActiveTerm();
        }

        /**
         * Returning the QuickFilter view keeps callers of getActiveTerm and getQuickFilter on the
         * same term.
         */
        @Override
        public FilterTerm getActiveTerm() {
            return getQuickFilter();
        }
    }

    private class DualListMenu extends ContextMenuBase {
        private final ActionItem  moveItem = new ActionItem();
        private final ActionItem  upItem = new ActionItem(CommonMessages.singular(CommonMessages.dualListContextMenuUpDownText$));
        private final ActionItem  downItem = new ActionItem(CommonMessages.plural(CommonMessages.dualListContextMenuUpDownText$));

        private final ImageView rightIcon = IconLoader.loadImageView("/graphics/icons/common/16x16/right.arrow.png");
        private final ImageView leftIcon = IconLoader.loadImageView("/graphics/icons/common/16x16/left.arrow.png");

        /**
         * Set by prepareFor each time the menu is prepared; the actions below read it to know
         * which list they act on.
         */
        private ListView activeList = null;

        private DualListMenu() {
            getItems().addAll(moveItem, upItem, downItem);
            upItem.setGraphic(IconLoader.loadImageView("/graphics/icons/common/16x16/up.arrow.png"));
            downItem.setGraphic(IconLoader.loadImageView("/graphics/icons/common/16x16/down.arrow.png"));

            // Selecting in the right list moves to the left, and otherwise to the right, always
            // appending at the end.
            moveItem.setOnAction(event -> {
                boolean isExclude = activeList == rightList;
                List items = new ArrayList(activeList.getSelectionModel().getSelectedItems());

                if (! items.isEmpty()) {
                    int index = isExclude ? leftItems.size() : rightItems.size();
                    moveItems(isExclude, items, index);
                }
            });

            // Up and down share this handler and are told apart by the event source; both call
            // moveItems toward the right list, which is the reorderable branch, and then reselect
            // the moved items.
            ActionHandler handler = (ActionEvent event) -> {
                List<Integer> selectedIndices;

                boolean moveUp = event.getSource() == upItem;
                selectedIndices = activeList.getSelectionModel().getSelectedIndices();

                List items = new ArrayList(activeList.getSelectionModel().getSelectedItems());

                int dropIndex;

                if (moveUp) {
                    // Up drops one row above the first selected index, clamped at 0: right
                    // [A,B,C,D] with C,D selected gives dropIndex 1 and the result [A,C,D,B].
                    dropIndex = Math.max(selectedIndices.get(0) - 1, 0);
                } else {
                    // Down drops after the highest gap inside the selection's span, or for a
                    // contiguous span after the row following it: [A,B,C,D] with B,C selected
                    // gives range(1,2) with no gap, 3 + 1 = 4, and moveItems makes [A,D,B,C].
                    dropIndex = IntStream.range(selectedIndices.get(0), selectedIndices.get(selectedIndices.size() - 1))
                            .filter(s -> ! selectedIndices.contains(s))
                            .max()
                            .orElse(selectedIndices.get(selectedIndices.size() - 1) + 1) + 1;
                }

                moveItems(false, items, dropIndex);
                selectItems(activeList, items);
            };

            upItem.setOnAction(handler);
            downItem.setOnAction(handler);
        }

        @Override
        protected boolean prepareFor(Node source) {
            // This local boolean shadows the field, so the list itself is reached through
            // DualListPane.this.
            boolean leftList = source == DualListPane.this.leftList;

            activeList = leftList ? DualListPane.this.leftList : rightList;

            List items = activeList.getSelectionModel().getSelectedItems();
            boolean sortable = activeList == rightList && allowRightReorder;
            boolean upRestriction = ! items.isEmpty() && activeList.getItems().indexOf(items.get(0)) == 0;
            boolean downRestriction = ! items.isEmpty() && activeList.getItems().indexOf(items.get(items.size() - 1)) == activeList.getItems().size() - 1;
            // The reduction passes an index on only while each next index is adjacent, and yields
            // null otherwise, which stays null and ends as an empty Optional: [1,2,3] is present
            // and [1,3] is empty, as is an empty selection.
            Optional<Integer> contiguous = ((List<Integer>) activeList.getSelectionModel().getSelectedIndices()).stream().collect(Collectors.reducing((p, n) -> {
                if (p != null && Math.abs(p - n) == 1) {
                    return n;
                } else {
                    return null;
                }
            }));

            // A contiguous block already at the top cannot go up, but a split selection touching
            // the top can still be drawn together, so Up stays enabled for it; Down works the same
            // at the bottom.
            upItem.setDisable(items.isEmpty() || (upRestriction && contiguous.isPresent()));
            downItem.setDisable(items.isEmpty() || (downRestriction && contiguous.isPresent()));
            upItem.setVisible(sortable);
            downItem.setVisible(sortable);
            moveItem.setText(CommonMessages.pluralize(CommonMessages.dualListContextMenuLeftRightText$, leftList));
            // On the left list the item moves right and shows the right arrow, and on the right
            // list the left arrow.
            moveItem.setGraphic(leftList ? rightIcon : leftIcon);

            return ! items.isEmpty();
        }
    }

    /**
     * matches(Object) casts its argument to String, so it only accepts text such as an item
     * description.
     */
    private static class QuickFilter extends FilterTerm {
        public QuickFilter(String pattern) {
            super(pattern);
        }

        public boolean matchesText(String itemName) {
            return StringUtils2.matchesFilter(itemName, getNormalizedText());
        }

        @Override
        public boolean matches(Object o) {
            return this.matchesText((String) o);
        }
    }

    private class ReorderDropHandler extends ListCellDropHandler {

        private ReorderDropHandler() {
            super(DualListPane.this.dataFormat);
        }

        @Override
        protected boolean isAcceptingCell(ListCell cell) {
            // Only cells of the right list, and only when reordering is on, count as accepting
            // cells.
            return allowRightReorder && cell.getListView() == rightList;
        }

        @Override
        protected boolean acceptsDrag(ListCell cell, DragEvent event) {
            // Gesture sources are list views because drags start on getListView(); the left list
            // takes drops only from the right, and the right takes drops from the left or, when
            // reorderable, from itself too.
            boolean dropsOnLeft = cell.getListView() == leftList;

            return ((dropsOnLeft && event.getGestureSource() == rightList) ||
                    (!dropsOnLeft && (allowRightReorder || event.getGestureSource() == leftList))) &&
                    super.acceptsDrag(cell, event);
        }

        @Override
        protected void handleDrop(ListCell destinationCell, DragEvent event) {
            // The indices are turned back into items through allItems, which only holds when
            // allItems has not been replaced since the drag began.
            List indices = (List) event.getDragboard().getContent(dataFormat);

            List items = new ArrayList();
            for (Integer originalIndex : (List<Integer>) indices) {
                Describable item = (Describable) allItems.get(originalIndex);

                assert item != null;

                items.add(item);
            }

            // A drop on the left list is a right-to-left move.
            boolean dropLeft = destinationCell.getListView() == leftList;

            // A drop on the upper half of a row inserts before it and on the lower half after it:
            // the lower half of row 2 gives 3.
            int dropIndex = isDropInUpperHalf(destinationCell, event) ?
                    destinationCell.getIndex() : destinationCell.getIndex() + 1;

            // Clamp the drop index to the list size; a list that only shows the
            // placeholder counts as empty.
            List destinationItems = destinationCell.getListView().getItems();

            // Empty rows past the end have indices beyond the list size: with 3 items, a drop on
            // empty row 7 gives min(3, 8) = 3, and a placeholder list gives 0.
            dropIndex = Math.min(destinationItems.contains(null) ? 0 : destinationItems.size(), dropIndex);

            moveItems(dropLeft, items, dropIndex);
            // Select the dropped items.
            selectItems(destinationCell.getListView(), items);
            for (int i = 0; i < items.size(); ++i) {
                if (i == 0) {
                    destinationCell.getListView().getSelectionModel().clearSelection();
                    destinationCell.getListView().getSelectionModel().select((Describable) items.get(i));
                    destinationCell.getListView().scrollTo(destinationCell.getListView().getSelectionModel().getSelectedIndex());
                    destinationCell.getListView().requestFocus();
                } else {
                    int index = destinationCell.getListView().getItems().indexOf(items.get(i));
                    destinationCell.getListView().getSelectionModel().select(index);
                }
            }
        }
    }

    /**
     * Walks every change to one list's selected indices, skipping permutations and updates.
     */
    private static class SelectionWatcher implements ListChangeListener {
        private final ListView list;

        private SelectionWatcher(ListView list) {
            this.list = list;
        }

        @Override
        public void onChanged(Change change) {
            while (change.next()) {
                if (! change.wasPermutated() && ! change.wasUpdated()) {
                    if (list.getSelectionModel().getSelectedIndices().size() == 1) {
                        list.getSelectionModel().getSelectedIndices().toString();
                    }
                }
            }
        }
    }
}
