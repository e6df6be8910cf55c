package bratenia.ccma.spectrum.cluster;

import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.chart.overlaybase.LayoutRefreshingNode;
import bratenia.ccma.zoom.ZoomController;
import bratenia.ccma.graph.view.zoom.action.AutoZoomAction;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.app.ui.fx.event.DialogEventFilter;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.core.units.Unit;
import bratenia.utils.ObjectUtils;
import bratenia.utils.events.FxThreads;
import bratenia.utils.log.Log;
import bratenia.utils.range.Range;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.lang.ref.WeakReference;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.When;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.Cursor;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.shape.Polygon;

/**
 * Pane placed over a spectrum plot canvas that shows a row of cluster items and lets the user
 * select them and zoom to them.
 */
public abstract class ClusterSelectionPane extends LayoutRefreshingNode
{
    /**
     * Fill color for a selected cluster item.
     */
    public static final Color SELECTED_COLOR = Color.rgb(51, 153, 51);

    /** Cursor over the clickable cells and arrows. */
    private static final Cursor CURSOR = Cursor.HAND;

    /** Color of the cell labels that have no highlight color. */
    private final ObjectProperty<Color> textColor = new SimpleObjectProperty<>(Color.BLACK);

    /**
     * Offset to apply to the label pane relative to the plot area.
     */
    private static final Point2D CELL_OFFSET = new Point2D(UiScale.scale(1.0), UiScale.scale(1.0));
    private static final int POLYGON_WIDTH = UiScale.scaleInt(0.8333333333333334);
    private static final int ARROW_INSET = UiScale.scaleInt(0.6666666666666666);

    /**
     * Maps each plot canvas to its pane so the static helpers can reach it; weak keys let a canvas
     * be collected without an explicit dispose. The constructor asserts one pane per canvas.
     */
    private static final WeakHashMap PANES_BY_CACHE = new WeakHashMap();

    private static ClusterSelectionPane paneFor(SpectrumPlotCanvas plotCanvas)
    {
        WeakReference ref = (WeakReference) PANES_BY_CACHE.get(plotCanvas);
        return ref == null ? null : (ClusterSelectionPane) ref.get();
    }

    /**
     * Always sorted, since updateItems sorts before setAll; cell indexes and the prev/next search
     * rely on that order.
     */
    private final ObservableList items = FXCollections.observableArrayList();
    /**
     * Read-only view handed to the cells, which bind to it by index.
     */
    private final ObservableList itemsView = FXCollections.unmodifiableObservableList(items);

    private final TilePane cellPane = new TilePane();
    private int cellCount = 0;

    /**
     * Kept sorted so first() and last() give the selection bounds for range selection and adjacent
     * navigation.
     */
    private final SortedSet selectedItems = Sets.newTreeSet();
    /**
     * Items showing less than 20% of their range inside the viewport; rebuilt on every refresh,
     * and never selectable.
     */
    private final Set dimmedItems = Sets.newTreeSet();

    private ClusterItemCell hoveredCell = null;

    private StringProperty statusText = new SimpleStringProperty();
    /**
     * False when there are no items or every item is dimmed; disables the arrow panes and fades
     * them.
     */
    private BooleanProperty anyVisible = new SimpleBooleanProperty(true);

    private DialogEventFilter mouseHandler;

    public ClusterSelectionPane(GraphView graphView)
    {
        super(graphView, false);

        setMouseTransparent(false);

        SpectrumPlotCanvas canvas = graphView.getSpectrumView();
        // Registering a second pane for the same canvas would silently replace the first in the
        // map.
        assert !PANES_BY_CACHE.containsKey(canvas); // should be maintaining a 1:1 relationship
        PANES_BY_CACHE.put(canvas, new WeakReference(this));

        buildLayout();
        updateFromLegend();
    }

    @Override
    public void dispose()
    {
        // dispose tears down in reverse: handlers first so no event hits a half-cleared pane, then
        // the map entry, then the selection and cells.
        FxThreads.setRecording(true);
        unregisterMouseHandlers();
        PANES_BY_CACHE.remove(getChartData());
        selectedItems.clear();
        // Must follow the selection clear, so updateItems carries no old selection into the empty
        // list.
        updateItems(null);
        hoveredCell = null;
        cellPane.getChildren().clear();
        super.dispose();
    }

