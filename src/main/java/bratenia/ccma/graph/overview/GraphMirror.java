package bratenia.ccma.graph.overview;

import bratenia.ccma.convert.DataSpectrum;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.convert.Spectrum;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.app.ui.fx.event.DialogEventFilter;
import bratenia.ccma.widget.Widget;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.graph.control.ChangeSource;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.graph.view.SpectrumSelectionObserver;
import bratenia.ccma.chart.pathoverlay.ExtremaPathRenderer;
import bratenia.ccma.a.c.c.overlay.SpectrumRegionRects;
import bratenia.ccma.a.c.c.regionselect.RegionSelectionRects;
import bratenia.ccma.zoom.ZoomBox;
import bratenia.ccma.zoom.ZoomRange;
import bratenia.utils.log.Log;
import bratenia.utils.events.FxThreads;
import bratenia.utils.events.NamedThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Bounds;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;

/**
 * Custom image view that updates to mirror the rendered spectrum canvas of a
 * {@link GraphView}.
 * <p>
 * Delayed update requests are collected on a separate background thread; the
 * snapshot itself is taken on the JFX thread.
 */
public class GraphMirror extends Widget {
    /**
     * Never reassigned; every listener below reads the view's canvas and graph state through this
     * reference.
     */
    private final GraphView workspace;
    private final ImageView imageView = new ImageView();
    /**
     * Set only for the length of a snapshot; while it is true, requestUpdate drops every request,
     * so changes raised by the capture itself do not queue another render.
     */
    private boolean updating = false;
    private ReadOnlyBooleanWrapper renderingFlag = new ReadOnlyBooleanWrapper(false);
    /**
     * Epoch milliseconds before which render() reschedules instead of capturing. Long.MAX_VALUE
     * means a mouse button is held on the canvas; 0 means no suppression.
     */
    private long suppressUntil = 0;
    private Predicate filter = null;
    /** The plot's data and area the image was last drawn for; null when asked to draw it again. */
    private List<Object> drawnFor;

    // Listener refs.
    private InvalidationListener redrawListener;
    /** A layer of the plot drawn anew or hidden (a selection, the stacking, a legend tick). */
    private InvalidationListener layersListener;
    private StateListener selectionListener = null;
    /** The data of the spectrum shown, which an edit changes in place (as the Processor's effects do). */
    private SpectrumSelectionObserver dataView;
    private Spectrum.Listener dataListener;
    private DialogEventFilter mouseFilter = null;
    private ChangeListener boundsListener = null;
    private ChangeListener graphListener = null;

    /**
     * Shared background thread that schedules delayed updates.
     */
    private static final MirrorUpdateThread updateThread = new MirrorUpdateThread();

    /**
     * Standard constructor.
     * 
     * @param v The backing graph view instance.
     */
    public GraphMirror(GraphView v) {
        Preconditions.checkArgument(v != null);

        workspace = v;

        // Install child.
        getChildren().setAll(imageView);

        // Runs after the image view is installed, because the bounds listener sizes that view.
        registerListeners();
    }

    @Override
    public void reset() {
        // Listeners come off before the superclass reset so no callback reaches a mirror that is
        // being torn down.
        unregisterListeners();
        super.reset();
    }

