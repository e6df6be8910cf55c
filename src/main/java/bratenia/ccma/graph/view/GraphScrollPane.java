/*
 * Keeps a pair of scroll bars and the zoom controller of the graph's canvas in step, and lays a
 * snapshot image over the canvas while the overlay property is true. Zoom changes reach the bars
 * through viewportListener, and bar moves reach the zoom through scrollListener. Both listeners
 * share the syncing field, so a change one of them makes does not echo back through the other. The
 * layout, bindings and listeners are all set up once in the constructor. clearSnapshot later
 * detaches the zoom, scroll, focus and disable wiring.
 */
package bratenia.ccma.graph.view;

import bratenia.ccma.zoom.ZoomController;
import bratenia.ccma.zoom.ZoomRange;
import bratenia.utils.StringUtils2;
import bratenia.utils.events.FlagBinding;

import com.google.common.base.Preconditions;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.css.PseudoClass;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.ScrollBar;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;

/**
 * Wraps a {@link SpectrumPlotCanvas} with scroll bars that are kept in sync with its zoom controller,
 * and an overlay image that shows a snapshot of the canvas while the overlay flag is set.
 * <p/>
 * Scroll bar changes apply a new zoom and zoom changes update the scroll bars; the "syncing"
 * flag keeps the two from feeding back into each other.
 */
public final class GraphScrollPane extends BorderPane {

    private final GraphView controller;

    private ScrollBar verticalScrollBar = new ScrollBar();
    private ScrollBar horizontalScrollBar = new ScrollBar();
    private final OverlayFlagProperty overlay = new OverlayFlagProperty();
    private final ImageView snapshotView = new ImageView();

    private boolean syncing = false;

    private ChangeListener paneFocusListener;
    private ChangeListener canvasFocusListener;
    private ChangeListener viewportListener;
    private ChangeListener scrollListener;
    private ChangeListener snapshotListener;
    private ChangeListener sizeListener;

    public GraphScrollPane(GraphView controller) {
        Preconditions.checkArgument(controller != null);

        this.controller = controller;
        getStyleClass().add("graph-scrollpane");
        setFocusTraversable(true);

        setupLayout();

        addListeners();
    }

    /**
     * Drops the snapshot image and detaches the wiring made in addListeners; after this, scroll
     * bar moves no longer change the zoom and zoom changes no longer move the bars.
     */
    public void clearSnapshot() {
        snapshotView.setImage(null);
        removeListeners();
    }

