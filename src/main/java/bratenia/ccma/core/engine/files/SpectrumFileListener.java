package bratenia.ccma.core.engine.files;

import bratenia.ccma.convert.Spectrum;

import java.nio.file.Path;

/**
 * Told when a {@link SpectrumFileList} gains or loses a file. Called on the thread that changed the
 * list.
 */
public interface SpectrumFileListener {

    /**
     * A file was read and added to the list.
     *
     * @param file the new entry
     * @param name the name it is shown under
     * @param spectrum the spectrum read from it
     * @param path the file it was read from
     */
    void fileLoaded(SpectrumFile file, String name, Spectrum spectrum, Path path);

    /** A file was removed from the list. */
    void fileRemoved(SpectrumFile file);
}
