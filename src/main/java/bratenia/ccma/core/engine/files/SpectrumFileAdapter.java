package bratenia.ccma.core.engine.files;

import bratenia.ccma.convert.Spectrum;

import java.nio.file.Path;

/**
 * A {@link SpectrumFileListener} for listeners interested in only some events: the events it does
 * not override are ignored.
 */
public abstract class SpectrumFileAdapter implements SpectrumFileListener {

    @Override
    public void fileLoaded(SpectrumFile file, String name, Spectrum spectrum, Path path) {
        // ignored unless overridden
    }

    @Override
    public void fileRemoved(SpectrumFile file) {
        // ignored unless overridden
    }
}
