/*
 * Builds the graph window's zoom, region, unit, Y-scale, gridline, overview, export and copy menu
 * actions and keeps their enabled state in step with the view. Each action, when fired, wraps the
 * view, its canvas or its graph state in a new command and runs it through graphView.execute.
 * install hooks listeners onto the canvas's zoom controller, three graph-state properties and the
 * canvas size, then queues an updateActions on the JavaFX thread; uninstall removes those same
 * listener instances. updateActions derives every flag from whether the model is active, the zoom
 * is idle, a spectrum is loaded, the canvas has area, and the zoom history.
 */
package bratenia.ccma.graph.view;

import bratenia.ccma.files.pane.NextPrevFileActions;

import bratenia.ccma.a.c.c.chart.AxisRefreshTask;
import bratenia.ccma.a.c.c.chart.MarkerUpdateTask;
import bratenia.ccma.a.c.c.exportgraphwiz.CopyGraphAction;
import bratenia.ccma.a.c.c.exportgraphwiz.GraphExporter;
import bratenia.ccma.a.c.c.regionselect.ClearRegionCommand;
import bratenia.ccma.a.c.c.regionselect.SelectRegionCommand;
import bratenia.ccma.a.c.c.regionselect.ZoomToRegionCommand;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.action.MenuAction;
import bratenia.ccma.action.MenuActionBuilder;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.graph.control.ChangeSource;
import bratenia.ccma.graph.control.ToggleAction;
import bratenia.ccma.graph.overview.GraphOverviewAction;
import bratenia.ccma.graph.view.grid.ToggleGridlinesAction;
import bratenia.ccma.graph.view.zoom.action.AutoZoomAction;
import bratenia.ccma.graph.view.zoom.action.ComputeZoomAction;
import bratenia.ccma.graph.view.zoom.action.RedoZoomAction;
import bratenia.ccma.graph.view.zoom.action.UndoZoomAction;
import bratenia.ccma.graph.view.zoom.action.ZoomOutFullAction;
import bratenia.ccma.graph.view.zoom.action.ZoomPresetAction;
import bratenia.ccma.graph.view.zoom.action.ZoomToClusterAction;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.core.units.YScale;
import bratenia.ccma.zoom.ZoomController;

import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCombination;

public class ZoomActions extends NextPrevFileActions {
    /**
     * Null until the constructor body runs; the action lambdas below read this field only when an
     * action fires, so they see the assigned view even though they are built first.
     */
    private GraphView graphView = null;

    /**
     * Each handler creates a fresh command per firing and hands it to graphView.execute; enabled
     * state is set only in updateActions.
     */
    public final MenuAction undoZoomAction = MenuActionBuilder.create()
            .text(CommonMessages.undoZoomActionName$)
            .icon("/graphics/icons/common/graph/24x24/undo.zoom.png").hotKey(CommonMessages.undoZoomActionHotKey$)
            .onAction(event -> graphView.execute(new UndoZoomAction(graphView.getSpectrumView())))
            .build();

    public final MenuAction redoZoomAction = MenuActionBuilder.create()
             .text(CommonMessages.redoZoomActionName$)
             .icon("/graphics/icons/common/graph/24x24/redo.zoom.png").hotKey(CommonMessages.redoZoomActionHotKey$)
             .onAction(event -> graphView.execute(new RedoZoomAction(graphView.getSpectrumView())))
             .build();

    public final MenuAction zoomOutFullyAction = MenuActionBuilder.create()
             .text(CommonMessages.zoomOutFullyActionName$)
             .icon("/graphics/icons/common/graph/24x24/zoom.out.png").hotKey(CommonMessages.zoomOutFullyActionHotKey$)
             .onAction(event -> graphView.execute(new ZoomOutFullAction(graphView.getSpectrumView())))
             .build();

    /**
     * ZoomPresetAction takes the canvas and two flags: true, true here for a vertical increase,
     * and the next three actions cover the other three combinations.
     */
    public final MenuAction verticalZoomIncreaseAction = MenuActionBuilder.create()
             .text(CommonMessages.verticalZoomIncreaseActionName$)
             .icon("/graphics/icons/common/graph/24x24/increase.vertical.zoom.png").hotKey(CommonMessages.verticalZoomIncreaseActionHotKey$)
             .onAction(event -> graphView.execute(new ZoomPresetAction(graphView.getSpectrumView(), true, true)))
             .build();

    public final MenuAction verticalZoomDecreaseAction = MenuActionBuilder.create()
             .text(CommonMessages.verticalZoomDecreaseActionName$)
             .icon("/graphics/icons/common/graph/24x24/decrease.vertical.zoom.png").hotKey(CommonMessages.verticalZoomDecreaseActionHotKey$)
             .onAction(event -> graphView.execute(new ZoomPresetAction(graphView.getSpectrumView(), false, true)))
             .build();

