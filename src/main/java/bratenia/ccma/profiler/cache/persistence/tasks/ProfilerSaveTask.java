package bratenia.ccma.profiler.cache.persistence.tasks;

import bratenia.ccma.analysis.io.cnx.CnxFile;
import bratenia.ccma.analysis.io.cnx.CnxFileIo;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.document.state.DocumentSaveTask;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.overlaylines.OverlayLines;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.utils.events.FxThreads;

import java.nio.file.Path;

/**
 * Writes the Profiler's spectrum, its details and its profile (metaprofile) to the CNX file of the
 * document, or to another file that then becomes the document's file, and marks the document saved.
 */
public final class ProfilerSaveTask extends DocumentSaveTask {
    private final ProfilerApplication profiler;
    private final Path target;

    public ProfilerSaveTask(ProfilerApplication profiler) {
        this(profiler, null);
    }

    /**
     * @param target the file to save to instead of the document's own, or null
     */
    public ProfilerSaveTask(ProfilerApplication profiler, Path target) {
        super(profiler);
        this.profiler = profiler;
        this.target = target;
    }

    @Override
    protected boolean save() {
        final OverlayLines state = profiler.getState2();
        final DocumentState.DocumentFile file = state.getDocumentFile();
        final SpectralAxis axis = state.getSpectralAxis();
        final Path path = target != null ? target : file == null ? null : file.getPath();
        if (path == null || axis == null || (target == null && !state.isDirty())) {
            return path != null && axis != null;
        }
        final boolean written = write(path);
        if (written) {
            profiler.getSpectrumCache().invalidate(path);
            FxThreads.runOnFxThread(() -> {
                if (target != null) {
                    state.setFile(new DocumentState.DocumentFile(target, true));
                }
                state.setDirty(false);
            });
        }
        return written;
    }

    @Override
    protected boolean write(final Path path) {
        final OverlayLines state = profiler.getState2();
        final SpectralAxis axis = state.getSpectralAxis();
        return axis != null && CnxFileIo.writeCnx(path, new CnxFile(state.getDetails(), axis, state.getMetaprofile()));
    }
}
