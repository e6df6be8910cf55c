package bratenia.ccma.chart.pathoverlay;

import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.graph.view.SpectrumSelectionObserver;
import bratenia.ccma.workload.Curve;
import bratenia.ccma.workload.FrequencyTransform;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.convert.DataSpectrum;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.convert.Spectrum;
import bratenia.utils.range.Range;

/**
 * A ExtremaPathRenderer that plots the frequency data of the current spectrum.
 *
 * @see bratenia.ccma.chart.pathoverlay.ExtremaPathRenderer ExtremaPathRenderer
 */
public class SpectrumPathRenderer extends ExtremaPathRenderer
{
    // Extrema of the current spectrum's frequency data.
    private final FrequencyTransform fallbackExtrema = new FrequencyTransform(null);
    /**
     * Kept so removeListeners can unregister the exact instances added.
     */
    private StateListener spectrumListener;
    private Spectrum.Listener freqDataListener;

    /**
     * Constructs a new instance and makes the plotted extrema correspond to the spectrum set
     * as the spectrum for {@code parent}.
     * 
     * @param parent the view hosting this node. May not be null.
     * 
     * @throws IllegalArgumentException if {@code parent} is null or has no graph model or spectrum view
     */
    public SpectrumPathRenderer( GraphView parent )
    {
        // Tracking must be on and listeners installed before the first refresh so no spectrum
        // change is missed.
        super(parent, false);
        this.setStateTracking(true);
        this.installListeners();
        this.refresh();
    }

    /**
     * Removes the listeners of this node before resetting.
     */
    @Override
    public void reset()
    {
        // Listeners go first so no refresh is requested on a node being reset.
        this.removeListeners();
        super.reset();
    }

    /**
     * Installs the listeners provided by this node.
     */
    private void installListeners()
    {
        GraphState model = this.getChartEvents();
        // removeListeners calls createView again and removes from that view, so removal depends on
        // both calls reaching the same listeners.
        SpectrumSelectionObserver view = model.createView();

        this.spectrumListener = event -> {
            // The listener is registered for SPECTRUM only; this check guards against other
            // properties being delivered.
            if(event.equals(GraphState.GraphProperty.SPECTRUM)){
                this.refresh();
            }
        };
        model.addStateListener(this.spectrumListener, GraphState.GraphProperty.SPECTRUM);

        this.freqDataListener = (source, kind) -> {
            if(DataSpectrum.DataKind.FREQ_DATA.equals(kind)) {
                this.refresh();
            }
        };
        view.addDataListener(this.freqDataListener, DataSpectrum.DataKind.FREQ_DATA);
    }

    /**
     * Removes any listeners registered in {@link #installListeners() installListeners}.
     */
    private void removeListeners()
    {
        GraphState model = this.getChartEvents();
        SpectrumSelectionObserver view = model.createView();
        model.removeStateListener(this.spectrumListener);
        view.removeDataListener(this.freqDataListener);
    }

    /**
     * Sets fallbackExtrema to the current spectrum's data or null if there isn't a spectrum set.
     */
    private void refresh()
    {
        SpectralAxis spectrum = this.getChartEvents().getSpectrum();
        // The same FrequencyTransform instance is kept and its data is replaced, so getExtrema
        // always returns one object.
        this.fallbackExtrema.setData((spectrum == null ? null : spectrum.getFrequencyData()));
        this.requestRefresh();
    }

    /**
     * @return the data that could be plotted in the containing SpectrumPlotCanvas's viewport area
     */
    @Override
    public final Curve getExtrema(Range visibleXs)
    {
        assert(this.fallbackExtrema != null);
        // A null data set gives a curve on which buildPath and distance queries then run.
        return this.fallbackExtrema;
    }
}