    public final MenuAction horizontalZoomIncreaseAction = MenuActionBuilder.create()
           .text(CommonMessages.horizontalZoomIncreaseActionName$)
           .icon("/graphics/icons/common/graph/24x24/increase.horizontal.zoom.png").hotKey(CommonMessages.horizontalZoomIncreaseActionHotKey$)
           .onAction(event -> graphView.execute(new ZoomPresetAction(graphView.getSpectrumView(), true, false)))
           .build();

    public final MenuAction horizontalZoomDecreaseAction = MenuActionBuilder.create()
           .text(CommonMessages.horizontalZoomDecreaseActionName$)
           .icon("/graphics/icons/common/graph/24x24/decrease.horizontal.zoom.png").hotKey(CommonMessages.horizontalZoomDecreaseActionHotKey$)
           .onAction(event -> graphView.execute(new ZoomPresetAction(graphView.getSpectrumView(), false, false)))
           .build();

    public final MenuAction autoVerticalZoomAction = MenuActionBuilder.create()
           .text(CommonMessages.autoVerticalZoomActionName$)
           .icon("/graphics/icons/common/graph/24x24/auto.vertical.zoom.png").hotKey(CommonMessages.autoVerticalZoomActionHotKey$)
           .onAction(event -> graphView.execute(new AutoZoomAction(graphView, null)))
           .build();

    public final MenuAction setZoomAction = MenuActionBuilder.create()
           .text(CommonMessages.setZoomActionName$)
           .icon("/graphics/icons/common/graph/24x24/set.zoom.png")
           .onAction(event -> graphView.execute(new ComputeZoomAction(graphView)))
           .build();

    public final MenuAction expandSelectedRegionAction = MenuActionBuilder.create()
           .text(CommonMessages.expandSelectedRegionActionName$)
           .icon("/graphics/icons/common/graph/24x24/expand.selected.region.png")
           .onAction(event -> graphView.execute(new SelectRegionCommand(graphView, true)))
           .build();

    public final MenuAction autoZoomSelectedRegionAction  = MenuActionBuilder.create()
           .text(CommonMessages.autoZoomSelectedRegionName$)
           .icon("/graphics/icons/common/graph/24x24/autozoom.selected.region.png")
           .onAction(event -> graphView.execute(new ZoomToRegionCommand(graphView)))
           .build();

    public final MenuAction zoomToClusterNextAction = MenuActionBuilder.create()
        .text(CommonMessages.zoomToClusterNextName$)
        .icon("/graphics/icons/common/24x24/next.png").hotKey(CommonMessages.zoomToClusterNextHotKey$)
        .onAction(event -> graphView.execute(new ZoomToClusterAction(graphView, true)))
        .build();

    public final MenuAction zoomToClusterPrevAction = MenuActionBuilder.create()
        .text(CommonMessages.zoomToClusterPrevName$)
        .icon("/graphics/icons/common/24x24/previous.png").hotKey(CommonMessages.zoomToClusterPrevHotKey$)
        .onAction(event -> graphView.execute(new ZoomToClusterAction(graphView, false)))
        .build();

    public final MenuAction toggleGridlinesAction = MenuActionBuilder.create()
        .text(CommonMessages.toggleGridlinesActionName$)
        .hotKey(CommonMessages.toggleGridlinesHotkey$)
        .onAction(event -> graphView.execute(new ToggleGridlinesAction(graphView)))
        .build();

    /**
     * Assigned in the constructor rather than here because SelectRegionModeAction needs the view
     * passed to the constructor.
     */
    public final MenuAction selectRegionAction;

    public final MenuAction graphOverviewAction = MenuActionBuilder
                .create()
                .text(CommonMessages.graphOverviewActionName$)
                .onAction(event -> graphView.execute(new GraphOverviewAction(graphView)))
                .build();

    /**
     * The three unit presets and three Y-scale actions run a task on the graph state rather than
     * on the canvas, and updateActions enables them whenever the view is active and idle, even
     * with no spectrum loaded.
     */
    public final MenuAction ppmPresetAction =  MenuActionBuilder.create()
        .text(Unit.PPM.getLabel())
        .onAction(event -> graphView.execute(new MarkerUpdateTask(graphView.getGraphModelProvider(), Unit.PPM)))
        .build();

    public final MenuAction hzPresetAction =  MenuActionBuilder.create()
        .text(Unit.HZ.getLabel())
        .onAction(event -> graphView.execute(new MarkerUpdateTask(graphView.getGraphModelProvider(), Unit.HZ)))
        .build();

    public final MenuAction ptsPresetAction = MenuActionBuilder.create()
        .text(Unit.PTS.getLabel())
        .onAction(event -> graphView.execute(new MarkerUpdateTask(graphView.getGraphModelProvider(), Unit.PTS)))
        .build();

