package bratenia.ccma.analysis.app.source;

import bratenia.ccma.convert.Spectrum;

/**
 * What a document's operations read the shown spectrum's data and changes from: listeners of its
 * properties (a {@link Spectrum.Property} or data kind) keep hearing them while the document lives.
 */
public interface DataSource {
    void addListener(Spectrum.Listener listener, Object... propertyKeys);

    void removeListener(Spectrum.Listener listener, Object... propertyKeys);
}