    private void addListeners() {

        // The following will manage the focus
        final SpectrumPlotCanvas spectrumView = controller.getSpectrumView();

        // Get the zoom controller so we can add the viewport listener in here
        final ZoomController zoomController = spectrumView.getZoomController();

        // Mirrors the canvas's focus as the "focused" pseudo-class on this pane, so style rules
        // that match the pane react when the canvas itself holds focus.
        canvasFocusListener = (value, oldValue, newValue) -> GraphScrollPane.this.pseudoClassStateChanged(PseudoClass.getPseudoClass("focused"), (Boolean) newValue);
        spectrumView.focusedProperty().addListener(canvasFocusListener);

        // The pane is focus traversable, so keyboard traversal can land on it; focus is then
        // handed straight on to the canvas.
        paneFocusListener = (value, oldValue, newValue) -> {
            if ((Boolean) newValue) {
                controller.getSpectrumView().requestFocus();
            }
        };
        focusedProperty().addListener(paneFocusListener);

        // The pane takes its disabled state from the canvas, and setupLayout binds both scroll
        // bars to the pane, so disabling the canvas also disables the bars.
        disableProperty().bind(controller.getSpectrumView().disableProperty());

        // Zoom-to-bars direction: the visible amount is set before the value, and the unit
        // increment is a tenth of the visible span. Setting a bar's value fires scrollListener,
        // which returns at once because syncing is true, so no zoom is reapplied.
        viewportListener = new ChangeListener<ZoomRange>() {
            public void changed(final ObservableValue<? extends ZoomRange> value, final ZoomRange oldValue, final ZoomRange newValue) {
                if (GraphScrollPane.this.syncing) return;

                try {
                    GraphScrollPane.this.syncing = true;

                    ZoomRange range = newValue;

                    double horizontalWidth = range.getWidth();
                    horizontalScrollBar.setVisibleAmount(horizontalWidth);
                    double horizontalScrollValue = GraphScrollPane.toScrollValue(range.getCenterX(), horizontalWidth);
                    horizontalScrollBar.setValue(horizontalScrollValue);
                    horizontalScrollBar.setUnitIncrement(horizontalWidth * 0.1);

                    double verticalHeight = range.getHeight();
                    verticalScrollBar.setVisibleAmount(verticalHeight);
                    double verticalScrollValue = toScrollValue(range.getCenterY(), verticalHeight);
                    verticalScrollBar.setValue(verticalScrollValue);
                    verticalScrollBar.setUnitIncrement(verticalHeight * 0.1);

                } finally {
                    GraphScrollPane.this.syncing = false;
                }
            }
        };
        zoomController.zoomStateProperty().addListener(viewportListener);
        // Runs once with the current zoom so the bars match the viewport before any zoom change
        // arrives.
        viewportListener.changed(null, null, zoomController.getZoom());

        // Bars-to-zoom direction, shared by both bars. The bar is told apart by comparing the
        // observable with the horizontal bar's value property. Only the center on that bar's axis
        // moves; the width, the height and the other center are kept from the current zoom.
        scrollListener = new ChangeListener() {
            public void changed(final ObservableValue value, final Object oldValue, final Object newValue) {
                if (GraphScrollPane.this.syncing) return;

                try {
                    GraphScrollPane.this.syncing = true;

                    // if the value of the scrollbar changed then compute the new viewport and apply it
                    final boolean horizontal = (value == horizontalScrollBar.valueProperty());

                    ZoomRange range = zoomController.getZoom();
                    double scrollValue = fromScrollValue(((Number) newValue).doubleValue(), horizontal ?
                                                                                          range.getWidth() : range.getHeight());

                    ZoomRange newRange = horizontal ? range.withCenter(scrollValue, range.getCenterY()) : range.withCenter(range.getCenterX(), scrollValue);
                    zoomController.applyZoom(newRange, ZoomController.ZoomMode.SERIAL, false);
                } finally {
                    GraphScrollPane.this.syncing = false;
                }
            }
        };
        horizontalScrollBar.valueProperty().addListener(scrollListener);
        verticalScrollBar.valueProperty().addListener(scrollListener);

        // While the overlay is on, takes a new snapshot of the canvas. The existing WritableImage
        // is passed in for reuse only if its size still equals the canvas size; otherwise null is
        // passed so snapshot allocates a fresh image. The image view is shown exactly when the
        // overlay is on.
        snapshotListener = new ChangeListener() {
            public void changed(final ObservableValue value, final Object oldValue, final Object newValue) {
                if (isOverlayVisible()) {
                    WritableImage i = (WritableImage) snapshotView.getImage();

                    boolean reuse = i != null;
                    reuse = reuse && (spectrumView.getHeight() == i.getHeight());
                    reuse = reuse && (spectrumView.getWidth() == i.getWidth());

                    snapshotView.setImage(spectrumView.snapshot(new SnapshotParameters(), reuse ? i : null));
                }
                snapshotView.setVisible(isOverlayVisible());
            }
        };
        // Runs once before the listener is attached, so the image view's visibility matches the
        // overlay's starting value.
        snapshotListener.changed(null, null, null);
        overlayProperty().addListener(snapshotListener);

        // Asks the overlay's flag binding to refresh whenever the pane's width or height changes.
        sizeListener = new ChangeListener() {
            @Override
            public void changed(final ObservableValue value, final Object oldValue, final Object newValue) {
                GraphScrollPane.this.overlay.sourceListener.refresh();
            }
        };
        heightProperty().addListener(sizeListener);
        widthProperty().addListener(sizeListener);
    }

    private void removeListeners() {
        SpectrumPlotCanvas spectrumView = controller.getSpectrumView();

        spectrumView.focusedProperty().removeListener(canvasFocusListener);
        GraphScrollPane.this.focusedProperty().removeListener(paneFocusListener);
        disableProperty().unbind();

        spectrumView.getZoomController().zoomStateProperty().removeListener(viewportListener);
        horizontalScrollBar.valueProperty().removeListener(scrollListener);
        verticalScrollBar.valueProperty().removeListener(scrollListener);
    }