    public final MenuAction siTypeAction =   MenuActionBuilder.create()
        .text(YScale.SI.getLabel())
        .onAction(event -> graphView.execute(new AxisRefreshTask(graphView.getGraphModelProvider(), YScale.SI)))
        .build();

    public final MenuAction niTypeAction = MenuActionBuilder.create()
        .text(YScale.NI.getLabel())
        .onAction(event -> graphView.execute(new AxisRefreshTask(graphView.getGraphModelProvider(), YScale.NI)))
        .build();

    public final MenuAction ptsTypeAction =  MenuActionBuilder.create()
        .text(YScale.PTS.getLabel())
        .onAction(event -> graphView.execute(new AxisRefreshTask(graphView.getGraphModelProvider(), YScale.PTS)))
        .build();

    public final MenuAction exportGraphAction =  MenuActionBuilder.create()
         .text(CommonMessages.exportGraphActionName$)
         .icon("/graphics/icons/common/24x24/export.graph.png")
         .onAction(event -> graphView.execute(new GraphExporter(graphView)))
         .build();

    public final MenuAction copyGraphAction = MenuActionBuilder
        .create()
        .text(CommonMessages.copyGraphToClipboardActionName$)
        .icon("/graphics/icons/common/24x24/copy.graph.png")
        .onAction(event -> graphView.execute(new CopyGraphAction(graphView)))
        .build();

    /**
     * Kept in fields so uninstall can remove the exact instances that install added; they stay
     * null until install runs.
     */
    private InvalidationListener selectionListener = null;
    private StateListener selectionModeListener = null;
    private ChangeListener sizeListener = null;

    public ZoomActions(GraphView graphView) {
        super(graphView);
        this.graphView = graphView;
        this.selectRegionAction = new SelectRegionModeAction(graphView);
    }

    @Override
    public void install() {
        // Listeners are added after the superclass install, and the first refresh is queued on the
        // JavaFX thread instead of running inside this call.
        super.install();
        addListeners();
        graphView.invokeLater(() -> updateActions());
    }

    @Override
    public void uninstall() {
        // Listeners go before the superclass uninstall, the reverse of install.
        removeListeners();
        super.uninstall();
    }

    private void addListeners() {
        // removeListeners looks the canvas up again, so getSpectrumView must return the same
        // canvas at uninstall as here or these listeners stay attached.
        SpectrumPlotCanvas canvas = graphView.getSpectrumView();
        // One invalidation listener serves both zoom properties: any change in animation or zoom
        // state recomputes every action's enabled state.
        selectionListener = observable -> updateActions();
        ZoomController zoom = canvas.getZoomController();
        zoom.animatingProperty().addListener(selectionListener);
        zoom.zoomStateProperty().addListener(selectionListener);

        selectionModeListener = value -> updateActions();
        // SELECT_REGION_MODE drives the toggle, SELECT_REGION_MODE_ENABLED gates it, and SPECTRUM
        // feeds the spectrum check, so a change in any of the three re-runs updateActions.
        graphView.getGraphModelProvider()
                .addListener(selectionModeListener, GraphState.GraphProperty.SELECT_REGION_MODE,
                        GraphState.GraphProperty.SELECT_REGION_MODE_ENABLED, GraphState.GraphProperty.SPECTRUM);

        // refresh only when the canvas switches between an empty and a non-empty size
        sizeListener = new ChangeListener<Number>()
        {
            // Starts false, so the first size change that leaves the canvas with zero width or
            // height triggers a refresh; changes that keep it empty, or keep it non-empty, do not.
            private boolean lastEmpty = false;

            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
            {
                // Reads both sizes from the canvas instead of the event values because the same
                // listener sits on width and height. Example: width going 0 to 300 with height 200
                // gives empty false; if lastEmpty was true, actions refresh and lastEmpty becomes
                // false.
                boolean empty = canvas.getWidth() <= 0.0 || canvas.getHeight() <= 0.0;
                if (empty != lastEmpty) {
                    updateActions();
                    lastEmpty = empty;
                }
            }
        };

        canvas.widthProperty().addListener(sizeListener);
        canvas.heightProperty().addListener(sizeListener);
    }

    private void removeListeners() {
        SpectrumPlotCanvas canvas = graphView.getSpectrumView();

        ZoomController zoom = canvas.getZoomController();
        zoom.animatingProperty().removeListener(selectionListener);
        zoom.zoomStateProperty().removeListener(selectionListener);

        graphView.getGraphModelProvider().removeListener(selectionModeListener);
        canvas.widthProperty().removeListener(sizeListener);
        canvas.heightProperty().removeListener(sizeListener);
    }

