package bratenia.ccma.h.selection;

import bratenia.ccma.application.preferences.PreferenceListener;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.graph.view.ZoomContextMenu;
import bratenia.ccma.core.ui.graph.labels.AxisLabelOverlay;
import bratenia.ccma.graph.view.grid.GridlinesOverlay;
import bratenia.ccma.chart.input.KeyboardNudger;
import bratenia.ccma.chart.pathoverlay.CursorSupport;
import bratenia.ccma.chart.pathoverlay.SpectrumPathRenderer;
import bratenia.ccma.a.c.c.regionselect.RegionSelectTool;
import bratenia.ccma.a.c.c.regionselect.RegionSelectionRects;
import bratenia.ccma.zoom.ZoomBox;
import bratenia.ccma.stack.overlay.StackSlider;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.profiler.model.action.key.KeyboardNudgeAction;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import javafx.scene.control.ContextMenu;

/**
 * The profiler graph with its overlays, lines, context menu and keyboard nudging.
 */
public final class ProfilerView extends ProfilerLineManager {
    private GridlinesOverlay overviewView;
    private RegionSelectionRects eventView;
    private AxisLabelOverlay memoryView;
    private SpectrumPathRenderer threadView;
    private SumLineSelector gcView;

    private PeakCompareBaseView cpuView;
    private CompoundSelectionRects heapView;
    private PeakSelectionPane classView;
    private ClusterNavigatorLine clusterNavigator;

    private CursorSupport timelineView;

    private ZoomBox samplesView;

    private PeakCompareSelectionView threadsView;

    private StackSlider rulerView;

    private ClusterAxisTriangles filterView;

    private RegionSelectTool annotationView;

    /** The application instance. */
    private final ProfilerApplication host5;

    private PreferenceListener zoomListener;


    public ProfilerView(ProfilerApplication host) {
        super(host);
        this.host5 = host;

        Preconditions.checkArgument(host5 != null);

        // Runs in the constructor so the view starts at the preferred zoom before init adds the
        // overlays.
        applyInitialZoom();

        setContextMenu(new LocationFilterMenu(host));

        // Each nudge key press becomes a KeyboardNudgeAction for that key code.
        KeyboardNudger.install(host5, this, ((view, keyCode) -> new KeyboardNudgeAction(host5, keyCode)));
    }

    @Override
    public void init() {
        super.init();

        // Registered in init; dispose removes it again.
        addZoomListener();

        // Widget indexes fix the stacking order, from gridlines at 15 to the region select tool at
        // 100; per-compound lines sit at 37.
        overviewView = new GridlinesOverlay(host5);
        WidgetPane.setWidgetIndex(overviewView, 15);
        getLines().add(overviewView);

        eventView = new RegionSelectionRects(host5);
        eventView.setContextMenu(new SelectedRegionMenu(host5));
        WidgetPane.setWidgetIndex(eventView, 20);
        getLines().add(eventView);

        memoryView = new GraphInfoLines(host5);
        WidgetPane.setWidgetIndex(memoryView, 21);
        getLines().add(memoryView);

        threadView = new ThreadTrackView(host5);
        WidgetPane.setWidgetIndex(threadView, 22);
        getLines().add(threadView);

        gcView = new SumLineSelector(host5);
        WidgetPane.setWidgetIndex(gcView, 30);
        getLines().add(gcView);

        cpuView = new PeakCompareGhostView(host5);
        WidgetPane.setWidgetIndex(cpuView, 40);
        getLines().add(cpuView);

        heapView = new CompoundSelectionRects(host5);
        WidgetPane.setWidgetIndex(heapView, 41);
        getLines().add(heapView);

        classView = new PeakSelectionPane(host5);
        WidgetPane.setWidgetIndex(classView, 42);
        getLines().add(classView);

        clusterNavigator = new ClusterNavigatorLine(host5);
        WidgetPane.setWidgetIndex(clusterNavigator, 45);
        getLines().add(clusterNavigator);

        timelineView = new CursorSupport(host5);
        WidgetPane.setWidgetIndex(timelineView, 50);
        getLines().add(timelineView);

        samplesView = new ZoomBox(host5);
        WidgetPane.setWidgetIndex(samplesView, 80);
        getLines().add(samplesView);

        threadsView = new PeakCompareSelectionView(host5);
        // Shares index 92 with the stack slider, so their relative order is not fixed by index
        // alone.
        WidgetPane.setWidgetIndex(threadsView, 92);
        getLines().add(threadsView);

        rulerView = new StackSlider(host5);
        WidgetPane.setWidgetIndex(rulerView, 92);
        getLines().add(rulerView);

        filterView = new ClusterAxisTriangles(host5);
        WidgetPane.setWidgetIndex(filterView, 93);
        getLines().add(filterView);

        annotationView = new RegionSelectTool(host5);
        WidgetPane.setWidgetIndex(annotationView, 100);
        getLines().add(annotationView);
    }

    @Override
    public void dispose() {
        // Listener and menu are released before the overlays so no preference change reaches a
        // disposed view.
        removeZoomListener();

        // context menu
        ZoomContextMenu menu = (ZoomContextMenu) getContextMenu();
        if (menu != null) {
            menu.dispose();
        }
        setContextMenu((ContextMenu) null);

        KeyboardNudger.uninstall(this);

        // data lines / widgets
        overviewView.dispose();
        eventView.dispose();
        memoryView.dispose();
        threadView.dispose();
        gcView.dispose();
        cpuView.dispose();
        classView.dispose();
        heapView.dispose();
        clusterNavigator.dispose();

        timelineView.dispose();

        samplesView.dispose();

        threadsView.dispose();
        rulerView.dispose();
        filterView.dispose();
        annotationView.dispose();

        // Superclass dispose runs last; it removes the per-compound lines and their listeners.
        super.dispose();
    }

    private void addZoomListener() {
        zoomListener = (String key) -> {
            // All three preferences feed the range, so a change to any of them reapplies the whole
            // zoom.
            if ("profiler.initial.zoom.left".equals(key) || "profiler.initial.zoom.right".equals(key)
                    || "profiler.initial.zoom.enabled".equals(key)) {
                applyInitialZoom();
            }
        };

        Preferences.addListener(zoomListener, "profiler.initial.zoom.enabled");
        Preferences.addListener(zoomListener, "profiler.initial.zoom.left");
        Preferences.addListener(zoomListener, "profiler.initial.zoom.right");
    }

    private void removeZoomListener() {
        Preferences.removeListener(zoomListener);
    }

    private void applyInitialZoom() {
        // Full range unless the initial zoom preference is enabled; left and right are passed as
        // stored.
        Range range = Range.FULL;

        if ( Preferences.getBoolean("profiler.initial.zoom.enabled") ) {
            double left = Preferences.getDouble("profiler.initial.zoom.left");
            double right = Preferences.getDouble("profiler.initial.zoom.right");
            range = new Range(left, right);
        }

        getZoomController().setRange(range);
    }

}
