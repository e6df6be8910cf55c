/*
 * Draws one overlay's curve on the graph, mapping its values through a calibration transform onto
 * the reference spectrum's axis. The constructor ties the line to its overlay and registers four
 * listeners: overlay load and removal, the overlay's amount, spectrum tracker properties, and the
 * graph's spectrum state. Each of these listeners calls refresh. refresh reconfigures the one
 * CalibrationTransform from the overlay spectrum, the reference spectrum and the cached amount,
 * then updates the path. getExtrema returns that same transform, and reset unregisters the
 * listeners.
 */
package bratenia.ccma.overlay;

import bratenia.ccma.chart.pathoverlay.ExtremaPathRenderer;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.convert.Spectrum;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.stack.overlay.AmountListener;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.workload.Curve;
import bratenia.ccma.workload.FrequencyTransform;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

/**
 * line renderer for an overlay.
 */

public final class OverlayLine extends ExtremaPathRenderer {

    private final OverlayContext model;
    /**
     * The overlay drawn here; listeners compare incoming overlays against it with equals and
     * ignore all others.
     */
    private final Overlay range;

    /**
     * A single instance per line, reconfigured in place by refresh and returned by getExtrema.
     */
    private final CalibrationTransform transform = new CalibrationTransform();

    private OverlayListener overlayListener;
    private AmountListener intensityListener;
    private StateListener spectrumListener;
    private Spectrum.Listener propertyListener;

    /**
     * Constructor
     *
     * @param model the {@code OverlayContext}
     * @param range the {@code Overlay} that this line represents
     */
    public OverlayLine(OverlayContext model, Overlay range) {
        super(model);
        Preconditions.checkArgument(model != null);
        Preconditions.checkArgument(range != null);

        // cache members
        this.model = model;
        this.range = range;

        // initialize path specs
        setCachingEnabled(true);
        WidgetPane.setWidgetIndex(this, 25);

        // set the range associated with this line
        setOverlay(this.range);
        // the overlay is its legend line, whose colour and visibility the line takes
        setLineId(this.range);

        initListeners();

        // set initial values
        refresh();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        // Listeners are removed first so that model events after reset no longer call refresh on
        // this line.
        removeListeners();
        super.reset();
    }

    private void initListeners() {
        overlayListener = new OverlayListener() {
            @Override
            public void onOverlayLoaded(Overlay range, String name, SpectralAxis spectrum, Path filePath) {
                if (range.equals(OverlayLine.this.range))
                    refresh();
            }

            @Override
            public void onOverlayRemoved(Overlay range) {
                if (range.equals(OverlayLine.this.range))
                    refresh();
            }
        };

        model.getState().getOverlays().addListener(overlayListener);

        intensityListener = new AmountListener() {

            // The overall amount change is ignored; only per-overlay changes for this line's
            // overlay refresh it.
            @Override
            public void onAmountChanged(double amount) {
            }

            @Override
            public void onAmountChanged(Overlay range, double amount) {
                if (range.equals(OverlayLine.this.range))
                    refresh();
            }
        };

        model.getState().getOverlayCache().addListener(intensityListener);

        propertyListener = (vector, property) -> refresh();

        // A change to any of these five spectrum properties refreshes the line, whichever one
        // changed.
        model.getState().getSpectrumTracker().addPropertyListener(propertyListener,
                Spectrum.Property.CALIB_PEAK, Spectrum.Property.PH, Spectrum.Property.MAGNET_FREQ,
                Spectrum.Property.FREQ_DOMAIN_SIZE, Spectrum.Property.SPECTRAL_WIDTH);

        spectrumListener = state -> refresh();

        // A change of the graph's SPECTRUM property refreshes the line as well.
        model.getState().addStateListener(spectrumListener, GraphState.GraphProperty.SPECTRUM);

    }

    private void removeListeners() {
        final OverlayState state = model.getState();
        state.getOverlays().removeListener(overlayListener);
        state.getOverlayCache().removeListener(intensityListener);
        state.getSpectrumTracker().removePropertyListener(propertyListener);
        state.removeStateListener(spectrumListener);
    }

    private void refresh() {
        // cache members
        final OverlayModel model1 = model.getState().getOverlays();

        // update the frequency transform
        if (model1.containsOverlay(range)) {
            final SpectralAxis spectrum = model1.getSpectrum(range);
            final SpectralAxis reference = model.getState().getReferenceSpectrum();
            // The cached amount becomes the baseline added to every transformed value; configure
            // rejects a negative amount.
            double height = model.getState().getOverlayCache().getAmount(range);
            transform.configure(spectrum, reference, height);
        } else {
            // When the overlay is no longer in the model, the frequency data is cleared, scale
            // becomes 1, offset 0 and baseline 0.
            transform.configure(null, null, 0);
        }

        // update path
        updatePath();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Curve getExtrema(Range range) {
        // response range is ignored
        assert (transform != null);
        // The requested range is ignored; the same transform serves every range.
        return transform;
    }


    /**
     * Handles calibration of overlay curves
     */
    private class CalibrationTransform extends FrequencyTransform {
        private double scale;
        private double offset;
        private double gain;
        private double baseline;

        /**
         * Constructor
         */
        CalibrationTransform() {
            // Starts with no frequency data; configure supplies it on each refresh.
            super(null);
        }

        /**
         * Configures the transform from the overlay spectrum onto the reference spectrum.
         */
        public void configure(SpectralAxis spectrum, SpectralAxis reference, double height) {
            Preconditions.checkArgument(height >= 0);

            if ((spectrum != null) && (reference != null)) {
                setFrequencyData(spectrum.getFreqData());
                // The size ratio is cast to double so it is not truncated by integer division. For
                // example, widths 10 and 5, equal frequencies, and sizes 1024 and 2048 give 2 * 1
                // * 0.5 = 1.
                scale = (reference.getWidth() / spectrum.getWidth())
                        * (spectrum.getFrequency() / reference.getFrequency())
                        * ((double) spectrum.getSize() / reference.getSize());
                // Chosen so that scale * reference origin + offset equals the overlay's origin
                // ppm.
                offset = spectrum.getOriginPpm() - (scale * reference.getOriginPpm());
                gain = (reference.getSiWidth() / spectrum.getSiWidth());
            } else {
                setFrequencyData(null);
                scale = 1.0;
                offset = 0.0;
            }
            this.baseline = height;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public double transform(double response) {
            // A response is first mapped onto the overlay axis, then passed through the base
            // transform, then scaled by gain and lifted by baseline. For example, with gain 2,
            // baseline 3 and a base result r, the value is 2r + 3.
            return super.transform(scale * response + offset) * gain + baseline;
        }
    }
}
