/*
 * Shows the magnet frequency, the pH and the cursor location of the graph's spectrum in three
 * labels. The cursor location is converted into the graph's current x and y units. Listeners on
 * the canvas (mouse position and overzoom events), on the graph state (scale, select-region mode
 * and spectrum changes) and on the spectrum observer (magnet frequency and pH) refresh the labels
 * or post messages. Mouse moves and spectrum changes only schedule a CoalescingTask, and the
 * location label is rebuilt in its run. dispose removes the listeners that addListeners attached.
 */
package bratenia.ccma.graph.view;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.convert.Spectrum;
import bratenia.ccma.app.ui.markup.format.NumberFormatter;
import bratenia.ccma.graph.view.GraphState.GraphProperty;
import bratenia.ccma.zoom.ZoomableView;
import bratenia.ccma.core.module.status.BaseStatusBar;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.core.units.YScale;
import bratenia.utils.events.CoalescingTask;

import com.google.common.base.Preconditions;

import java.text.NumberFormat;

import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.control.Label;

/**
 * Status bar for the graph view, showing the magnet frequency, the pH and the cursor location.
 */
public class GraphStatusBar extends BaseStatusBar {

    /**
     * Fixed formats for the magnet frequency and pH labels, shared by every status bar.
     */
    private static final NumberFormat frequencyFormat = AppDefaults.DecimalFormats.getFormat();
    private static final NumberFormat phFormat = AppDefaults.PhFormats.getFormat();

    /**
     * Per-instance formatters, because updateLocationLabel resets their resolution on each update.
     */
    private final NumberFormatter frequencyFormatter;
    private final NumberFormatter phFormatter;

    private EventHandler overZoomHandler;
    private ChangeListener pointListener = null;
    private StateListener modeListener = null;
    private Spectrum.Listener statusListener = null;

    private final Label locationLabel = new Label();
    private final Label magnetFreqLabel = new Label();
    private final Label phLabel = new Label();

    private final GraphView controller;
    private Point2D cursorPoint = null;

    /** Shows the text on the label, sized to keep its place in the bar. */
    protected final void setLabelText(final javafx.scene.control.Label label, final String text) {
        label.setText(text);
        // Keeping the minimum width at the preferred size stops the bar from squeezing the label
        // below the width of its text.
        label.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
    }

    protected GraphStatusBar(final GraphView controller) {
        Preconditions.checkNotNull(controller);

        this.controller = controller;

        // Formatters for the cursor location values
        frequencyFormatter = new NumberFormatter(1, 8);
        phFormatter = new NumberFormatter(1, 6);

        // Initialize the labels with a dummy string so we get the correct size for them
        initLabel(magnetFreqLabel, CommonMessages.printf(CommonMessages.graphMagnetFreqStatusBarText$, frequencyFormat.format(1000)));
        initLabel(phLabel, CommonMessages.printf(CommonMessages.graphPHStatusBarText$, phFormat.format(10)));
        // The sample location uses wide values and unit labels, so the location label starts wide
        // enough for real readings.
        initLabel(locationLabel, CommonMessages.printf(CommonMessages.graphLocationStatusBarText$, "-10000", " ppm", "-10000", " si"));

        getItems().setAll(magnetFreqLabel, phLabel, locationLabel);

        addListeners();
    }

    @Override
    public void dispose() {
        removeListeners();
        super.dispose();
    }

