package bratenia.ccma.simulator;

import bratenia.ccma.files.pane.SideBarPane;
import bratenia.ccma.j.spinui.SpinDefPane2;
import bratenia.ccma.legend.ui.Legend;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.sidebar.SideBarSplitContainer;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * The side bars of the Simulator window: the files, the spin definitions and the legend; the graph
 * sits between them.
 */
final class LineShape extends SideBarSplitContainer {
    /** Preferred width of the left side bar. */
    private static final double SIDEBAR_WIDTH = UiScale.scale(23.0);

    LineShape(final SimulatorTool context) {
        super(context, "simulator.sidebar.splitpane.loc.left", "simulator.sidebar.splitpane.loc.right");
        final Map childMap = Maps.newHashMap();
        childMap.put(SideBarPane.filesSideBarItem, context.getSideBarPane());
        childMap.put(SpinDefPane2.PANE_ITEM, new SpinDefPane2(context));
        childMap.put(Legend.SIDE_BAR, context.getLegendFactory());
        initialize(childMap, "simulator.sidebar.panel.left", SpinDefPane2.PANE_ITEM, "simulator.sidebar.panel.right",
                Legend.SIDE_BAR);
        getLeftSideBar().setPrefWidth(SIDEBAR_WIDTH);
    }
}