    /**
     * Sets up all needed listeners.
     */
    private void registerListeners() {
        GraphState graphState = workspace.getGraphModelProvider();
        final SpectrumPlotCanvas canvas = workspace.getSpectrumView();

        // Listen for anything that should trigger a re-render: one that finds the plot's data and
        // area as the image was drawn for draws nothing (a capture changes them until later turns).
        redrawListener = observable -> {
            if (!updating) {
                updateThread.schedule(this);
            }
        };
        canvas.plotContentProperty().addListener(redrawListener);
        canvas.plotViewportProperty().addListener(redrawListener);
        // A layer the plot draws anew or hides draws it again, as the plot shows it.
        layersListener = observable -> requestUpdate(false);
        canvas.plotLayersProperty().addListener(layersListener);
        // An edit of the data shown draws it again, as the spectrum line follows it.
        dataListener = (source, kind) -> requestUpdate(false);
        dataView = graphState.createView();
        dataView.addDataListener(dataListener, DataSpectrum.DataKind.FREQ_DATA);

        // Listen to root model for updates.
        selectionListener = source -> {
            // A document file change asks for an immediate render, which also clears any mouse
            // suppression.
            if (DocumentState.DocumentEvent.DOCUMENT_FILE.equals(source)) { // Re-render (altered view).
                requestUpdate(true);
            } else if (ChangeSource.UpdateCause.USER_INPUT.equals(source)) { // Re-render on finished update.
                // User input renders at once only when the graph state reports ready; otherwise it
                // falls back to the delayed path.
                requestUpdate(graphState.isReady());
            } else if (GraphState.GraphProperty.SPECTRUM.equals(source)) { // Schedule re-render when
                                                                           // spectrum changes.
                requestUpdate(false);
            } else if (GraphState.GraphProperty.SELECTED_REGION.equals(source)) { // Schedule re-render
                                                                                  // when region changes.
                requestUpdate(false);
            } else if (DocumentState.DocumentEvent.DOCUMENT_AUTOSAVE_NEEDED.equals(source)) { // Each edit of the
                                                                                              // document (as a drag's steps).
                requestUpdate(false);
            }
        };
        // The listener is registered only for these five sources; the else-if chain ignores any
        // other source.
        graphState.addStateListener(selectionListener, GraphState.GraphProperty.SPECTRUM,
                GraphState.GraphProperty.SELECTED_REGION, DocumentState.DocumentEvent.DOCUMENT_FILE,
                ChangeSource.UpdateCause.USER_INPUT, DocumentState.DocumentEvent.DOCUMENT_AUTOSAVE_NEEDED);

        // Suppress updates until the user releases the mouse.
        mouseFilter = event -> {
            // The cast holds because the filter is attached only for mouse event types.
            MouseEvent evt = (MouseEvent)event;
            if (evt.getEventType() == MouseEvent.MOUSE_PRESSED) {
                // While the button is down, waiting never expires until a release or move resets
                // the deadline.
                suppressUntil = Long.MAX_VALUE;
            } else {
                // Release or move sets a one-second grace period. For example, a release at time T
                // blocks delayed renders until T + 1000.
                suppressUntil = System.currentTimeMillis() + 1000;
            }
        };
        canvas.addEventFilter(MouseEvent.MOUSE_PRESSED, mouseFilter);
        canvas.addEventFilter(MouseEvent.MOUSE_RELEASED, mouseFilter);
        canvas.addEventFilter(MouseEvent.MOUSE_MOVED, mouseFilter);

        // Register listener that ensures that the mirror remains synchronized
        // with its parent graph pane.
        graphListener = (value, oldPlacement, newPlacement) -> {
            // Remove old bounds listener.
            WidgetPane old = (WidgetPane)oldPlacement;
            // Both casts assume the parent pane property holds WidgetPane values or null.
            WidgetPane next = (WidgetPane)newPlacement;

            if (old != null) {
                old.boundsProperty().removeListener(boundsListener);
            }

            // Register new bounds listener.
            if (next != null) {
                // boundsListener is assigned further down in this method. This works because the
                // lambda reads the field only when the parent pane changes, which happens after
                // registration has finished.
                next.boundsProperty().addListener(boundsListener);

                // Seed initial bounds.
                boundsListener.changed(next.boundsProperty(), null, next.getBounds());
            }

            // Schedule re-render.
            requestUpdate(true);
        };
        // If a parent pane is already set at this point, no change fires for it, so its bounds are
        // not tracked until the pane changes.
        parentPaneProperty().addListener(graphListener);

        // Register listener for when the parent pane is updated.
        boundsListener = (value, oldPane, newPane) -> {
            // The image view is laid out to cover the parent pane's bounds exactly; a width or
            // height of zero later stops render() from capturing.
            Bounds bounds = (Bounds)newPane;
            imageView.setLayoutX(bounds.getMinX());
            imageView.setLayoutY(bounds.getMinY());
            imageView.setFitWidth(bounds.getWidth());
            imageView.setFitHeight(bounds.getHeight());

            requestUpdate(false);
        };
    }

