/*
 * Ties a files-pane controller to one chart context that a subclass supplies, and answers the
 * document state, sidebar state and change source requests with that same object. The listener
 * methods only route: document and change listeners go to the inherited addListener and
 * unsubscribe, and project listeners go through the document-listener pair.
 */
package bratenia.ccma.legend;

import bratenia.ccma.core.document.state.ProjectListener;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.graph.control.ChangeSource;
import bratenia.ccma.document.state.ChangeEvent;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.files.pane.FilesPaneController;
import bratenia.ccma.sidebar.SidebarState;

public abstract class ChartLegendHost extends FilesPaneController
{
    public ChartLegendHost(final ModuleId moduleId)
    {
        super(moduleId);
    }

    /**
     * Called afresh by each of the three state getters below, so all three report whatever object
     * this returns at the moment of the call.
     */
    public abstract BaseGraphModel getChartContext();

    /** Adds a listener of the document's changes (file selected, loaded, saved). */
    public void addDocumentListener(final ChangeEvent listener)
    {
        addListener(listener);
    }

    public void removeDocumentListener(final ChangeEvent listener)
    {
        unsubscribe(listener);
    }

    /** Adds a listener of the module's project: told when the document file changes. */
    public void addProjectListener(final ProjectListener listener)
    {
        addDocumentListener(listener);
    }

    public void removeProjectListener(final ProjectListener listener)
    {
        removeDocumentListener(listener);
    }

    public void addChangeListener(final ChangeEvent listener)
    {
        addListener(listener);
    }

    public void removeChangeListener(final ChangeEvent listener)
    {
        unsubscribe(listener);
    }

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
