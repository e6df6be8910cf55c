/*
 * Builds the compound line view by stacking overlays in a widget pane, each with its own widget
 * index, and controls their lifetime. The constructor installs the add-peak context menu, a click
 * handler that adds peaks in adding mode, and a keyboard nudger that issues PeakShiftShortcut
 * commands. init registers a preference listener and creates every layer, and dispose releases the
 * listener, the menu, the nudger and all layers. The default zoom range follows three initial-zoom
 * preferences and is reapplied when any of them changes. dispose calls dispose on every layer
 * field, so it expects init to have run.
 */
package bratenia.ccma.clusterview;

import bratenia.ccma.application.preferences.PreferenceListener;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.app.sublinecache.SubLineManager;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.graph.view.ZoomContextMenu;
import bratenia.ccma.graph.view.grid.GridlinesOverlay;
import bratenia.ccma.core.ui.graph.labels.AxisLabelOverlay;
import bratenia.ccma.core.graph.view.interaction.InteractionOverlay;
import bratenia.ccma.chart.input.KeyboardNudger;
import bratenia.ccma.chart.pathoverlay.CursorSupport;
import bratenia.ccma.a.c.c.regionselect.RegionSelectTool;
import bratenia.ccma.a.c.c.regionselect.RegionSelectionRects;
import bratenia.ccma.zoom.ZoomBox;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.b.commands.peaks.PeakShiftShortcut;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import javafx.geometry.Point2D;
import javafx.scene.control.ContextMenu;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * The root of a line and its tools.
 */
public final class CompoundLineRoot extends SubLineManager {

    /**
     * Each layer is created in init and disposed in dispose.
     */
    private GridlinesOverlay gridlines;
    private RegionSelectionRects regionSelectionRects;
    private AxisLabelOverlay infoLines;
    private SelectedClusterRangeOverlay rangeOverlay;
    private CompoundLineContextPane compoundLinePane;
    private PeakSelectionLine peakSelectionLine;
    private InteractionOverlay interactionOverlay;
    private ClusterNavigatorPane clusterNavigator;
    private CursorSupport spectrumLine;
    private ZoomBox zoomBox;
    private ClusterSelectionLine clusterSelectionLine;
    private PeakSelectionTool peakSelectionTool;
    private LabelOverlay labelLayer;
    private RegionSelectTool regionSelectTool;
    /**
     * The window is kept for building the layers in init and for the customizer checks in the
     * click handler.
     */
    private MainWindow owner = null;
    /**
     * The preference listener is kept so that dispose can unregister it.
     */
    private PreferenceListener zoomListener;

