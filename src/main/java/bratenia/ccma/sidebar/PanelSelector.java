/*
 * Shows one of several registered panels under a combo box that picks which one is visible.
 * Subclasses register item-to-node pairs through addPanel, and the chooser's items are rebuilt
 * from the sorted map on each add. The chooser value is bound both ways to selectedPanel, and each
 * change to it puts the matching node in the centre of the border pane. restoreSelection picks the
 * first selection from a stored preference and remembers the key, so refresh can write the current
 * choice back before it removes every panel and unbinds the chooser.
 */
package bratenia.ccma.sidebar;

import bratenia.ccma.markup.UiScale;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.ui.scene.BusyPane;
import bratenia.ccma.ui.scene.ModifierTrackingScene;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Skin;
import javafx.scene.control.SkinBase;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

public final class PanelSelector extends Region {

    private static final double minWidth  = UiScale.scale(16.666);
    private static final double prefWidth = UiScale.scale(20.417);

    private final BorderPane borderPane = new BorderPane();

    /**
     * Kept sorted by SidebarItem.compareTo (order, then title, then key), which fixes the order of
     * the chooser's entries; lookups also go through compareTo, not equals.
     */
    private final SortedMap<SidebarItem,Node> panels = Maps.newTreeMap();
    private ObjectProperty<SidebarItem> selectedPanel = new SimpleObjectProperty<SidebarItem>() {
        @Override
        protected void invalidated() {
            // An item missing from the map yields null, so selecting null or an unregistered item
            // leaves the centre empty.
            final Node panel = get() != null ? panels.get(get()) : null;
            borderPane.setCenter(panel);
        }
    };

    // Selector
    private final ComboBox panelChooser = new ComboBox() {
        // Keep the skin's children out of focus traversal
        @Override
        protected Skin<?> createDefaultSkin() {
            Skin<?> skin = super.createDefaultSkin();
            // Only the children present when the skin is created are changed; the loop runs once,
            // at skin creation.
            Iterator<Node> it = ((SkinBase<?>)skin).getChildren().iterator();
            while (it.hasNext()) {
                Node node = it.next();
                node.setFocusTraversable(false);
            }
            return skin;
        }
    };
    private String selectedKey = null;

    // Constructor
    public PanelSelector() {
        buildLayout();
        // Bound after buildLayout; from here on a pick in the chooser and a set on selectedPanel
        // move together, and either one triggers the centre update in invalidated.
        selectedPanel.bindBidirectional(panelChooser.valueProperty());
    }

    // Stores the selection and releases all registered panels
    public void refresh() {

        // Enforce persistence
        if (selectedKey != null && selectedPanel.get() != null) {
            // Written only once restoreSelection has supplied a key and a panel is selected;
            // otherwise the stored preference stays as it was.
            Preferences.put(selectedKey, selectedPanel.get().getKey());
        }

        // Remove all nodes and panels
        this.getChildren().clear();
        // getPanels returns an array copy, so removePanel can shrink the map during this loop
        // without disturbing the iteration; removing the selected item also clears the selection.
        for (final SidebarItem panel : getPanels()) {
            removePanel(panel);
        }

        // Detach from the chooser
        selectedPanel.unbindBidirectional(panelChooser.valueProperty());
    }

    // Configuration
    private void buildLayout() {
        setMinWidth(minWidth);
        setPrefWidth(prefWidth);
        setMaxWidth(Double.MAX_VALUE);

        // Cell
        panelChooser.setCellFactory(new Callback<ListView<SidebarItem>,ListCell<SidebarItem>>() {
            @Override
            public ListCell<SidebarItem> call(final ListView<SidebarItem> view) {
                return new PanelCell();
            }
        });
        panelChooser.setButtonCell(new PanelCell());
        panelChooser.setMaxWidth(prefWidth * 1.3);
        panelChooser.setFocusTraversable(true);

        // ComboBox
        final VBox box = new VBox(panelChooser);
        box.setStyle("-fx-background-color: derive(-fx-color, -8%);"+
                     "-fx-border-width: 0 0 1 0;"+
                     "-fx-border-color: -fx-box-border;");
        box.setAlignment(Pos.CENTER);

        borderPane.setTop(new VBox(box));

        // Display
        getChildren().add(borderPane);
    }

    @Override
    protected void layoutChildren() {
        // Every managed child gets the whole area inside the insets, centred both ways, with half
        // the full height as its baseline offset. Example: a 200×400 region with 5px insets gives
        // each child a 190×390 area at (5, 5) and a baseline offset of 200.
        final List<Node> managed = getManagedChildren();
        final double availWidth  = getWidth();
        final double availHeight = getHeight();
        final double top         = getInsets().getTop();
        final double right       = getInsets().getRight();
        final double left        = getInsets().getLeft();
        final double bottom      = getInsets().getBottom();
        final double areaWidth   = availWidth - left - right;
        final double areaHeight  = availHeight - top - bottom;
        final int size           = managed.size();

        for (int i = 0; i < size; i++) {
            layoutInArea(managed.get(i), left, top, areaWidth, areaHeight, availHeight / 2.0, HPos.CENTER, VPos.CENTER);
        }
    }

