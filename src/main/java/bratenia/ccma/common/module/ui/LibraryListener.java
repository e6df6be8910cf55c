package bratenia.ccma.common.module.ui;

import bratenia.ccma.processor.ProcessorController;
import bratenia.utils.events.FxThreads;

import com.google.common.base.Preconditions;

/**
 * Base of the watchers that keep a processing window's actions in step with its document: a
 * subclass listens to the document and calls {@link #refresh}; {@link #detach} stops it.
 */
public abstract class LibraryListener {

    private final ProcessorController host;
    private volatile boolean detached;

    protected LibraryListener(final ProcessorController host) {
        this.host = Preconditions.checkNotNull(host);
    }

    /** The document watched: the window's processor settings. */
    protected final Object getModel() {
        return host.getProcessorSettings();
    }

    /**
     * Brings the window's actions up to date on the JavaFX thread: at once with true (a tool was
     * installed or taken down, which must block or free the actions before the next input), else
     * after the events already queued there.
     */
    protected final void refresh(final boolean now) {
        final ModuleMenu menu = host.getMenu();
        if (detached || menu == null)
            return;
        if (now)
            FxThreads.runOnFxThread(menu::updateState);
        else
            FxThreads.runLater(menu::updateState);
    }

    /** Stops watching: later refreshes are ignored; subclasses remove their listeners and call this. */
    public void detach() {
        detached = true;
    }
}
