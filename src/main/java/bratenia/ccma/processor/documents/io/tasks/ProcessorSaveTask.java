package bratenia.ccma.processor.documents.io.tasks;

import bratenia.ccma.analysis.io.cnx.CnxFile;
import bratenia.ccma.analysis.io.cnx.CnxFileIo;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.document.state.DocumentSaveTask;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;
import bratenia.utils.events.FxThreads;

/**
 * Writes the processor's spectrum, with its details and metaprofile, to the CNX file of the
 * document, and marks the document saved.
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
            return false;
        }
        final boolean written = CnxFileIo.writeCnx(file.getPath(), new CnxFile(settings.getDetails(), axis, settings.getMetaprofile()));
        if (written) {
            FxThreads.runOnFxThread(() -> settings.setDirty(false));
        }
        return written;
    }
}