    private void updateFromLegend()
    {
        // One handler serves all six mouse event types. Hits are told apart by user data: an
        // Integer marks an item cell (its index), a Boolean marks an arrow pane (TRUE is back,
        // FALSE is forward).
        mouseHandler = event -> {

            MouseEvent mouseEvent = (MouseEvent) event;
            // Consumed so clicks on the strip never reach the plot beneath it.
            mouseEvent.consume();

            Node target = (Node) mouseEvent.getTarget();
            Object obj = target.getUserData();
            boolean hitLabel = obj instanceof Integer;
            boolean hitPane = obj instanceof Boolean;

            // Cells are added in index order and removed from the end, so the child position
            // equals the Integer in the user data.
            ClusterItemCell label = hitLabel ? (ClusterItemCell) cellPane.getChildren().get(
                    ((Integer)obj).intValue()) : null;

            if (mouseEvent.getEventType() == MouseEvent.MOUSE_PRESSED)
            {
                if (hitLabel)
                {
                    // select this item
                    ClusterPeak item = (ClusterPeak) items.get(label.getIndex());
                    Set newSelection = Sets.newHashSet();
                    // With shift or the shortcut key the new item extends the selection, then
                    // selectRange fills the gaps so the selection stays contiguous.
                    if (mouseEvent.isShiftDown() || mouseEvent.isShortcutDown())
                    {
                        newSelection.addAll(selectedItems);
                    }
                    newSelection.add(item);
                    // applySelection drops dimmed items, so pressing a dimmed cell clears the
                    // selection.
                    applySelection(newSelection);
                    if (mouseEvent.isShiftDown() || mouseEvent.isShortcutDown())
                    {
                        selectRange();
                    }
                }
                else if (hitPane)
                {
                    if (target.getUserData() == Boolean.TRUE)
                    {
                        // travelling backwards
                        selectAdjacent(false);
                        zoomToItems(selectedItems);
                    }
                    else if (target.getUserData() == Boolean.FALSE)
                    {
                        // travelling forwards
                        selectAdjacent(true);
                        zoomToItems(selectedItems);
                    }
                }
                else // click elsewhere - deselect all
                {
                    applySelection(null);
                }
            }

            else if (mouseEvent.getEventType() == MouseEvent.MOUSE_RELEASED)
            {
                if (hitLabel)
                {
                    // Zooming waits for release so a press followed by a drag selects a range
                    // before the single zoom.
                    if (!selectedItems.isEmpty())
                        zoomToItems(selectedItems);
                }
                else if (!hitPane)
                {
                    // deselect all items
                    applySelection(null);
                }
            }

            else if (mouseEvent.getEventType() == MouseEvent.MOUSE_DRAGGED)
            {
                // Uses the pick result, not the event target, because a drag keeps delivering
                // events to the node where the press began.
                Node node = mouseEvent.getPickResult().getIntersectedNode();
                if (node instanceof ClusterItemCell)
                {
                    ClusterItemCell cell = (ClusterItemCell) node;
                    ClusterPeak item = (ClusterPeak) items.get(cell.getIndex());
                    // select item if not previously selected
                    if (!selectedItems.contains(item))
                    {
                        Set newSelection = Sets.newHashSet();
                        newSelection.addAll(selectedItems);
                        newSelection.add(item);
                        applySelection(newSelection);
                    }
                    // Fills everything between the first and last selected item, so dragging back
                    // over a gap keeps the selection contiguous.
                    selectRange();
                }
            }

            else if (mouseEvent.getEventType() == MouseEvent.MOUSE_MOVED)
            {
                if (hitLabel)
                {
                    // Refreshes only when the hovered cell changes, avoiding a refresh on every
                    // mouse move.
                    if (!ObjectUtils.equal(label, hoveredCell))
                    {
                        hoveredCell = label;
                        refreshCells();
                    }
                }
                else
                {
                    if (hoveredCell != null)
                    {
                        hoveredCell = null;
                        refreshCells();
                    }
                }
            }

            else if (mouseEvent.getEventType() == MouseEvent.MOUSE_EXITED)
            {
                if (hoveredCell != null)
                {
                    hoveredCell = null;
                    refreshCells();
                }
            }

            else if (mouseEvent.getEventType() == MouseEvent.MOUSE_CLICKED)
            {
                // Fires only for an unmoved primary click, so the end of a drag is not taken as a
                // click on an item.
                if (hitLabel && mouseEvent.isStillSincePress()    &&
                              (mouseEvent.getButton() == MouseButton.PRIMARY))
                {
                    ClusterPeak item = (ClusterPeak) items.get(label.getIndex());
                    if (!dimmedItems.contains(item))
                    {
                        onItemClicked(item, mouseEvent);
                    }
                }
            }

        };

        addEventHandler(MouseEvent.MOUSE_PRESSED,  mouseHandler);
        addEventHandler(MouseEvent.MOUSE_RELEASED, mouseHandler);
        addEventHandler(MouseEvent.MOUSE_DRAGGED,  mouseHandler);
        addEventHandler(MouseEvent.MOUSE_MOVED,    mouseHandler);
        addEventHandler(MouseEvent.MOUSE_EXITED,   mouseHandler);
        addEventHandler(MouseEvent.MOUSE_CLICKED,  mouseHandler);
    }