    public CompoundLineRoot(MainWindow owner) {
        super(owner);

        this.owner = owner;

        // Rejects a null window with an IllegalArgumentException. This check runs only after the
        // superclass constructor has received the same argument.
        Preconditions.checkArgument(this.owner != null);

        // The default range is set once here. Later preference changes are only followed after
        // init registers the listener.
        applyInitialZoom();
        setContextMenu(new AddPeakMenu(owner));
        // In adding mode a click adds a peak where it is.
        addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            // A peak is added only in adding mode, on a primary click without movement since the
            // press, so drags never add peaks. The click point is converted to data coordinates
            // and passed to the installed AddPeakMenu.
            if (owner.getCustomizer().isAddingMode() && e.getButton() == MouseButton.PRIMARY && e.isStillSincePress()) {
                ((AddPeakMenu) getInstalledContextMenu()).addPeakAt(toDataPoint(new Point2D(e.getX(), e.getY())));
            }
        });

        // Add keyboard handler for shift peak please.
        KeyboardNudger.install(owner,
                this,
                (GraphView graph, KeyCodeCombination keyCode) -> {
                    // Every nudge key combination builds a new PeakShiftShortcut for the owner
                    // window.
                    return new PeakShiftShortcut(owner, keyCode);
                });
    }

    @Override
    public void init() {
        super.init();

        // addListeners asserts that no zoom listener exists yet, so init is expected to run once
        // per instance.
        addListeners();

        gridlines = new GridlinesOverlay(owner);
        // The widget indices order the layers. They run from 15 for the gridlines up to 100, which
        // the label layer and the region select tool share.
        WidgetPane.setWidgetIndex(gridlines, 15);
        getWidgets().add(gridlines);

        regionSelectionRects = new RegionSelectionRects(owner);
        regionSelectionRects.setContextMenu(new RegionSelectMenu(owner));
        WidgetPane.setWidgetIndex(regionSelectionRects, 20);
        getWidgets().add(regionSelectionRects);

        // The field's declared type is AxisLabelOverlay, but it holds an InfoLinesOverlay.
        infoLines = new InfoLinesOverlay(owner);
        WidgetPane.setWidgetIndex(infoLines, 21);
        getWidgets().add(infoLines);

        // Add the overlay for the selected cluster range.
        rangeOverlay = new SelectedClusterRangeOverlay(owner);
        WidgetPane.setWidgetIndex(rangeOverlay, 29);
        getWidgets().add(rangeOverlay);

        // Add the compound line.
        compoundLinePane = new CompoundLineContextPane(owner);
        WidgetPane.setWidgetIndex(compoundLinePane, 30);
        getWidgets().add(compoundLinePane);

        // Line defining the selected peak.
        peakSelectionLine = new PeakSelectionLine(owner);
        WidgetPane.setWidgetIndex(peakSelectionLine, 41);
        getWidgets().add(peakSelectionLine);

        interactionOverlay = new CompoundInteractionOverlay(owner);
        WidgetPane.setWidgetIndex(interactionOverlay, 42);
        getWidgets().add(interactionOverlay);

        clusterNavigator = new ClusterNavigatorPane(owner);
        WidgetPane.setWidgetIndex(clusterNavigator, 45);
        getWidgets().add(clusterNavigator);

        spectrumLine = new CursorSupport(owner);
        WidgetPane.setWidgetIndex(spectrumLine, 50);
        getWidgets().add(spectrumLine);

        zoomBox = new ZoomBox(owner);
        WidgetPane.setWidgetIndex(zoomBox, 80);
        getWidgets().add(zoomBox);

        clusterSelectionLine = new ClusterSelectionLine(owner);
        WidgetPane.setWidgetIndex(clusterSelectionLine, 92);
        getWidgets().add(clusterSelectionLine);

        peakSelectionTool = new PeakSelectionTool(owner);
        WidgetPane.setWidgetIndex(peakSelectionTool, 93);
        getWidgets().add(peakSelectionTool);

        labelLayer = new LabelOverlay(owner);
        WidgetPane.setWidgetIndex(labelLayer, 100);
        getWidgets().add(labelLayer);

        regionSelectTool = new RegionSelectTool(owner);
        WidgetPane.setWidgetIndex(regionSelectTool, 100);
        getWidgets().add(regionSelectTool);
    }

    @Override
    public void dispose() {
        removeListeners();

        // The installed menu is cast to ZoomContextMenu so it can be disposed before it is
        // detached.
        final ZoomContextMenu cm = (ZoomContextMenu) getContextMenu();
        if (cm != null) {
            cm.dispose();
        }
        setContextMenu((ContextMenu) null);

        KeyboardNudger.uninstall(this);

        // Each layer created in init is disposed here, and the base class is disposed last.
        gridlines.dispose();
        regionSelectionRects.dispose();
        infoLines.dispose();
        compoundLinePane.dispose();
        peakSelectionLine.dispose();
        interactionOverlay.dispose();
        rangeOverlay.dispose();
        clusterNavigator.dispose();
        zoomBox.dispose();
        spectrumLine.dispose();
        clusterSelectionLine.dispose();
        peakSelectionTool.dispose();
        labelLayer.dispose();
        regionSelectTool.dispose();

        super.dispose();
    }

    private void addListeners() {
        assert zoomListener == null;
        // Only the three initial-zoom keys trigger a reapply, and any other key is ignored.
        zoomListener = (key) -> {
            if ("customizer.initial.zoom.left".equals(key) ||
                "customizer.initial.zoom.right".equals(key) ||
                "customizer.initial.zoom.enabled".equals(key)) {
                applyInitialZoom();
            }
        };

        Preferences.addListener(zoomListener,
                "customizer.initial.zoom.enabled",
                "customizer.initial.zoom.left",
                "customizer.initial.zoom.right");
    }

    private void removeListeners() {
        Preferences.removeListener(zoomListener);
    }

    private void applyInitialZoom() {
        // With the preference off, the default range is Range.FULL. With it on, left 9.5 and right
        // 0.5 give new Range(9.5, 0.5), taken as stored without ordering or checks.
        Range r = Range.FULL;
        if (Preferences.getBoolean("customizer.initial.zoom.enabled")) {
            double left = Preferences.getDouble("customizer.initial.zoom.left");
            double right = Preferences.getDouble("customizer.initial.zoom.right");
            r = new Range(left, right);
        }
        getZoomModel().setDefaultRange(r);
    }
}
