/*
 * Keeps one event bus of spectrum listeners attached to whichever spectrum the graph state holds,
 * so listeners registered once keep hearing from each new spectrum. The observer watches the
 * state's SPECTRUM property; on each change it detaches the bus from the old spectrum's events and
 * attaches it to the new one. addListener and removeListener update the bus and, when a spectrum
 * is bound, that spectrum directly. The property and data add/remove methods all route through
 * these two.
 */
package bratenia.ccma.graph.view;

import bratenia.ccma.analysis.app.source.DataSource;
import bratenia.ccma.convert.Spectrum;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.observer.PropertyObserver;
import bratenia.utils.events.EventBus;

public class SpectrumSelectionObserver extends PropertyObserver implements DataSource {
    private final GraphState graphModel;
    private SpectralAxis spectrum;
    private final EventBus listeners = new EventBus();

    public SpectrumSelectionObserver(GraphState chartModel) {
        super(chartModel);
        this.graphModel = chartModel;
        observe(GraphState.GraphProperty.SPECTRUM);
    }

    @Override
    public synchronized void dispose() {
        // Every listener must already be removed; the bus is then detached from the last bound
        // spectrum and the field cleared before the superclass is disposed.
        listeners.checkNoListeners();
        if (spectrum != null) {
            spectrum.getEvents().detach(listeners);
        }
        spectrum = null;
        super.dispose();
    }

    @Override
    protected boolean propertyChanged(Object propertyKey) {
        // Returns true only for the SPECTRUM key, so any extra keys observed through the protected
        // bindSpectrum overload are reported as not handled here.
        boolean bound = false;
        if (GraphState.GraphProperty.SPECTRUM.equals(propertyKey)) {
            // This no-argument call resolves to the private rebinding method, not the varargs
            // overload, because Java picks a fixed-arity match before a varargs one.
            bindSpectrum();
            bound = true;
        }

        return bound;
    }

    public synchronized void addListener(Spectrum.Listener listener, Object... propertyKeys) {
        listeners.subscribeWithFlag(false, listener, propertyKeys);
        if (spectrum != null) {
            spectrum.addListener(listener, propertyKeys);
        }
    }

    public synchronized void removeListener(Spectrum.Listener listener, Object... propertyKeys) {
        listeners.unsubscribe(listener, propertyKeys);
        if (spectrum != null) {
            spectrum.removeListener(listener, propertyKeys);
        }
    }

    /** The spectrum followed now, or null. */
    public final synchronized SpectralAxis getCurrentSpectrum() {
        return spectrum;
    }

    public void addPropertyListener(Spectrum.Listener listener, Object... propertyKeys) {
        addListener(listener, propertyKeys);
    }

    public void removePropertyListener(Spectrum.Listener listener, Object... propertyKeys) {
        removeListener(listener, propertyKeys);
    }

    public void addDataListener(Spectrum.Listener listener, Object... propertyKeys) {
        addListener(listener, propertyKeys);
    }

    public void removeDataListener(Spectrum.Listener listener, Object... propertyKeys) {
        removeListener(listener, propertyKeys);
    }

    /** Also follows the given keys of the model; a subclass handles them in acceptState. */
    protected final void bindSpectrum(Object... propertyKeys) {
        observe(propertyKeys);
    }

    // moves the listener bus from the previous spectrum to the current one
    private synchronized void bindSpectrum() {
        // When the state now has no spectrum, the bus is only detached and stays unattached until
        // the next SPECTRUM change.
        SpectralAxis newSpectrum = graphModel.getSpectrum();
        if (spectrum != null) {
            spectrum.getEvents().detach(listeners);
        }
        if (newSpectrum != null) {
            newSpectrum.getEvents().attach(listeners);
        }

        spectrum = newSpectrum;
    }
}