    /* Property access */
    protected final ObjectProperty<SidebarItem> selectedPanelProperty() {
        return selectedPanel;
    }

    /* Panel management */

    protected final void addPanel(final SidebarItem item, final Node node) {
        Preconditions.checkNotNull(item);
        Preconditions.checkNotNull(node);
        // An item that compares equal to a registered one replaces its node. The chooser list is
        // then rebuilt from scratch, so it follows map order rather than insertion order.
        panels.put(item, node);
        panelChooser.getItems().clear();
        panelChooser.getItems().addAll(panels.keySet());
    }

    protected final void removePanel(final SidebarItem item) {
        Preconditions.checkNotNull(item,
            "received null panel!");
        // Unknown items are ignored. The selection is compared by identity, so it is cleared only
        // when the selected instance itself is removed; clearing it empties the centre through
        // invalidated.
        if (panels.containsKey(item)) {
            panels.remove(item);
            panelChooser.getItems().remove(item);

            // Remove panel from display
            if (selectedPanel.get() == item) {
                selectedPanelProperty().set(null);
            }
        }
    }

    protected final SidebarItem[] getPanels() {
        // Returns a snapshot array, so callers may add or remove panels while walking it.
        final SidebarItem[] panelArray = new SidebarItem[panels.size()];
        return panels.keySet().toArray(panelArray);
    }

    /* Operations */
    final void restoreSelection(final String key, final SidebarItem def) {
        Preconditions.checkNotNull(key);
        Preconditions.checkNotNull(def);
        selectedKey = key;
        SidebarItem selected = null;

        // Reset panel
        final Set<SidebarItem> panelKeys = this.panels.keySet();
        // Each item's key is compared with the stored value; a missing preference matches nothing
        // because String.equals(null) is false. If nothing matches, the default is used only when
        // it is registered; otherwise the selection becomes null. Example: stored "b" with items
        // keyed "a" and "b" selects the "b" item, and stored "z" falls back to def.
        for (final SidebarItem item : panelKeys) {
            if (item.getKey().equals(Preferences.get(key))) {
                selected = item;
                break;
            }
        }

        // Not found, try default
        if (selected == null && this.panels.containsKey(def)) {
            selected = def;
        }

        this.selectedPanel.set(selected);
    }

    // Cell definition
    private class PanelCell extends ListCell {

        /**
         * One ImageView per cell, reused as the graphic for every item the cell shows.
         */
        private ImageView icon = new ImageView();

        private PanelCell() {
            this.setGraphicTextGap(UiScale.scale(0.6));
            setStyle("-fx-font-size: 1.1em;");
            icon.setFocusTraversable(false);
            setFocusTraversable(false);

            setMinHeight(Double.NEGATIVE_INFINITY);
            icon.setImage(new WritableImage((int) (24.0 * UiScale.factor),
                                            (int) (24.0 * UiScale.factor)));
            Label lbl = new Label("test", icon);
            lbl.getStyleClass().add("list-cell"); // borrow the list cell styling

            // Lay out a sample label in a temporary scene to measure the cell height
            final BusyPane pane = new BusyPane(lbl);
            // The cell height is measured by laying out a sample label, holding the icon at its
            // scaled 24-pixel size, inside a throwaway scene; applyCss needs the scene to resolve
            // the borrowed list-cell styles.
            final ModifierTrackingScene scene = new ModifierTrackingScene(pane);
            pane.applyCss();
            pane.layout();
            this.setPrefHeight(lbl.getHeight());
            // A node can have only one parent, so the label leaves the pane and the icon leaves
            // the label before updateDisplay sets the icon as the cell's own graphic.
            pane.setContent(null);
            lbl.setGraphic(null);
        }

        @SuppressWarnings("unused")
        protected void updateDisplay(final SidebarItem panel, final boolean empty) {
            super.updateItem(panel, empty);
            // Empty cells keep the icon node as graphic with its image cleared, so a reused cell
            // drops the previous item's picture and text.
            if (panel != null && !empty) {
                icon.setImage(panel.getIcon());
                setGraphic(icon);
                setText(panel.getDisplayName());
            }
            else {

                // Restore empty state of control
                icon.setImage(null);
                setGraphic(icon);
                setText("");
            }
        }

        @Override
        protected void updateItem(final Object panel, final boolean empty) {
            // The chooser is filled only from the panel map's keys, so every value reaching this
            // raw ListCell is a SidebarItem.
            updateDisplay((SidebarItem)panel, empty);
        }
    }
}
