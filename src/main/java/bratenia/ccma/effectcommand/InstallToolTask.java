package bratenia.ccma.effectcommand;

import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Installs a processing tool on {@link ProcessorController}, for a new effect or for the one at an
 * index of the effect history. Runs off the FX thread and holds the effect lock, with a delay
 * window when editing (or when a text for a new effect is given), while the tool is installed on
 * the FX thread.
 */
public abstract class InstallToolTask extends AbstractTask {

    /** GUI session */
    protected final ProcessorController session;

    /** index of the effect to edit, or negative for a new one */
    protected final int index;

    /** text of the delay window while a new effect's tool installs, or null for none */
    private final String newDelayText;

    protected InstallToolTask(final ProcessorController session) {
        this(session, -1, null);
    }

    protected InstallToolTask(final ProcessorController session, final int index, final String newDelayText) {
        super(false, false);
        this.session = checkNotNull(session);
        this.index = index;
        this.newDelayText = newDelayText;
    }

    /** @return the install step, run on the FX thread. */
    protected abstract Runnable createInstall();

    /** @return the window shown while the tool installs. */
    protected DelayedWindow createDelay() {
        final String text = index >= 0 ? ProcessorMessages.installEditModuletDelayDialogText$ : newDelayText;
        return text == null ? DelayedWindow.EMPTY : DelayedWindow.create(text, session.getWindow());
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
