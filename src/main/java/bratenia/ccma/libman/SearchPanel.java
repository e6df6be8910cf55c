package bratenia.ccma.libman;

import bratenia.ccma.a.b.compoundset.CompoundSetList;
import bratenia.ccma.cluster.CompoundRefPane;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.legacyuuid.BaseCompound;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.libman.compound.CompoundSelection;
import bratenia.ccma.metacompound.MetaCompoundRegistry;
import bratenia.ccma.sidebar.SideBarSplitContainer;
import bratenia.ccma.sidebar.SidebarItem;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

/**
 * The side bars of the Library Manager window: the compound sets on the left and the compound
 * reference on the right, with the compound table between them.
 */
public final class SearchPanel extends SideBarSplitContainer {
    private final LibmanTool tool;
    private final CompoundRefPane refPane = new CompoundRefPane();
    private final StateListener selectionListener = state -> showReference();

    public SearchPanel(final LibmanTool tool) {
        super(tool, "libman.sidebar.splitpane.loc.left", "libman.sidebar.splitpane.loc.right");
        this.tool = tool;
        Preconditions.checkNotNull(tool.getCompoundSetPanel());
        final Map<SidebarItem, Object> panels = Maps.newLinkedHashMap();
        panels.put(CompoundSetList.LIST_SIDEBAR, tool.getCompoundSetPanel().getWrapper());
        panels.put(CompoundRefPane.SIDEBAR_ENTRY, refPane);
        initialize(panels, "libman.sidebar.panel.left", CompoundSetList.LIST_SIDEBAR, "libman.sidebar.panel.right",
            CompoundRefPane.SIDEBAR_ENTRY);
        tool.getSelection().notifyStateChanged(selectionListener, CompoundSelection.Change.SELECTED_COMPOUNDS_LM);
    }

    /** The reference side bar shows the reference card of the one selected compound, else none. */
    private void showReference() {
        final Set<bratenia.ccma.app.data.compound.model.Compound> selected = tool.getSelection().getSelectedCompounds();
        final BaseCompound compound = selected.size() == 1
            ? LibraryDatabase.getCompoundLibrary().getCompound(selected.iterator().next()) : null;
        refPane.setCompound(compound == null ? null : MetaCompoundRegistry.getById(compound.getMetaCompoundId()));
    }

    @Override
    public void dispose() {
        tool.getSelection().removeStateListener(selectionListener);
        refPane.unload();
        super.dispose();
    }

    /** Shows the side bar item, in the side bar that has it selected or else the left one. */
    public void select(final SidebarItem item) {
        selectSideBarItem(item);
    }
}
