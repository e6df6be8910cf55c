package bratenia.ccma.ui.step;

import bratenia.ccma.graph.control.ApplicationContext;
import bratenia.ccma.messages.FeatureDialogs;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

/**
 * A task that runs a wizard to collect settings and then processes them behind a progress window.
 * It runs off the FX thread; when the feature is not available it only shows the unlicensed
 * feature dialog.
 */
public abstract class BaseProcessor extends AbstractTask {

    private final ApplicationContext context;

    protected BaseProcessor(ApplicationContext context) {
        super(false, false);
        this.context = Preconditions.checkNotNull(context);
    }

    /** @return whether the licence allows this processing */
    protected abstract boolean isAvailable();

    /** @return the progress window shown while {@link #process} runs */
    protected abstract DelayedWindow createProgressDialog();

    /** @return the wizard that collects the settings */
    protected Wizard createWorker() {
        return createCalculator();
    }

    /** Another name of {@link #createWorker()}; subclasses override one of the two. */
    protected Wizard createCalculator() {
        throw new UnsupportedOperationException(getClass().getName() + " creates no wizard");
    }

    /** Processes the settings the wizard returned. */
    protected void process(BaseSettings settings, DelayedWindow progress) {
        execute(settings, progress);
    }

    /** Another name of {@link #process}; subclasses override one of the two. */
    protected void execute(BaseSettings settings, DelayedWindow progress) {
        throw new UnsupportedOperationException(getClass().getName() + " processes nothing");
    }

    protected ApplicationContext getParentContext() {
        return context;
    }

    protected ApplicationContext getTaskContext() {
        return context;
    }

    @Override
    public void run() {
        super.run();
        if (!isAvailable()) {
            FeatureDialogs.showFeatureDialog(context.getModuleStage()); // a dialog shown off the FX thread, as the task runs
            return;
        }
        final Wizard wizard = createWorker();
        final BaseSettings settings = wizard.showAndGetResult();
        if (settings == null || wizard.isCancelled()) {
            return;
        }
        try (DelayedWindow progress = createProgressDialog()) {
            process(settings, progress);
        }
    }
}