    private void addListeners() {

        final SpectrumPlotCanvas spectrumView = controller.getSpectrumView();

        // Display the overzoom message when the spectrumView reports an overzoom
        overZoomHandler = (EventHandler<ZoomableView.OverzoomEvent>) event -> showMessage(CommonMessages.graphOverZoomedStatusBarText$);
        spectrumView.addEventHandler(ZoomableView.OverzoomEvent.OVERZOOM_TYPE, overZoomHandler);

        final CoalescingTask locationTask = new CoalescingTask() {
            @Override
            public void run() {
                GraphStatusBar.this.updateLocationLabel();
            }
        };

        // Keeps only the newest mouse point; the scheduled task reads it when it runs.
        pointListener = (value, oldValue, newValue) -> {
            cursorPoint = (Point2D) newValue;
            locationTask.schedule();
        };
        spectrumView.mousePositionProperty().addListener(pointListener);

        final GraphState graphState = controller.getGraphModelProvider();

        // Scale changes post a message naming the new unit, but select-region mode posts one only
        // on entering the mode. A new spectrum clears the cursor point, so the location label goes
        // blank until the mouse moves, and the frequency and pH labels are refreshed.
        modeListener = property -> {
            String msg = null;

            if (GraphProperty.XSCALE.equals(property)) {
                msg = CommonMessages.printf(CommonMessages.graphSetXScaleStatusBarText$, graphState.getXUnit().getLabel());
                showMessage(msg);
            } else if (GraphProperty.YSCALE.equals(property)) {
                msg = CommonMessages.printf(CommonMessages.graphSetYScaleStatusBarText$, graphState.getYUnit().getLabel());
                showMessage(msg);
            } else if (GraphProperty.SELECT_REGION_MODE.equals(property)) {
                if (graphState.isSelectRegionMode()) {
                    msg = CommonMessages.graphSelectRegionStatusBarText$;
                    showMessage(msg);
                }
            } else if (GraphProperty.SPECTRUM.equals(property)) {
                cursorPoint = null;

                locationTask.schedule();
                updateMagnetFreqLabel();
                updatePhLabel();
            }
        };
        graphState.addListener(modeListener, GraphProperty.XSCALE, GraphProperty.YSCALE, GraphProperty.SELECT_REGION_MODE, GraphProperty.SPECTRUM);

        statusListener = (source, property) -> {
            if (property.equals(Spectrum.Property.MAGNET_FREQ))
                updateMagnetFreqLabel();
            else if (property.equals(Spectrum.Property.PH))
                updatePhLabel();
        };
        // Magnet frequency and pH changes come from the spectrum observer rather than from the
        // graph state.
        final SpectrumSelectionObserver provider = graphState.createView();
        provider.addListener(statusListener, Spectrum.Property.MAGNET_FREQ, Spectrum.Property.PH);
    }

    private void removeListeners() {
        final SpectrumPlotCanvas spectrumView = controller.getSpectrumView();
        final GraphState graphState = controller.getGraphModelProvider();

        spectrumView.removeEventHandler(ZoomableView.OverzoomEvent.OVERZOOM_TYPE, overZoomHandler);
        spectrumView.mousePositionProperty().removeListener(pointListener);
        graphState.removeListener(modeListener);
        // createView is called again here, so the listener is only removed if this returns the
        // same observer as in addListeners; the default chain does, because getSelectionObserver
        // creates one observer and then keeps returning it.
        graphState.createView().removeListener(statusListener);
    }

    /**
     * The canvas point is first mapped into visible plot coordinates. The canvas's x and y
     * resolution, in points, is converted into display units and set as each formatter's
     * resolution, so the printed digits follow the current zoom. The point's coordinates are then
     * converted from points into the current units.
     */
    private void updateLocationLabel() {
        String text;
        final SpectrumPlotCanvas spectrumView = controller.getSpectrumView();
        final GraphState graphState = controller.getGraphModelProvider();
        final SpectralAxis spectrum = graphState.getSpectrum();

        if (cursorPoint == null || spectrum == null) {
            text = "";
        } else {
            Point2D cp = spectrumView.toVisiblePoint(new Point2D(cursorPoint.getX(), cursorPoint.getY()));
            final Unit xUnit = graphState.getXUnit();
            final YScale yUnit = graphState.getYUnit();

            double intensity = spectrum.convertYDelta(YScale.PTS, yUnit, spectrumView.getYResolution());
            double frequency = spectrum.convertXDelta(Unit.PTS, xUnit, spectrumView.getXResolution());

            frequencyFormatter.setResolution(frequency);
            phFormatter.setResolution(intensity);

            double x = spectrum.convertX(Unit.PTS, xUnit, cp.getX());
            double y = spectrum.convertY(YScale.PTS, yUnit, cp.getY());

            text = CommonMessages.printf(CommonMessages.graphLocationStatusBarText$, frequencyFormatter.format(x), xUnit.getLabel(), phFormatter.format(y), yUnit.getLabel());
        }

        locationLabel.setText(text);
    }

    private void updateMagnetFreqLabel() {

        String text;
        GraphState graphState = controller.getGraphModelProvider();
        SpectralAxis spectrum = graphState.getSpectrum();

        // With no spectrum the label is blanked, not left showing the last value.
        if (spectrum == null) {
            text = "";
        } else {
            double freq = spectrum.getMagnetFrequency();
            text = CommonMessages.printf(CommonMessages.graphMagnetFreqStatusBarText$, frequencyFormat.format(freq));
        }
        magnetFreqLabel.setText(text);
    }

    private void updatePhLabel() {

        String text;

        GraphState graphState = controller.getGraphModelProvider();
        SpectralAxis spectrum = graphState.getSpectrum();

        // As with the frequency label, no spectrum means an empty label.
        if (spectrum == null) {
            text = "";
        } else {
            double ph = spectrum.getPh().getValue();
            text = CommonMessages.printf(CommonMessages.graphPHStatusBarText$, phFormat.format(ph));
        }
        phLabel.setText(text);
    }
}
