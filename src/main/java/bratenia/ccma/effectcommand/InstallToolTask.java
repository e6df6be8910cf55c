package bratenia.ccma.effectcommand;

import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Installs a processing tool on {@link ProcessorController}. Runs off the FX thread and holds the
 * effect lock, with an optional delay window, while the tool is installed on the FX thread.
 */
public abstract class InstallToolTask extends AbstractTask {

    /** GUI session */
    protected final ProcessorController session;

    protected InstallToolTask(final ProcessorController session) {
        super(false, false);
        this.session = checkNotNull(session);
    }

    /** @return the install step, run on the FX thread. */
    protected abstract Runnable createInstall();

    /** @return the window shown while the tool installs. */
    protected DelayedWindow createDelay() {
        return DelayedWindow.EMPTY;
    }

    @Override
    public void run() {
        super.run();
        FxThreads.assertFxThread(false);
        final OverlayLinesProcessor settings = session.getProcessorSettings();
        final String lock = getClass().getName();
        settings.lock(lock);
        final DelayedWindow delay = createDelay();
        try {
            FxThreads.runAndWait(createInstall());
        } finally {
            delay.close();
            settings.unlock(lock);
        }
    }
}