    /**
     * Remove all registered listeners.
     */
    private void unregisterListeners() {
        GraphState graphState = workspace.getGraphModelProvider();
        SpectrumPlotCanvas canvas = workspace.getSpectrumView();

        // Cease updates on canvas and workspace.
        canvas.plotContentProperty().removeListener(redrawListener);
        canvas.plotViewportProperty().removeListener(redrawListener);
        canvas.plotLayersProperty().removeListener(layersListener);
        // Neither this overlay listener nor the layout-bounds listener on the next line is added
        // in registerListeners; removing a listener that was never added has no effect.
        canvas.plotOverlayProperty().removeListener(redrawListener);
        this.layoutBoundsProperty().removeListener(redrawListener);
        graphState.removeStateListener(selectionListener);
        dataView.removeDataListener(dataListener, DataSpectrum.DataKind.FREQ_DATA);

        // Remove mouse filter.
        canvas.removeEventFilter(MouseEvent.MOUSE_PRESSED, mouseFilter);
        canvas.removeEventFilter(MouseEvent.MOUSE_RELEASED, mouseFilter);
        canvas.removeEventFilter(MouseEvent.MOUSE_MOVED, mouseFilter);

        parentPaneProperty().removeListener(graphListener);

        // Detaches from the current pane only. The property listener was removed just above, so no
        // later pane change can re-attach it.
        if (getParentPane() != null) {
            getParentPane().boundsProperty().removeListener(boundsListener);
        }
    }

    /**
     * Submits request to update this overview panel.
     * 
     * @param now If {@code true}, the update is scheduled to be performed in the next available FX
     *            cycle. If {@code false}, the update request is scheduled to be consumed some time
     *            in the future.
     */
    public void requestUpdate(boolean now) {
        // While a snapshot is running, requests are dropped rather than queued.
        if (!updating) {
            drawnFor = null;
            if (now) {
                FxThreads.runOnFxThread(() -> {
                    // An immediate request overrides any mouse suppression, so the render below
                    // never waits on the timestamp.
                    suppressUntil = 0;
                    render();
                });
            } else {
                // Delayed requests go through the shared thread, which collapses repeated calls
                // for one mirror into a single entry due one second after the latest call.
                updateThread.schedule(this);
            }
        }
    }

    /**
     * Gets the flag that signals when this graph mirror is rendering.
     * 
     * @return A flag that signals when this graph mirror is rendering.
     */
    public ReadOnlyBooleanProperty renderingProperty() {
        return renderingFlag.getReadOnlyProperty();
    }

    /**
     * Checks whether this graph mirror is currently rendering.
     * 
     * @return {@code true} if this graph mirror is currently rendering,
     *         {@code false} otherwise.
     */
    public boolean isRendering() {
        // Reads the same flag that renderingProperty() exposes.
        return renderingProperty().get();
    }

    /** Get the backing render filter. */
    protected Predicate getFilter() {
        if (filter == null) {
            // Leaves the extrema path and region rectangle overlays out of the captured image.
            filter = (Predicate<Widget>)(widget) -> !(widget instanceof ExtremaPathRenderer)
                    && !(widget instanceof SpectrumRegionRects);
        }
        return filter;
    }