    /**
     * Needs the same lambda instance that was registered, so mouseHandler must not be reassigned
     * before this runs.
     */
    private void unregisterMouseHandlers()
    {
        removeEventHandler(MouseEvent.MOUSE_PRESSED,  mouseHandler);
        removeEventHandler(MouseEvent.MOUSE_RELEASED, mouseHandler);
        removeEventHandler(MouseEvent.MOUSE_DRAGGED,  mouseHandler);
        removeEventHandler(MouseEvent.MOUSE_MOVED,    mouseHandler);
        removeEventHandler(MouseEvent.MOUSE_EXITED,   mouseHandler);
        removeEventHandler(MouseEvent.MOUSE_CLICKED,  mouseHandler);
    }

    private void buildLayout()
    {
        setAutoSizeChildren(true);

        cellPane.setCursor(CURSOR);
        cellPane.setTileAlignment(Pos.CENTER);

        // The arrow triangles are squares of polygonWidth with the tip at mid-height; for example
        // a width of 10 puts the tip at y = 5.
        final double polygonWidth = POLYGON_WIDTH;
        final double arrowInset = ARROW_INSET;

        BorderPane leftArrowPane = new BorderPane();
        leftArrowPane.setUserData(Boolean.TRUE);
        leftArrowPane.mouseTransparentProperty().bind(anyVisible.not());
        leftArrowPane.setCursor(CURSOR);
        Polygon leftArrow =
                new Polygon(new double[] { 0.0, polygonWidth / 2.0,
                                                polygonWidth, 0.0,
                                                polygonWidth, polygonWidth });
        leftArrow.setMouseTransparent(true);
        leftArrow.getStyleClass().add("always-looks-enabled");
        BorderPane.setAlignment(leftArrow, Pos.CENTER);
        leftArrow.opacityProperty().bind(
                new When(leftArrowPane.hoverProperty().and(anyVisible)).then(1.0).otherwise(0.10));
        BorderPane.setMargin(leftArrow, new Insets(0.0, arrowInset, 0.0, arrowInset));
        leftArrowPane.setCenter(leftArrow);

        BorderPane rightArrowPane = new BorderPane();
        rightArrowPane.setUserData(Boolean.FALSE);
        rightArrowPane.mouseTransparentProperty().bind(anyVisible.not());
        rightArrowPane.setCursor(CURSOR);
        Polygon rightArrow =
                new Polygon(new double[] { 0.0, 0.0,
                                                polygonWidth, polygonWidth / 2.0,
                                                0.0, polygonWidth });
        rightArrow.setMouseTransparent(true);
        rightArrow.getStyleClass().add("always-looks-enabled");
        BorderPane.setAlignment(rightArrow, Pos.CENTER);
        rightArrow.opacityProperty().bind(
                new When(rightArrowPane.hoverProperty().and(anyVisible)).then(1.0).otherwise(0.10));
        BorderPane.setMargin(rightArrow, new Insets(0.0, arrowInset, 0.0, arrowInset));
        rightArrowPane.setCenter(rightArrow);

        // spacer at the end of the row that takes up the remaining width
        Pane spacer = new Pane();
        HBox.setHgrow(spacer, Priority.SOMETIMES);

        HBox labelRow = new HBox(leftArrowPane, cellPane, rightArrowPane, spacer);
        labelRow.setAlignment(Pos.CENTER);
        // The whole row, arrows included, is hidden while the list is empty.
        labelRow.visibleProperty().bind(Bindings.size(items).greaterThan(0));

        Label label = new Label();
        label.getStyleClass().add("always-looks-enabled");
        label.setStyle("-fx-font-weight: bold;");
        label.textProperty().bind(statusText);
        label.setMouseTransparent(true);
        // The left inset equals the arrow width plus both arrow margins, so the status text starts
        // above the first cell.
        label.setPadding(new Insets(0.0, 0.0, UiScale.scale(0.1), polygonWidth + arrowInset * 2.0));

        // make sure the labelRow grows to fill available space
        VBox.setVgrow(labelRow, Priority.ALWAYS);

        // place the label above the label row
        VBox labelBox = new VBox(label, labelRow);

        // position the label box at the offset position in the plot area
        ReadOnlyObjectProperty plotAreaProp = getChartData().plotAreaProperty();
        // The offsets are truncated to ints to match selectInteger, so fractional scaling gives up
        // to one pixel less.
        labelBox.layoutXProperty().bind(Bindings.selectInteger(plotAreaProp, "minX").add((int)CELL_OFFSET.getX()));
        labelBox.layoutYProperty().bind(Bindings.selectInteger(plotAreaProp, "minY").add((int)CELL_OFFSET.getY()));

        getChildren().addAll(labelBox);
    }

