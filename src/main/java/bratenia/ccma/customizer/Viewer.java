package bratenia.ccma.customizer;

import bratenia.ccma.files.pane.SideBarPane;
import bratenia.ccma.legend.ui.Legend;
import bratenia.ccma.sidebar.SideBarSplitContainer;

import java.util.HashMap;
import java.util.Map;

/**
 * The side bars of the Compound Builder window: the files of the last directory and the legend.
 */
final class Viewer extends SideBarSplitContainer
{
    Viewer(final MainWindow window)
    {
        super(window, "customizer.sidebar.splitpane.loc.left", "customizer.sidebar.splitpane.loc.right");
        final Map<Object, Object> panels = new HashMap<>();
        panels.put(SideBarPane.filesSideBarItem, window.getFilesPane());
        panels.put(Legend.SIDE_BAR, window.getLegendFactory());
        initialize(panels, "customizer.sidebar.panel.left", SideBarPane.filesSideBarItem,
            "customizer.sidebar.panel.right", Legend.SIDE_BAR);
    }
}
