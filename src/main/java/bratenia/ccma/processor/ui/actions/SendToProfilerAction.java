package bratenia.ccma.processor.ui.actions;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.commands.documents.ProfilerDocument;
import bratenia.ccma.application.commands.modules.ProfilerModule;
import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;
import bratenia.ccma.processor.ui.actions.file.SaveFileCommand;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

/**
 * Opens the processor's spectrum in the Profiler. Unsaved changes, and a spectrum opened from
 * another file than CNX or not saved to its file in this start (the welcome dialog's sample), are saved first, so the Profiler
 * reads the spectrum as it is shown.
 * Only with the Profiler activated.
 */
public final class SendToProfilerAction extends AbstractTask {

    private final ProcessorController processor;

    public SendToProfilerAction(ProcessorController processor) {
        super(false, false);
        this.processor = Preconditions.checkNotNull(processor);
    }

    @Override
    public void run() {
        super.run();
        if (!ActivationDialogs.getInstance().isActivated(ModuleId.PROFILER)) {
            setCancelled(true);
            return;
        }
        final OverlayLinesProcessor settings = processor.getProcessorSettings();
        DocumentState.DocumentFile file = settings.getFile();
        final boolean unwritten = file != null && !file.equals(settings.getSavedFile()); // not written in this start: saved through the chooser
        if (file == null || file.isReadOnly() || settings.isDirty() || unwritten) {
            final SaveFileCommand save = new SaveFileCommand(processor, unwritten);
            save.run();
            if (save.isCancelled()) {
                setCancelled(true);
                return;
            }
            file = settings.getFile();
        }
        new ProfilerModule(new ProfilerDocument(ImmutableMap.of("opened.file", file.getPath()))).execute();
    }
}