    /**
     * Updates the cluster peaks displayed by this pane.
     * 
     * @param newPeaks the new cluster peaks to display (if <code>null</code>, resets the pane to its
     *            blank state).
     */
    protected final void updateItems(Set newPeaks)
    {
        if (newPeaks == null)
            newPeaks = Collections.emptySet();

        // Counts alone decide whether the selection is carried over: a new list of the same size
        // is taken as the same peaks with changed data.
        boolean onlySelectionChanged = (newPeaks.size() == items.size());
        List newItems = new ArrayList(newPeaks);
        Collections.sort(newItems);

        // Content equality lets equal lists skip setAll, so cells stay bound and the hover is
        // kept.
        if (!items.equals(newItems))
        {
            // clear the record of the hovered item, since the layout has changed
            hoveredCell = null;
            items.setAll(newItems);
        }

        if (onlySelectionChanged)
        {
            // keep the same selected items, but switch to the new ones
            // (if old selection items are still in the cluster items)

            Set newSelectionItems = new TreeSet();
            for (ClusterPeak item : (SortedSet<ClusterPeak>) selectedItems)
            {
                // An item no longer present is matched to a new item with an equal key; if there
                // is none, the item is dropped from the selection.
                if (items.contains(item))
                {
                    newSelectionItems.add(item);
                }
                else
                {
                    for (ClusterPeak other : (List<ClusterPeak>) items)
                    {
                        if (other.getKey().equals(item.getKey()))
                        {
                            newSelectionItems.add(other);
                            break;
                        }
                    }
                }
            }

            selectedItems.clear();
            selectedItems.addAll(newSelectionItems);
        }

        refreshCells();
    }

    /**
     * Returns a read-only view of the cluster items displayed by this pane.
     */
    protected final ObservableList getItemsView()
    {
        return itemsView;
    }

    /**
     * Called when a {@link ClusterItemCell} in the visible cluster panel is clicked.
     * 
     * @param item         the clicked item
     * @param mouseEvent   the mouse event
     */
    protected void onItemClicked(ClusterPeak item, MouseEvent mouseEvent)
    {
        assert item != null && mouseEvent != null;
    }

