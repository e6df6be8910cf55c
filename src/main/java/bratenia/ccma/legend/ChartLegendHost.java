package bratenia.ccma.legend;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.graph.control.ChangeSource;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.files.pane.FilesPaneController;
import bratenia.ccma.sidebar.SidebarState;

/**
 * Document, sidebar and change-source state all come from the one chart context supplied by the
 * subclass.
 */
public abstract class ChartLegendHost extends FilesPaneController
{
    public ChartLegendHost(final ModuleId moduleId)
    {
        super(moduleId);
    }

    /**
     * Called on every state lookup, so it should return the current context rather than build a
     * new one.
     */
    public abstract BaseGraphModel getChartContext();

    @Override
    public DocumentState getDocumentState()
    {
        return getChartContext();
    }

    @Override
    public SidebarState getSidebarState()
    {
        return getChartContext();
    }

    @Override
    public ChangeSource getChangeSource()
    {
        return getChartContext();
    }
}
