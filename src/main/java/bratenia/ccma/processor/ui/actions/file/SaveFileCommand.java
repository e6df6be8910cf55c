package bratenia.ccma.processor.ui.actions.file;

import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.document.state.DocumentSaveTask;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.processor.documents.io.tasks.ProcessorSaveTask;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;
import bratenia.ccma.ui.alert.CannotSaveNotice;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.utils.events.FxThreads;
import bratenia.utils.files.FileUtils;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

/**
 * Saves the processor's spectrum as CNX. Save As, or saving a spectrum that was opened from
 * another file, asks for the file first. A CSI that no longer fits the spectrum is warned about.
 * Without activation nothing is saved and the user is told so.
 */
public final class SaveFileCommand extends AbstractTask {

    private final ProcessorController processor;
    private final boolean saveAs;

    public SaveFileCommand(ProcessorController processor, boolean saveAs) {
        super(false, false);
        this.processor = Preconditions.checkNotNull(processor);
        this.saveAs = saveAs;
    }

    @Override
    public void run() {
        super.run();
        final OverlayLinesProcessor settings = processor.getProcessorSettings();
        // the same activation gate as the processor's own save task
        final DocumentSaveTask save = AppContext.getInstance().isActivated() ? new ProcessorSaveTask(processor) : null;
        if (save == null) {
            CannotSaveNotice.show(processor, false);
            setCancelled(true);
            return;
        }
        if (settings.isActive() == false && settings.getSpectralAxis() != null) {
            MessageDialog.showOk(processor.getWindow(), ProcessorMessages.saveCNXFileDirtyCSIText$,
                ProcessorMessages.saveCNXFileDirtyCSITitle$, MessageDialog.WARNING_ICON, true);
        }
        final DocumentState.DocumentFile file = settings.getFile();
        if (saveAs || file == null || file.isReadOnly()) {
            final Path suggestion = file == null ? null : FileUtils.replaceExtension(file.getPath(), FileType.CNX.getExtension());
            final FileChooserHelper chooser = new FileChooserHelper(processor.getUserDirectories(), suggestion);
            chooser.setTitle(ProcessorMessages.saveCNXFileFileChooserTitle$);
            chooser.getExtensionFilters().add(FileChooserHelper.cnxFilter);
            final Path[] chosen = new Path[1];
            FxThreads.runAndWait(() -> chosen[0] = chooser.chooseSaveFile(processor.getWindow()));
            final Path target = chosen[0];
            if (target == null) {
                setCancelled(true);
                return;
            }
            settings.setFile(new DocumentState.DocumentFile(target, false));
            FxThreads.runAndWait(() -> { }); // the document takes the file on the FX thread, before the save reads it
        }
        try (DelayedWindow delay = DelayedWindow.create(ProcessorMessages.saveCNXFileDelayDialogText$, processor.getWindow())) {
            save.run();
        }
        setCancelled(!save.isSuccessful());
    }
}
