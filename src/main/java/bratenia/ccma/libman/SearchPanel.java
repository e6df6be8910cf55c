package bratenia.ccma.libman;

import bratenia.ccma.a.b.compoundset.CompoundSetList;
import bratenia.ccma.cluster.CompoundRefPane;
import bratenia.ccma.sidebar.SideBarSplitContainer;
import bratenia.ccma.sidebar.SidebarItem;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * The side bars of the Library Manager window: the compound sets on the left and the compound
 * reference on the right, with the compound table between them.
 */
public final class SearchPanel extends SideBarSplitContainer {
    public SearchPanel(final LibmanTool tool) {
        super(tool, "libman.sidebar.splitpane.loc.left", "libman.sidebar.splitpane.loc.right");
        Preconditions.checkNotNull(tool.getCompoundSetPanel());
        final Map<SidebarItem, Object> panels = Maps.newLinkedHashMap();
        panels.put(CompoundSetList.LIST_SIDEBAR, tool.getCompoundSetPanel().getWrapper());
        panels.put(CompoundRefPane.SIDEBAR_ENTRY, new CompoundRefPane());
        initialize(panels, "libman.sidebar.panel.left", CompoundSetList.LIST_SIDEBAR, "libman.sidebar.panel.right",
            CompoundRefPane.SIDEBAR_ENTRY);
    }

    /** Shows the side bar item, in the side bar that has it selected or else the left one. */
    public void select(final SidebarItem item) {
        selectSideBarItem(item);
    }
}
