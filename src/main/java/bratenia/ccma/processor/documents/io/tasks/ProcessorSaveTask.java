package bratenia.ccma.processor.documents.io.tasks;

import bratenia.ccma.analysis.io.cnx.CnxFile;
import bratenia.ccma.analysis.io.cnx.CnxFileIo;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.document.state.DocumentSaveTask;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;
import bratenia.utils.events.FxThreads;

import java.nio.file.Path;

/**
 * Writes the processor's spectrum, with its details and metaprofile, to the CNX file of the
 * document, and marks the document saved; with no spectrum open there is nothing to save.
 */
public final class ProcessorSaveTask extends DocumentSaveTask {

    private final ProcessorController processor;

    public ProcessorSaveTask(ProcessorController processor) {
        super(processor);
        this.processor = processor;
    }

    @Override
    protected boolean save() {
        final OverlayLinesProcessor settings = processor.getProcessorSettings();
        final DocumentState.DocumentFile file = settings.getFile();
        final SpectralAxis axis = settings.getSpectralAxis();
        if (file == null || axis == null) {
            return true; // no spectrum open (e.g. closed after an edit): nothing to save
        }
        final boolean written = write(file.getPath());
        if (written) {
            settings.setDirty(false);
            settings.setSavedFile(file); // Send to Profiler hands on this file as it is
            FxThreads.runAndWait(() -> { }); // it is marked saved on the FX thread before a next task (e.g. close) asks
        }
        return written;
    }

    @Override
    protected boolean write(final Path path) {
        final OverlayLinesProcessor settings = processor.getProcessorSettings();
        final SpectralAxis axis = settings.getSpectralAxis();
        return axis != null && CnxFileIo.writeCnx(path, new CnxFile(settings.getDetails(), axis, settings.getMetaprofile()));
    }
}
