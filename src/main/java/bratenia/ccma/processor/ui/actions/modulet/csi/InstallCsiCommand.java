package bratenia.ccma.processor.ui.actions.modulet.csi;

import bratenia.ccma.csi.panel.CsiTab;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

/**
 * Installs the CSI calibration tool on the open spectrum. Runs off the FX thread and holds the effect lock while the tool is built and installed on it.
 */
public final class InstallCsiCommand extends AbstractTask {

    private final ProcessorController session;

    public InstallCsiCommand(ProcessorController session) {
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
            FxThreads.runAndWait(() -> new CsiTab(session).install());
        } finally {
            settings.unlock(lock);
        }
    }
}
