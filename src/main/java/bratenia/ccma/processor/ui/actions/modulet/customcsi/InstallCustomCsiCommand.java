package bratenia.ccma.processor.ui.actions.modulet.customcsi;

import bratenia.ccma.ui.ccsi.tab.CcsiModule;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

/**
 * Installs the custom CSI tool on the open spectrum. Runs off the FX thread and holds the effect lock while the tool is built and installed on it.
 */
public final class InstallCustomCsiCommand extends AbstractTask {

    private final ProcessorController session;

    public InstallCustomCsiCommand(ProcessorController session) {
        super(false, false);
        this.session = Preconditions.checkNotNull(session);
    }

    @Override
    public void run() {
        super.run();
        FxThreads.assertFxThread(false);
        final OverlayLinesProcessor settings = session.getProcessorSettings();
        final String lock = getClass().getName();
        settings.lock(lock);
        try {
            FxThreads.runAndWait(() -> new CcsiModule(session).install());
        } finally {
            settings.unlock(lock);
        }
    }
}
