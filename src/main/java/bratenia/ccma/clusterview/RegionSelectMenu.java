/*
 * Extends the region selection context menu with an item that executes a SelectRegionCommand
 * through the command manager and an item for the region menu action, and enables the select item
 * only when editing is on for a compound that has clusters.
 */
package bratenia.ccma.clusterview;

import bratenia.ccma.a.c.c.regionselect.RegionSelectionRects.RegionContextMenu;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.ui.menu.ActionItem;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.customizer.commands.graph.region.SelectRegionCommand;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;

import com.google.common.base.Preconditions;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.ImageView;

/**
 * The context menu for when a mouse is right-clicked on the graph
 * while in region selection mode.
 */
final class RegionSelectMenu extends RegionContextMenu {

    private final MainWindow graph;

    private final ActionItem regionMenuItem;

    private final ActionItem selectRegionItem;

    RegionSelectMenu(final MainWindow graph) {
        super(graph);
        Preconditions.checkNotNull(graph);
        this.graph = graph;

        regionMenuItem = new ActionItem(this.graph.getActions().regionMenuAction);

        // Set up the select region item.
        selectRegionItem = new ActionItem(Messages.selectRegionSelectActionName$);
        selectRegionItem.setGraphic(new ImageView(this.graph.getActions().selectRegionAction.getIcon()));
        selectRegionItem.setOnAction(event -> {
            graph.getCommandManager().execute(new SelectRegionCommand(graph));
        });
    }

    @Override
    protected boolean canShow(final Node node) {
        boolean result = super.canShow(node);
        List<MenuItem> items = getItems();
        // Appended after the base class has filled the items, in the order separator, select
        // region, separator, region menu.
        items.add(new SeparatorMenuItem());
        items.add(selectRegionItem);
        items.add(new SeparatorMenuItem());
        items.add(regionMenuItem);

        // Enable the item if there is a compound with clusters and editing is enabled.
        OverlayLinesCustomizer customizer = graph.getCustomizer();
        Compound comp = customizer.getCompound();
        boolean enabled =
            comp != null &&
            customizer.isEditingEnabled();
        // A loaded compound with zero clusters forces the item off even with editing enabled:
        // editing on with 2 clusters enables it, with 0 it stays disabled.
        enabled = comp != null && comp.getClusterCount() == 0 ? false : enabled;
        selectRegionItem.setDisable(!enabled);
        // Whether the menu shows is decided by the base class alone; the added items do not change
        // it.
        return result;
    }
}
