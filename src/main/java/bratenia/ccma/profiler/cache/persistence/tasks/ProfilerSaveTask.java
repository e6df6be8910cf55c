package bratenia.ccma.profiler.cache.persistence.tasks;

import bratenia.ccma.analysis.io.cnx.CnxFile;
import bratenia.ccma.analysis.io.cnx.CnxFileIo;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.document.state.DocumentWriteTask;
import bratenia.ccma.overlaylines.OverlayLines;
import bratenia.ccma.profiler.ProfilerApplication;

import java.nio.file.Path;

/**
 * Writes the Profiler's spectrum, its details and its profile (metaprofile) to the CNX file of the
 * document, or to another file that then becomes the document's file (see the base).
 */
public final class ProfilerSaveTask extends DocumentWriteTask<OverlayLines, SpectralAxis> {

    public ProfilerSaveTask(ProfilerApplication profiler) {
        this(profiler, null);
    }

    /**
     * @param target the file to save to instead of the document's own, or null
     */
    public ProfilerSaveTask(ProfilerApplication profiler, Path target) {
        super(profiler, target, profiler::getOverlayLines, OverlayLines::getSpectralAxis, axis -> axis, (axis, path) -> {
            final OverlayLines state = profiler.getOverlayLines();
            final boolean written = CnxFileIo.writeCnx(path, new CnxFile(state.getDetails(), axis, state.getMetaprofile()));
            profiler.getSpectrumCache().invalidate(path);
            return written;
        });
    }
}
