package bratenia.ccma.profiler;

import bratenia.ccma.a.b.compoundset.CompoundSetList;
import bratenia.ccma.cluster.CompoundRefPane;
import bratenia.ccma.files.pane.SideBarPane;
import bratenia.ccma.legend.ui.Legend;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.sidebar.SideBarSplitContainer;
import bratenia.ccma.ui.spectrum.SpectrumDetailsPane;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * The side bars of the Profiler window: the files, the compound sets, the legend, the spectrum
 * details and the compound reference; the graph and the compound table sit between them.
 */
public final class ProfilerSplitContainer extends SideBarSplitContainer {
    /** Preferred width of the left side bar. */
    private static final double SIDEBAR_WIDTH = UiScale.scale(23.0);

    ProfilerSplitContainer(final ProfilerApplication context, final SpectrumDetailsPane spectrumDetails) {
        super(context, "profiler.sidebar.splitpane.loc.left", "profiler.sidebar.splitpane.loc.right");
        Preconditions.checkNotNull(spectrumDetails);

        final Map childMap = Maps.newHashMap();
        childMap.put(SideBarPane.filesSideBarItem, context.getFilesPanePreferences());
        childMap.put(CompoundSetList.LIST_SIDEBAR, context.getCompoundsSelector());
        childMap.put(Legend.SIDE_BAR, context.getLegendFactory());
        childMap.put(SpectrumDetailsPane.SIDEBAR_ENTRY, spectrumDetails);
        childMap.put(CompoundRefPane.SIDEBAR_ENTRY, context.getSelectionBinder().getView());
        initialize(childMap, "profiler.sidebar.panel.left", CompoundSetList.LIST_SIDEBAR, "profiler.sidebar.panel.right",
                Legend.SIDE_BAR);
        getLeftSideBar().setPrefWidth(SIDEBAR_WIDTH);
    }
}
