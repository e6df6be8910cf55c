/*
 * Assembles the processor window's split sidebar by mapping each sidebar entry key to its pane
 * (history, legend, spectrum details and files). The map is then handed to the base container,
 * which opens history on the left and the legend on the right by default.
 */
package bratenia.ccma.processor;

import bratenia.ccma.legend.ui.Legend;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.spectrum.SpectrumDetailsPane;
import bratenia.ccma.files.pane.SideBarPane;
import bratenia.ccma.sidebar.SideBarSplitContainer;
import bratenia.ccma.histpane.HistoryPanel;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

/** The sidebar for the Processor window. */
public final class ProcessorSidebar extends SideBarSplitContainer {
    /** Preferred width of the left side bar. */
    private static final double SIDEBAR_WIDTH = UiScale.scale(23.0);

    /** The controller for the window and sidebar. */
    private final ProcessorController controller;

    /** Constructor. */
    ProcessorSidebar(final ProcessorController context, final HistoryPanel historyPane,
                     final SpectrumDetailsPane spectrumDetails) {
        super(context, "processor.sidebar.splitpane.loc.left", "processor.sidebar.splitpane.loc.right");
        Preconditions.checkNotNull(historyPane);
        // Assigned before the map is filled, because the legend entry below is read through this
        // field rather than the parameter.
        this.controller = context;

        final Map childMap = Maps.newHashMap();
        childMap.put(HistoryPanel.SIDEBAR_ENTRY, historyPane);
        childMap.put(Legend.SIDE_BAR, controller.getLegendFactory());
        childMap.put(SpectrumDetailsPane.SIDEBAR_ENTRY, spectrumDetails);
        childMap.put(SideBarPane.filesSideBarItem, context.getSideBarPane());
        // The string arguments are the base container's keys for the left and right panels.
        initialize(childMap, "processor.sidebar.panel.left", HistoryPanel.SIDEBAR_ENTRY, "processor.sidebar.panel.right", Legend.SIDE_BAR);
        getLeftSideBar().setPrefWidth(SIDEBAR_WIDTH);
    }
}