    @Override
    protected void onRefresh()
    {
        super.onRefresh();

        // the minimum fraction of visibility to allow a cluster item to be highlighted
        final double minFraction = 0.2;

        // just in case the items have been recomputed and the selection is no longer valid, purge
        // any stale items from the selection
        selectedItems.retainAll(items);

        // add/remove cells to make the count match count of items
        while (cellCount < items.size())
        {
            addCell();
        }
        while (cellCount > items.size())
        {
            removeCell();
        }

        // Wraps after 8 cells; with 0 items prefColumns becomes 0, but the row is hidden then
        // anyway.
        cellPane.setPrefColumns(Math.min(cellCount, 8));

        // determine whether any items are outside the viewport
        dimmedItems.clear();

        Rectangle2D viewport = getChartData().getViewport();
        Range viewportRange = new Range(viewport.getMinX(), viewport.getMaxX());

        for (int i = 0; i < items.size(); i++)
        {
            ClusterPeak item = (ClusterPeak) items.get(i);
            Range itemRange = item.getRange();
            // Items without a usable range are never dimmed.
            if (itemRange == null || itemRange.isEmpty())
                continue;

            // compute the visible portion of the item range as a fraction of the full range
            Range visibleRange = viewportRange.intersection(itemRange);
            // For example, an item spanning 10 points with 1 inside the viewport gives 0.1, which
            // is dimmed. A zero width divides by 1 so the result cannot be NaN.
            double visFraction = (visibleRange == null ? 0.0 : visibleRange.getWidth()) /
                                 (itemRange.getWidth() <= 0.0 ? 1.0 : itemRange.getWidth());
            if (visFraction < minFraction)
            {
                dimmedItems.add(item);
            }
        }

        // if all items off screen, skip highlight arrows
        anyVisible.set(!items.isEmpty() && (dimmedItems.size() < items.size()));

        for (Iterator it = cellPane.getChildren().iterator(); it.hasNext();)
        {
            Node node = (Node) it.next();
            if (node instanceof ClusterItemCell)
            {
                ClusterItemCell label = (ClusterItemCell) node;

                ClusterPeak item = (ClusterPeak) items.get(label.getIndex());
                label.setSelected(selectedItems.contains(item));
                label.setDimmed(dimmedItems.contains(item));
                updateCell(label, (ClusterPeak) items.get(label.getIndex()));
            }
        }

        // update hover-over text based on current cursor location
        String statusTextString = (hoveredCell == null) ? "" : hoveredCell.getValueText();
        if (statusTextString == null)
            statusTextString = "";

        // MAX_VALUE stands for "no hover" and always fails the bounds check below; a stale hovered
        // index past the end of the list also gives null.
        int cellIndex = (hoveredCell == null) ? Integer.MAX_VALUE : hoveredCell.getIndex();
        ClusterPeak hoveredItem = (cellIndex < items.size()) ? (ClusterPeak) items.get(cellIndex)
                : null;
        statusText.set(getItemLabel(hoveredItem, statusTextString));

        // Applies CSS now so the new cell states take effect before the next pulse.
        cellPane.applyCss();
    }

    /** Redraws the cells' selected, dimmed and hover states. */
    private void refreshCells()
    {
        requestRefresh();
    }

    /**
     * @return the color of cell labels that have no highlight color
     */
    public ObjectProperty<Color> getTextColor()
    {
        return textColor;
    }

    /**
     * Returns the label text to display in the pane based on the current hover item and hover text.
     * 
     * @param item      the item the cursor is hovering over (<code>null</code> if cursor is not over any
     *                  item)
     * @param hoverText the text value for the item under the cursor (empty if not hovering
     *                  over an item).
     */
    protected String getItemLabel(ClusterPeak item, String hoverText)
    {
        return null;
    }

    /**
     * Updates the given item cell to display the proper state for the given cluster item.
     * 
     * @param cell  the item cell
     * @param item  the new cluster item to which to bind the cell
     */
    protected void updateCell(ClusterItemCell cell, ClusterPeak item)
    {
        assert cell != null;
        assert item != null;
    }

    private void addCell()
    {
        // Post-increment: the new cell gets the old count as its index, so indexes run 0 to count
        // - 1.
        final int index = cellCount++;
        ClusterItemCell label = new ClusterItemCell(this, index);
        label.setUserData(index);
        cellPane.getChildren().add(label);
    }

