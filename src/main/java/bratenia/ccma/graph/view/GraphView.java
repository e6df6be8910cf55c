package bratenia.ccma.graph.view;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.document.state.ChangeEvent;
import bratenia.ccma.document.state.ChangeListener2;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.diagnostics.ViewRenderer;
import bratenia.ccma.files.pane.NextPrevFileActions;
import bratenia.ccma.graph.control.ChangeSource;
import bratenia.ccma.graph.overview.GraphOverview;
import bratenia.ccma.legend.BaseGraphModel;
import bratenia.ccma.legend.ChartLegendHost;
import bratenia.ccma.sidebar.SidebarActions;
import bratenia.ccma.sidebar.SidebarState;
import bratenia.ccma.ui.interactor.settings.ViewSettings;
import bratenia.ccma.ui.interactor.tracking.ViewTracker;
import bratenia.ccma.ui.scene.BusyPane;
import bratenia.utils.events.FxThreads;

import javafx.scene.Node;
import javafx.scene.Scene;

/**
 * Base view for graphs. Most of the host's service lookups are answered by the view's ZoomActions
 * or by its GraphState.
 */
public abstract class GraphView extends ChartLegendHost {

    private ChangeEvent listener = new ChangeListener2() {
        @Override
        public void documentChanged(DocumentState.DocumentFile document) {
            // while this view is focused, hand the focus on to the spectrum view
            FxThreads.runLater(() -> {
                if (getContentNode().isFocused()) {
                    ((BusyPane)getModuleScene().getRoot()).deferFocus(getSpectrumView());
                }
            });
        }
    };

    protected GraphView(ModuleId module) {
        super(module);
        addDocumentListener(listener);
    }

    @Override
    public void dispose() {
        removeDocumentListener(listener);
        // Set to null after removal so that dispose does not keep the listener alive.
        listener = null;
        super.dispose();
    }

    /**
     * Subclasses must return the same ZoomActions every time, because several getters below hand
     * it out as different roles.
     */
    public abstract ZoomActions getZoomActions();
    public SpectrumPlotCanvas getSpectrumView() { return getSpectrumPlotCanvas(); }
    /** The same as {@link #getSpectrumView}; a module overrides one of the two. */
    public SpectrumPlotCanvas getSpectrumPlotCanvas() { return getSpectrumView(); }
    public GraphOverview getGraphModel() { return getGraphOverview(); }
    /** The same as {@link #getGraphModel}; a module overrides one of the two. */
    public GraphOverview getGraphOverview() { return getGraphModel(); }
    public abstract GraphState getGraphModelProvider();

    public GraphState getGraphState() {
        return getGraphModelProvider();
    }

    /** The same as {@link #getSpectrumView}. */
    public SpectrumPlotCanvas getPlotCanvas() {
        return getSpectrumView();
    }

    /** The spectrum shown in the graph, or null. */
    public bratenia.ccma.convert.SpectralAxis getSpectrum() {
        return getGraphModelProvider().getSpectrum();
    }

    /** The module's window, owner of its dialogs. */
    public javafx.stage.Window getOwnerWindow() {
        return getWindow();
    }

    /** The scene of the module's window. */
    public Scene getModuleScene() {
        return getModuleStage().getSceneHolder();
    }

    /** The window's scene, which tracks the modifier keys held. */
    public bratenia.ccma.ui.scene.ModifierTrackingScene getModifierTracker() {
        return (bratenia.ccma.ui.scene.ModifierTrackingScene) getModuleScene();
    }

    /** The node that holds the window's content. */
    public Node getContentNode() {
        return getModuleStage().getContentHolder();
    }

    /** Runs the task now. */
    public void performAction(final Runnable task) {
        execute(task);
    }

    /** Runs the code later on the JavaFX thread. */
    public void invokeLater(final Runnable code) {
        FxThreads.runLater(code);
    }

    public void runLater(final Runnable code) {
        FxThreads.runLater(code);
    }

    public BaseGraphModel getBaseGraphModel() {
        return getChartContext();
    }

    public NextPrevFileActions getFileActions() {
        return getNextPrevFileActions();
    }

    public ViewRenderer getRenderer() {
        return getViewRenderer();
    }

    public GraphState getLineModel() {
        return getGraphModelProvider();
    }

    public SpectrumPlotCanvas getCacheState() {
        return getSpectrumView();
    }

    @Override public BaseGraphModel getChartContext() {
        return getGraphModelProvider();
    }

    @Override
    public NextPrevFileActions getNextPrevFileActions() {
        return getZoomActions();
    }

    @Override
    public DocumentState getDocumentState() {
        return getGraphModelProvider();
    }

    @Override
    public SidebarActions getSidebarActions() {
        return getZoomActions();
    }

    @Override
    public SidebarState getSidebarState() {
        return getGraphModelProvider();
    }

    @Override
    public ViewSettings getViewSettings() {
        return getZoomActions();
    }

    @Override
    public ViewRenderer getViewRenderer() {
        return getZoomActions();
    }

    @Override
    public ViewTracker getViewTracker() {
        return getZoomActions();
    }

    @Override
    public ChangeSource getChangeSource() {
        return getGraphModelProvider();
    }
}