    /**
     * Renders this mirror.
     */
    private void render() {
        // The canvas snapshot and the scene changes must happen on the FX thread.
        FxThreads.checkFxThread(true);

        // Decide if rendering should happen.
        final SpectrumPlotCanvas canvas = workspace.getSpectrumView();
        final SpectralAxis spectrum = workspace.getGraphModelProvider().getSpectrum();
        // With no spectrum or no data set, the image is cleared. Other unmet conditions leave the
        // stale image in place and schedule nothing.
        boolean noRender = spectrum == null || workspace.getGraphModelProvider().getDataSet() == null;
        boolean configRender = canvas.isVisible() && !canvas.isDisable()
                && imageView.getFitHeight() > 0 && imageView.getFitWidth() > 0
                && imageView.isVisible() && getParentPane() != null
                && !canvas.isBusy() && spectrum != null;
        boolean doRender = !noRender && configRender;

        if (noRender) { // Clear mirror.
            imageView.setImage(null);
        } else if (doRender) { // Conditions OK.
            // Check for signs that we should wait.
            ZoomMover zoomMover = (ZoomMover)workspace.getGraphModel().lookup("#zoom-mover");
            // Any sign of a user interaction still in progress postpones the capture. This avoids
            // snapshotting a half-finished zoom, drag or selection.
            boolean wait = System.currentTimeMillis() < suppressUntil
                    || ZoomBox.isActive(canvas) // Dragged into existence.
                    || imageView.isPressed() // Explicitly pressed.
                    || (zoomMover != null && zoomMover.isPressed()) // Part of zoom op.
                    || canvas.getZoomController().isZooming() // Being zoomed.
                    || RegionSelectionRects.isSelectionPressed(canvas); // Being updated.

            if (wait) {
                // Reschedule: when the mouse's grace period ends, else (a button held, a zoom) a second later.
                long now = System.currentTimeMillis();
                updateThread.schedule(this, now < suppressUntil && suppressUntil < Long.MAX_VALUE ? suppressUntil : now + 1000);
            } else if (!List.of(canvas.getViewport(), canvas.getPlotArea()).equals(drawnFor)) { // No wait signs found; asked for, or the plot changed.
                updating = true;
                try {
                    // Set render flag.
                    renderingFlag.set(true);
                    drawnFor = List.of(canvas.getViewport(), canvas.getPlotArea());

                    // Generate snapshot.
                    javafx.geometry.Rectangle2D r2d = new javafx.geometry.Rectangle2D(0, 0,
                            imageView.getFitWidth(), imageView.getFitHeight());

                    // Assumes the current image, when present, is a WritableImage.
                    WritableImage old = (WritableImage)imageView.getImage();
                    // The image is reused only when its pixel size equals the fit size exactly;
                    // any size change allocates a new one.
                    boolean writeCompatible = old != null
                            && imageView.getFitHeight() == old.getHeight()
                            && imageView.getFitWidth() == old.getWidth();

                    // Reuse the previous image when its size still matches.
                    imageView.setImage(
                            canvas.captureImage(null, r2d, ZoomRange.DEFAULT, getFilter(), false,
                                    writeCompatible ? old : null));
                } catch (Throwable t) {
                    Log.error("Unexpected problem while update GraphMirror", t);
                } finally {
                    // Set rendering stopped flag.
                    renderingFlag.set(false);
                }
                // Cleared after the try block and outside finally, so an Error thrown from the
                // finally block would leave updates blocked for good.
                updating = false;
            }
        }
    }

    /**
     * Custom background render thread.
     */
    private static class MirrorUpdateThread extends NamedThread {
        /**
         * Maps a mirror to the epoch millisecond when it is due. Scheduling the same mirror again
         * replaces its deadline instead of adding an entry.
         */
        private final Map pendingMirrors = Maps.newHashMap();
        private boolean stopped = false;

