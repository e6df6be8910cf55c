/*
 * Context menu for a selected graph region that puts a location-filter item above the items
 * supplied by RegionSelectionRects.RegionContextMenu. Activating the item executes a
 * SelectionAction for the overlay's selected range in ppm through the action manager. The item is
 * disabled whenever the overlay has no channel map.
 */
package bratenia.ccma.h.selection;

import bratenia.ccma.a.c.c.regionselect.RegionSelectionRects;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.ui.menu.ActionItem;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.profiler.controller.action.SelectionAction;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.ImageView;

final class SelectedRegionMenu extends RegionSelectionRects.RegionContextMenu {
    private final ProfilerApplication owner;
    private final ActionItem filterItem = new ActionItem();
    
    public SelectedRegionMenu(ProfilerApplication owner) {
        super(owner);
        this.owner = owner;
        
        this.filterItem.setGraphic(new ImageView(LocationFilterMenu.FILTER_ICON));
        // The range is read when the item is activated, not when the menu is built, so it reflects
        // the selection at that moment.
        this.filterItem.setOnAction(event -> {
            owner.getActionManager().execute(new SelectionAction(owner, owner.getOverlayLines().getSelectedRange(Unit.PPM), true));
        });
        this.filterItem.setText(Messages.selectedRegionPopupMenuLocFilterText$);
    }
    
    @Override
    protected boolean prepareItems(Node owner) {
        boolean visible = super.prepareItems(owner);
        List<MenuItem> items = this.getItems();
        // Both inserts go to index 0, so the final order is the filter item, the separator, and
        // then the parent's items.
        items.add(0, new SeparatorMenuItem());
        items.add(0, this.filterItem);
        
        ChannelMap channels = this.owner.getOverlayLines().getChannels();
        assert(this.owner.getOverlayLines().getSpectralAxis() != null);
        filterItem.setDisable(  channels == null);
        
        return visible;
    }
}
