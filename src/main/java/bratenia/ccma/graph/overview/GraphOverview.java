package bratenia.ccma.graph.overview;

import bratenia.ccma.markup.UiScale;
import bratenia.ccma.widget.Widget;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.graph.control.ChangeSource;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.legend.ColorChangeAdapter;
import bratenia.ccma.legend.ColorChangeListener;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.app.ui.fx.event.DialogEventFilter;
import bratenia.utils.events.FxThreads;

import com.google.common.base.Preconditions;

import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.geometry.Bounds;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

/**
 * Main viewing pane for the graph overview window that exists within specific
 * {@link GraphView} instances. Contains a mirror of the graph view container,
 * and a zoom mover that allows interactions with it.
 */
public class GraphOverview extends WidgetPane {
    /**
     * The overview size is scaled by the UI scale factor. When hidden, the bindings below drop the
     * preferred size to 0.
     */
    public static final double OVERVIEW_WIDTH = UiScale.scale(22.0);
    public static final double OVERVIEW_HEIGHT = UiScale.scale(16.0);
    private final GraphView context;
    private GraphMirror mirror;
    private ZoomMover handle;
    private StateListener overviewListener;
    private ColorChangeListener visualListener = null;
    private DialogEventFilter mouseHandler = null;
    private boolean disposed = false;

    /**
     * Standard constructor.
     * 
     * @param v Backing graph view container.
     */
    public GraphOverview(GraphView v) {
        Preconditions.checkNotNull(v);

        getStyleClass().add("graph-overview");

        // Force controlled size.
        prefWidthProperty().bind(Bindings.when(visibleProperty()).then(OVERVIEW_WIDTH)
                .otherwise(0));
        prefHeightProperty().bind(Bindings.when(visibleProperty()).then(OVERVIEW_HEIGHT)
                .otherwise(0));

        // Pin minimum and maximum size to the preferred size.
        setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        // Pinning the minimum and maximum to the preferred size keeps the parent layout from
        // stretching or shrinking the pane.
        setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);

        context = v;

        // Listen for display change.
        registerListeners();

        // Apply initial state.
        refresh();

        // The constructor must run on the FX thread. init is deferred to a later pulse, so mirror
        // and handle are null until then.
        FxThreads.checkFxThread(true);
        FxThreads.runLater(this::init);
    }

    /**
     * Post constructor.
     */
    public void init() {
        if (disposed) {
            return;
        }
        // Construct mirror.
        mirror = new GraphMirror(context);
        // Index 10 keeps the mirror below the zoom mover at index 90.
        setWidgetIndex(mirror, 10);
        getWidgets().add(mirror);

        // Construct handle.
        handle = new ZoomMover(context);
        setWidgetIndex(handle, 90);
        getWidgets().add(handle);
    }

    /** The bounds of the overview's plot: all of it. */
    public final Bounds getPlotBounds() {
        return getBounds();
    }

    public final ReadOnlyObjectProperty plotBoundsProperty() {
        return boundsProperty();
    }

    /** Whether the graph is being zoomed (a zoom animation runs). */
    public final boolean isZooming() {
        return context.getSpectrumView().getZoomController().isAnimating();
    }

    @Override
    public void dispose() {
        disposed = true;
        unregisterListeners();
        // If dispose runs before the deferred init, mirror and handle are still null here.
        if (mirror != null) {
            mirror.reset();
        }
        if (handle != null) {
            handle.reset();
        }
        super.dispose();
    }

    /**
     * Listen for graph state changes.
     */
    private void registerListeners() {
        GraphState graphState = context.getGraphModelProvider();
        overviewListener = source -> refresh();
        graphState.addStateListener(overviewListener, GraphState.GraphProperty.SPECTRUM,
                ChangeSource.UpdateCause.USER_INPUT,
                GraphState.GraphProperty.SHOW_OVERVIEW, DocumentState.DocumentEvent.DOCUMENT_FILE);

        visualListener = new ColorChangeAdapter() {
            @Override
            public void visibilityChanged(Object source, Object item, boolean visible) {
                requestRender(false);
            }

            @Override
            public void colorChanged(Object source, Object item, Color color) {
                requestRender(false);
            }

            @Override
            public void itemAdded(Object source, Object item) {
                requestRender(false);
            }

            @Override
            public void itemRemoved(Object source, Object item) {
                requestRender(false);
            }
        };
        // The null first argument is passed as-is; legend changes only schedule a delayed render.
        graphState.getLegend().addColorListener(null, visualListener);

        // Redraw now when mouse enters.
        mouseHandler = event -> requestRender(true);
        addEventHandler(MouseEvent.MOUSE_ENTERED, mouseHandler);
    }

    /**
     * Remove all registered listeners.
     */
    private void unregisterListeners() {
        GraphState graphState = context.getGraphModelProvider();
        graphState.removeStateListener(overviewListener);
        graphState.getLegend().removeColorListener(visualListener);
        removeEventHandler(MouseEvent.MOUSE_ENTERED, mouseHandler);
    }

    /**
     * Enable overview as needed.
     */
    private void refresh() {
        GraphState graphState = context.getGraphModelProvider();

        // See if it should show.
        boolean showOverview = graphState.isShowOverview();
        // Visibility changes only on a mismatch, so the immediate render fires only on the
        // hidden-to-shown transition.
        if (isVisible() != showOverview) { // State is out of sync.
            setVisible(showOverview);

            // Force update right now.
            if (showOverview) {
                // Deferred with runLater because this can run inside the constructor before init
                // creates the mirror.
                FxThreads.runLater(() -> requestRender(true));
            }
        }

        // See if it should be enabled.
        boolean enableMirror = graphState.getSpectrum() != null
                && graphState.getDataSet() != null
                && graphState.isReady();
        // A spectrum and a data set that are present but not ready disable the pane, yet its
        // widgets stay unfiltered.
        setDisable(!enableMirror);

        // Clear out display widgets.
        if (graphState.getSpectrum() != null && graphState.getDataSet() != null) {
            // Enable all widgets.
            setFilter(null);
        } else {
            // Disable all widgets.
            setFilter((Predicate<Widget>)widget -> true);
        }
    }

    /**
     * Requests an graph overview update.
     * 
     * @param now If {@code true} the render operation is scheduled for the
     *            next FX cycle, {@code false} indicates scheduling for a
     *            later time; typically within 1 second.
     */
    public void requestRender(boolean now) {
        // Before init has created the mirror there is nothing to draw; the mirror draws once made.
        if (mirror != null) {
            mirror.requestUpdate(now);
        }
    }

    /** Same as {@link #requestRender(boolean)}. */
    public void refresh(boolean now) {
        requestRender(now);
    }

    /**
     * Checks whether the internal mirror is currently rendering.
     * 
     * @return {@code true} if the mirror exists and is currently rendering,
     *         {@code false} otherwise.
     */
    public boolean isMirrorRendering() {
        // Returns false until init has created the mirror.
        return mirror != null ? mirror.isRendering() : false;
    }

    /**
     * Gets the current graph view model that backs this pane.
     * 
     * @return The graph view model container.
     */
    public GraphState getModel() {
        assert context != null;
        return context.getGraphModelProvider();
    }
}