    /**
     * Puts the bars at the right and bottom and stacks the snapshot view over the canvas in the
     * center. The view is unmanaged, placed at the origin and sized to the canvas, so it covers
     * the canvas exactly. Being mouse transparent, it lets mouse events pass through to the
     * canvas.
     */
    private void setupLayout() {
        SpectrumPlotCanvas spectrumView = controller.getSpectrumView();

        // Setup the viewScroll pane and set the scroll bar values.
        verticalScrollBar.setOrientation(Orientation.VERTICAL);
        horizontalScrollBar.setOrientation(Orientation.HORIZONTAL);
        setRight(verticalScrollBar);
        setBottom(horizontalScrollBar);

        // set up the image snapshot
        snapshotView.fitHeightProperty().bind(spectrumView.heightProperty());
        snapshotView.fitWidthProperty().bind(spectrumView.widthProperty());
        snapshotView.setVisible(false);
        snapshotView.setMouseTransparent(true);
        snapshotView.setManaged(false);
        snapshotView.setLayoutX(0);
        snapshotView.setLayoutY(0);

        setCenter(new StackPane(spectrumView, snapshotView));

        // Deferred because the vertical bar has no width until it has been laid out; the right
        // margin then stops the horizontal bar short of the corner below the vertical bar.
        controller.runLater(() -> BorderPane.setMargin(horizontalScrollBar, new Insets(0, verticalScrollBar.getWidth(), 0, 0)));

        // Set up the scroll bars against the full zoom range
        verticalScrollBar.disableProperty().bind(disableProperty());
        verticalScrollBar.setFocusTraversable(false);
        // Both bars span the full zoom range, so their values live in the same coordinates as the
        // zoom centers.
        verticalScrollBar.setMin(ZoomRange.FULL.getMinY());
        verticalScrollBar.setMax(ZoomRange.FULL.getMaxY());

        horizontalScrollBar.disableProperty().bind(disableProperty());
        horizontalScrollBar.setFocusTraversable(false);
        horizontalScrollBar.setMin(ZoomRange.FULL.getMinX());
        horizontalScrollBar.setMax(ZoomRange.FULL.getMaxX());
    }

    /*
     * Converts a viewport center position and visible amount into a scroll bar value,
     * S = (P - H/2) / (1 - H). A fully visible axis (H = 1) maps to the middle, 0.5.
     */
    private static double toScrollValue(final double position, final double visibleAmount) {
        // Scroll value 0 maps to a center of H/2 and scroll value 1 maps to a center of 1 - H/2,
        // so at either end of the bar the viewport's edge meets the end of the axis. For example,
        // a center of 0.9 with H = 0.2 gives (0.9 - 0.1) / 0.8 = 1.0.
        return (visibleAmount == 1.0) ? 0.5 : (position - visibleAmount / 2) / (1.0 - visibleAmount);
    }

    /*
     * Inverse of toScrollValue: computes the viewport center from the scroll value and
     * visible amount, P = S - S*H + H/2.
     */
    private static double fromScrollValue(final double value, final double visibleAmount) {
        // Worked back from the example above: S = 1.0 and H = 0.2 give 1.0 - 0.2 + 0.1 = 0.9.
        return value - value * visibleAmount + visibleAmount / 2;
    }

    public final BooleanProperty overlayProperty() {
        return overlay;
    }

    /**
     * Each caller names its own flag and sets or clears it. The flag must not be null or empty.
     */
    public final void setOverlayFlag(final boolean visible, final String flag) {
        Preconditions.checkArgument(!StringUtils2.isNullOrEmpty(flag));
        overlay.setFlag(flag, visible);
    }

    public final boolean isOverlayVisible() {
        assert overlay.getValue() != null;
        return overlayProperty().getValue();
    }

    /**
     * A boolean property whose value is driven by a FlagBinding: setFlag sets or clears named
     * flags, and the binding's onChanged callback writes the result into the property. The
     * constructor seeds the value from isSet().
     */
    private final static class OverlayFlagProperty extends SimpleBooleanProperty {

        private final FlagBinding sourceListener = new FlagBinding() {
            @Override
            public void onChanged(final boolean enabled) {
                OverlayFlagProperty.this.setValue(enabled);
            }
        };

        private OverlayFlagProperty() {
            setValue(sourceListener.isSet());
        }

        public final void setFlag(final String flag, final boolean value) {
            if (value) {
                sourceListener.set(flag);
            } else {
                sourceListener.clear(flag);
            }
        }
    }
}