    private void removeCell()
    {
        final int index = --cellCount;
        List children = cellPane.getChildren();

        // Removes the cell whose user data equals the highest index, scanning from the end, where
        // it sits.
        for (int i = children.size() - 1; i >= 0; i--)
        {
            Object obj = ((Node) children.get(i)).getUserData();
            if (obj instanceof Integer)
            {
                if (((Integer)obj).intValue() == index)
                    children.remove(i);
            }
        }
    }

    private void selectRange()
    {
        if (!selectedItems.isEmpty())
        {
            // Includes unselected items between the bounds; applySelection then removes dimmed
            // ones, so the range may have holes.
            SortedSet range = new TreeSet(items).
                subSet((ClusterPeak)selectedItems.first(), true,
                       (ClusterPeak)selectedItems.last(), true);
            applySelection(range);
        }
    }

    private void applySelection(Set itemsToSelect)
    {
        if (itemsToSelect == null)
            itemsToSelect = Collections.emptySet();

        // use just the difference between selected and dimmed items
        itemsToSelect = Sets.difference(itemsToSelect, dimmedItems);

        if (!itemsToSelect.equals(selectedItems))
        {
            selectedItems.clear();
            selectedItems.addAll(itemsToSelect);
            refreshCells();
        }
    }

    private void selectAdjacent(boolean forward)
    {
        ClusterPeak newItem = null;
        if (forward)
            newItem = findNextItem();
        else
            newItem = findPreviousItem();

        Set selectItems = Sets.newHashSet();
        if (newItem != null)
        {
            selectItems.add(newItem);
        }
        // An empty set clears the selection when nothing can be selected.
        applySelection(selectItems);
    }

    private ClusterPeak findNextItem()
    {
        ClusterPeak newItem;

        TreeSet candidateItems = new TreeSet(items);
        candidateItems.removeAll(dimmedItems);

        if (candidateItems.size() > 0)
        {
            // validate selection is a subset of the candidates
            assert candidateItems.containsAll(selectedItems);

            // All selected, or none selected, both go back to the first candidate.
            if (selectedItems.containsAll(candidateItems))
            {
                // all selected, wrap around to first
                newItem = (ClusterPeak) candidateItems.first();
            }
            else if (selectedItems.isEmpty())
            {
                // none selected, so start over
                newItem = (ClusterPeak) candidateItems.first();
            }
            else
            {
                ClusterPeak lastSelected = (ClusterPeak) selectedItems.last();
                if (candidateItems.higher(lastSelected) == null)
                {
                    // last item selected, wrap around to first unselected item
                    candidateItems.removeAll(selectedItems);
                    newItem = (ClusterPeak) candidateItems.first();
                }
                else
                {
                    // select the first unselected item after the last selected one
                    SortedSet tailSet = candidateItems.tailSet(lastSelected);
                    tailSet.removeAll(selectedItems);
                    newItem = (ClusterPeak) tailSet.first();
                }
            }
        }
        else
        {
            newItem = null;
        }

        return newItem;
    }

    private ClusterPeak findPreviousItem()
    {
        ClusterPeak newItem;

        TreeSet candidateItems = new TreeSet(items);
        candidateItems.removeAll(dimmedItems);

        if (candidateItems.size() > 0)
        {
            // validate selection is a subset of the candidates
            assert candidateItems.containsAll(selectedItems);

            // Mirror of findNextItem: all or none selected goes to the last candidate.
            if (selectedItems.containsAll(candidateItems))
            {
                // all selected, wrap around to last
                newItem = (ClusterPeak) candidateItems.last();
            }
            else if (selectedItems.isEmpty())
            {
                // none selected, so start over
                newItem = (ClusterPeak) candidateItems.last();
            }
            else
            {
                ClusterPeak firstSelected = (ClusterPeak) selectedItems.first();
                if (candidateItems.lower(firstSelected) == null)
                {
                    // first item selected, wrap around to last unselected item
                    candidateItems.removeAll(selectedItems);
                    newItem = (ClusterPeak) candidateItems.last();
                }
                else
                {
                    // select the last unselected item before the first selected one
                    SortedSet tailSet = candidateItems.headSet(firstSelected);
                    tailSet.removeAll(selectedItems);
                    newItem = (ClusterPeak) tailSet.last();
                }
            }
        }
        else
        {
            newItem = null;
        }

        return newItem;
    }

