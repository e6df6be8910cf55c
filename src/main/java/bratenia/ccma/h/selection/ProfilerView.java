/*
 * Assembles the profiler graph on top of the per-compound line management it inherits. The
 * constructor sets the location filter context menu and keyboard nudging. init adds the overlay
 * layers, each with a widget index that sets its stacking order. The zoom range comes from
 * preferences and is reapplied whenever one of the three initial-zoom preferences changes. dispose
 * tears down the zoom listener, the context menu, the nudging and every layer, then lets the
 * superclass remove the compound lines and its listeners.
 */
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
    private GridlinesOverlay gridlines;
    private RegionSelectionRects regionRects;
    private AxisLabelOverlay infoLines;
    private SpectrumPathRenderer spectrumLine;
    private SumLineSelector sumLineSelector;

    private PeakCompareBaseView peakCompareGhost;
    private CompoundSelectionRects selectionRects;
    private PeakSelectionPane peakSelection;
    private ClusterNavigatorLine clusterNavigator;

    private CursorSupport cursorSupport;

    private ZoomBox zoomBox;

    private PeakCompareSelectionView peakCompareSelection;

    private StackSlider stackSlider;

    private ClusterAxisTriangles clusterTriangles;

    private RegionSelectTool regionSelectTool;

    /** The application instance. */
    private final ProfilerApplication host;

    private PreferenceListener zoomListener;


    /**
     * The zoom is applied here already, but the preference listener is only added in init, so init
     * must run before later preference changes take effect.
     */
    public ProfilerView(ProfilerApplication host) {
        super(host);
        this.host = host;

        Preconditions.checkArgument(host != null);

        applyInitialZoom();

        setContextMenu(new LocationFilterMenu(host));

        // Each nudge key press becomes a KeyboardNudgeAction for that key code.
        KeyboardNudger.install(host, this, ((view, keyCode) -> new KeyboardNudgeAction(host, keyCode)));
    }

    @Override
    public void init() {
        super.init();

        addZoomListener();

        // Widget indices order the layers, from 15 for the gridlines up to 100 for the region
        // select tool; the peak compare selection and the stack slider share 92.
        gridlines = new GridlinesOverlay(host);
        WidgetPane.setWidgetIndex(gridlines, 15);
        getLines().add(gridlines);

        regionRects = new RegionSelectionRects(host);
        // The selected-region rectangles carry their own context menu, separate from the graph's
        // location filter menu.
        regionRects.setContextMenu(new SelectedRegionMenu(host));
        WidgetPane.setWidgetIndex(regionRects, 20);
        getLines().add(regionRects);

        infoLines = new GraphInfoLines(host);
        WidgetPane.setWidgetIndex(infoLines, 21);
        getLines().add(infoLines);

        spectrumLine = new ThreadTrackView(host);
        WidgetPane.setWidgetIndex(spectrumLine, 22);
        getLines().add(spectrumLine);

        sumLineSelector = new SumLineSelector(host);
        WidgetPane.setWidgetIndex(sumLineSelector, 30);
        getLines().add(sumLineSelector);

        peakCompareGhost = new PeakCompareGhostView(host);
        WidgetPane.setWidgetIndex(peakCompareGhost, 40);
        getLines().add(peakCompareGhost);

        selectionRects = new CompoundSelectionRects(host);
        WidgetPane.setWidgetIndex(selectionRects, 41);
        getLines().add(selectionRects);

        peakSelection = new PeakSelectionPane(host);
        WidgetPane.setWidgetIndex(peakSelection, 42);
        getLines().add(peakSelection);

        // The cluster navigator registers its own state listeners at construction, so it has to be
        // disposed in dispose below.
        clusterNavigator = new ClusterNavigatorLine(host);
        WidgetPane.setWidgetIndex(clusterNavigator, 45);
        getLines().add(clusterNavigator);

        cursorSupport = new CursorSupport(host);
        WidgetPane.setWidgetIndex(cursorSupport, 50);
        getLines().add(cursorSupport);

        zoomBox = new ZoomBox(host);
        WidgetPane.setWidgetIndex(zoomBox, 80);
        getLines().add(zoomBox);

        peakCompareSelection = new PeakCompareSelectionView(host);
        WidgetPane.setWidgetIndex(peakCompareSelection, 92);
        getLines().add(peakCompareSelection);

        stackSlider = new StackSlider(host);
        WidgetPane.setWidgetIndex(stackSlider, 92);
        getLines().add(stackSlider);

        clusterTriangles = new ClusterAxisTriangles(host);
        WidgetPane.setWidgetIndex(clusterTriangles, 93);
        getLines().add(clusterTriangles);

        regionSelectTool = new RegionSelectTool(host);
        WidgetPane.setWidgetIndex(regionSelectTool, 100);
        getLines().add(regionSelectTool);
    }

    @Override
    public void dispose() {
        removeZoomListener();

        // context menu
        ZoomContextMenu menu = (ZoomContextMenu) getContextMenu();
        if (menu != null) {
            menu.dispose();
        }
        setContextMenu((ContextMenu) null);

        KeyboardNudger.uninstall(this);

        // data lines / widgets
        gridlines.dispose();
        regionRects.dispose();
        infoLines.dispose();
        spectrumLine.dispose();
        sumLineSelector.dispose();
        peakCompareGhost.dispose();
        peakSelection.dispose();
        selectionRects.dispose();
        clusterNavigator.dispose();

        cursorSupport.dispose();

        zoomBox.dispose();

        peakCompareSelection.dispose();
        stackSlider.dispose();
        clusterTriangles.dispose();
        regionSelectTool.dispose();

        // The superclass then removes the compound selection lines and its own listeners.
        super.dispose();
    }

    private void addZoomListener() {
        // The key check means only the three initial-zoom preferences reapply the zoom.
        zoomListener = (String key) -> {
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
        // Without the enabled preference the full range is used; when it is enabled, the left and
        // right preferences form the range as read, with no reordering.
        Range range = Range.FULL;

        if ( Preferences.getBoolean("profiler.initial.zoom.enabled") ) {
            double left = Preferences.getDouble("profiler.initial.zoom.left");
            double right = Preferences.getDouble("profiler.initial.zoom.right");
            range = new Range(left, right);
        }

        getZoomController().setRange(range);
    }

}