    @Override
    protected void updateActions() {
        // The superclass refreshes its own actions first, then the zoom-specific ones below.
        super.updateActions();

        SpectrumPlotCanvas canvas = graphView.getSpectrumView();
        GraphState model = graphView.getGraphModelProvider();
        ZoomController zoom = canvas.getZoomController();

        // enabled needs an active model and a zoom that is not animating; enabledWithChartControl
        // also needs a spectrum. Example: active, idle, no spectrum gives true and false, so only
        // the overview and the six unit and scale actions stay on.
        boolean enabled = model.isActive() && !zoom.isAnimating();
        boolean enabledWithChartControl = enabled && (model.getSpectrum() != null);
        // Only copy and export test this, so they turn off while the canvas has zero width or
        // height even when everything else is on.
        boolean disableForZeroSize = canvas.getWidth() <= 0.0 || canvas.getHeight() <= 0.0;

        // Region selection mode is offered only when the model also allows it.
        selectRegionAction.setEnabled(enabledWithChartControl && model.isSelectRegionModeEnabled());
        graphOverviewAction.setEnabled(enabled);
        toggleGridlinesAction.setEnabled(enabledWithChartControl);
        copyGraphAction.setEnabled(!disableForZeroSize && enabledWithChartControl);
        exportGraphAction.setEnabled(!disableForZeroSize && enabledWithChartControl);

        // Undo and redo follow the zoom controller's history; zoom out fully and auto vertical
        // zoom are off whenever the view is already at full view.
        undoZoomAction.setEnabled(enabledWithChartControl && zoom.canUndo());
        redoZoomAction.setEnabled(enabledWithChartControl && zoom.canRedo());
        zoomOutFullyAction.setEnabled(enabledWithChartControl && !zoom.isFullView());

        // zoomPreset is called with the same flags as the matching action, and its boolean result
        // decides whether that action is enabled.
        verticalZoomIncreaseAction.setEnabled(enabledWithChartControl && ZoomPresetAction.zoomPreset(canvas, true, true));
        verticalZoomDecreaseAction.setEnabled(enabledWithChartControl && ZoomPresetAction.zoomPreset(canvas, false, true));
        horizontalZoomIncreaseAction.setEnabled(enabledWithChartControl && ZoomPresetAction.zoomPreset(canvas, true, false));
        horizontalZoomDecreaseAction.setEnabled(enabledWithChartControl && ZoomPresetAction.zoomPreset(canvas, false, false));

        autoVerticalZoomAction.setEnabled(enabledWithChartControl && !zoom.isFullView());
        setZoomAction.setEnabled(enabledWithChartControl);

        ppmPresetAction.setEnabled(enabled);
        hzPresetAction.setEnabled(enabled);
        ptsPresetAction.setEnabled(enabled);
        siTypeAction.setEnabled(enabled);
        niTypeAction.setEnabled(enabled);
        ptsTypeAction.setEnabled(enabled);

        // Both region commands need a selected region; the region is requested in points and only
        // tested against null.
        expandSelectedRegionAction.setEnabled(enabledWithChartControl && model.getRegionInUnits(Unit.PTS) != null);
        autoZoomSelectedRegionAction.setEnabled(enabledWithChartControl && model.getRegionInUnits(Unit.PTS) != null);
    }

    /**
     * Toggle bound to the SELECT_REGION_MODE property: its text and icon switch between enable and
     * disable forms, and choosing it runs ClearRegionCommand.
     */
    public static class SelectRegionModeAction extends ToggleAction {
        /**
         * Loaded once per class and shared by every instance.
         */
        private static final Image startIcon = IconLoader
                .load("/graphics/icons/common/graph/24x24/start.select.region.mode.png");
        private static final Image stopIcon = IconLoader
                .load("/graphics/icons/common/graph/24x24/stop.select.region.mode.png");

        public SelectRegionModeAction(GraphView graphView) {
            super(graphView, GraphState.GraphProperty.SELECT_REGION_MODE);
            setAccelerator(KeyCombination.valueOf(CommonMessages.selectRegionActionHotKey$));
            // Called once directly so the text and icon match the current mode before any property
            // change arrives.
            propertyChanged(graphView.getGraphModelProvider(), GraphState.GraphProperty.SELECT_REGION_MODE);
            setOnAction(event -> graphView.execute(new ClearRegionCommand(graphView)));
        }

        @Override
        protected void propertyChanged(ChangeSource source, Object propertyKey) {
            // The source is cast to GraphState, so this action expects a GraphState as its change
            // source.
            if (((GraphState)source).isSelectRegionMode()) {
                setText(CommonMessages.selectRegionDisableActionName$);
                setIcon(stopIcon);
            }
            else {
                setText(CommonMessages.selectRegionEnableActionName$);
                setIcon(startIcon);
            }
        }
    }
}