    /**
     * Selects the cluster peak next to the current selection on the pane of the given plot canvas,
     * if there is one, and zooms to it.
     * 
     * @param forward       if <code>true</code>, select the next item; if <code>false</code>,
     *                      select the previous item
     * @param plotCanvas    the plot canvas on which to select the item
     */
    public static final void moveSelectionFor(boolean forward, SpectrumPlotCanvas plotCanvas)
    {
        // Does nothing when no pane is registered for the canvas.
        ClusterSelectionPane pane = paneFor(plotCanvas);
        if (pane != null)
        {
            pane.selectAdjacent(forward);
            pane.zoomToItems(pane.selectedItems);
        }
    }

    /**
     * Selects the given cluster peak on the pane of the given plot canvas, if there is one, and
     * zooms to it. Otherwise does nothing.
     * 
     * @param item          the item to select
     * @param plotCanvas    the plot canvas on which to select the item
     */
    public static final void selectItemFor(ClusterPeak item, SpectrumPlotCanvas plotCanvas)
    {
        ClusterSelectionPane pane = paneFor(plotCanvas);
        if (pane != null)
        {
            Set selectItems = new HashSet();
            selectItems.add(item);
            // A dimmed item is filtered out here, leaving the selection empty, so the zoom below
            // does nothing.
            pane.applySelection(selectItems);
            pane.zoomToItems(pane.selectedItems);
        }
    }

    private void zoomToItems(Set items)
    {
        // Guards the assert further down, which would otherwise see a null selectionRange.
        if (items == null || items.size() == 0)
            return;

        SpectrumPlotCanvas canvas = getChartData();
        SpectralAxis axis = getChartEvents().getAxis();
        ZoomController zoomController = canvas.getZoomController();

        if (axis == null)
        {
            Log.log("WARNING: can't zoom to a cluster with no spectrum loaded!");
            return;
        }

        // span the ranges of all items; an item without a usable range gets a small range
        // around its center
        Range selectionRange = null;
        Iterator peaks = items.iterator();

        while (peaks.hasNext())
        {
            ClusterPeak item = (ClusterPeak) peaks.next();
            // Copied so that union and expand never alter the peak's own range.
            Range itemRange = item.getRange() == null ? null : item.getRange().copy();

            if (itemRange == null || itemRange.isEmpty() || itemRange.isInvalid())
            {
                // peak is a point - make a small range around the point
                double halfWidth = axis.convertAxisDelta(Unit.PPM, Unit.PTS, 0.25);
                double center = item.getCenter();
                itemRange = new Range(center - halfWidth, center + halfWidth);
            }

            if (selectionRange == null)
                selectionRange = itemRange;
            else
                selectionRange = selectionRange.union(itemRange);
        }
        assert !selectionRange.isInvalid();

        // if more than one peak is selected, add fattening to range edges
        if (items.size() > 1)
        {
            // Adds 10% of the width on each side; for example a span of 200 to 300 becomes 190 to
            // 310.
            double fatPct = 0.10;
            double fatAmt = selectionRange.getWidth() * fatPct;
            selectionRange = selectionRange.expand(-fatAmt, fatAmt);
        }

        // clip the selection range to the current viewport
        Rectangle2D viewport = canvas.getViewport();
        Range currentRange = new Range(viewport.getMinX(), viewport.getMaxX());
        // Zooms only within the current viewport; a selection wholly outside it does not zoom.
        Range zoomRange = selectionRange.intersection(currentRange);
        if (zoomRange != null)
        {
            // convert to fractions
            double start = (zoomRange.getMin() - viewport.getMinX()) / viewport.getWidth();
            double end = (zoomRange.getMax() - viewport.getMinX()) / viewport.getWidth();
            zoomController.applyZoom(AutoZoomAction.computeZoom(getHost(), start, end),
                                     ZoomController.ZoomMode.SINGLE, true);
        }
    }
}