        /**
         * Constructor.
         */
        MirrorUpdateThread() {
            super("GraphMirrorUpdateThread");
            // Daemon, so this shared static thread never keeps the JVM alive.
            setDaemon(true);
            setPriority(MIN_PRIORITY);
            // An uncaught error stops the thread for good. After that, schedule() ignores every
            // delayed request for all mirrors.
            setUncaughtExceptionHandler((thread, uncaught) -> {
                Log.log("Shutting down GraphMirror due to unexpected error");

                shutdown();
            });
            // Started from the constructor, so the thread runs as soon as the class is
            // initialized.
            start();
        }

        /**
         * Schedule a mirror for update.
         * 
         * @param mirror The instance to update.
         */
        public void schedule(GraphMirror mirror) {
            // Schedule for 1 sec in the future.
            schedule(mirror, System.currentTimeMillis() + 1000);
        }

        /** Schedules a mirror for update at the given epoch millisecond. */
        public void schedule(GraphMirror mirror, long due) {
            synchronized (pendingMirrors) {
                // Don't register new entries while terminating.
                if (!stopped) {
                    pendingMirrors.put(mirror, due);
                    // Wakes the thread from an untimed wait on an empty map, or from a timed wait
                    // so the deadline is recomputed.
                    pendingMirrors.notify(); // Tell thread.
                }
            }
        }

        @Override
        public synchronized void run() {
            try {
                while (!isInterrupted()) {
                    synchronized (pendingMirrors) {
                        if (pendingMirrors.isEmpty()) { // Nothing to update, wait until changed.
                            // wait() releases the map's lock, so schedule() can add entries in the
                            // meantime.
                            pendingMirrors.wait();
                        } else { // Have work to do.
                            List expired = null; // List of mirrors ready for update.
                            long minWait = Long.MAX_VALUE;
                            long now = System.currentTimeMillis();
                            Set<GraphMirror> keys = pendingMirrors.keySet();

                            // Gather list of expired mirrors and find next
                            // mirror to expire.
                            for (GraphMirror mirror : keys) {
                                long pause = (Long)pendingMirrors.get(mirror) - now;
                                if (pause <= 0) { // Expired.
                                    if (expired == null) {
                                        expired = Lists.newLinkedList();
                                    }
                                    expired.add(mirror);
                                }

                                // Find next entry to expire.
                                if (pause < minWait) {
                                    // Tracks the shortest remaining time. When nothing has expired
                                    // yet, this value is positive, so the timed wait below is
                                    // never wait(0), which would block without limit.
                                    minWait = pause;
                                }
                            }

                            if (expired == null) { // Didn't find any expired.
                                assert minWait != Long.MAX_VALUE;
                                pendingMirrors.wait(minWait);
                            } else { // Found expired mirrors.
                                // Clear expired mirrors.
                                for (GraphMirror mirror : (List<GraphMirror>)expired) {
                                    // Entries are removed before rendering, so a mirror scheduled
                                    // again during its render gets a fresh deadline.
                                    pendingMirrors.remove(mirror);
                                }

                                // Called while holding the map lock, but it only posts work to the
                                // FX thread, so render() runs without this lock.
                                renderAll(expired);
                            }
                        }
                    }
                }
            } catch (InterruptedException e) { // Expected.
                synchronized (pendingMirrors) {
                    // After stopping, schedule() refuses new entries, and delayed updates end for
                    // every mirror.
                    pendingMirrors.clear(); // Wipe out pending mirror list.
                    stopped = true;
                }
            } finally {
                synchronized (pendingMirrors) {
                    pendingMirrors.clear(); // Wipe out pending mirror list.
                    stopped = true;
                }
            }

            Log.log("Shutting down " + updateThread);
        }

        /**
         * Stop this thread.
         */
        public synchronized void shutdown() {
            // Interrupts a wait, which ends run() through the InterruptedException path.
            interrupt();
        }

        /**
         * Internal render helper.
         */
        private void renderAll(final Collection collected) {
            FxThreads.runOnFxThread(() -> {
                FxThreads.checkFxThread(true);

                for (GraphMirror mirror : (Collection<GraphMirror>)collected) {
                    mirror.render();
                }
            });
        }
    }
}
