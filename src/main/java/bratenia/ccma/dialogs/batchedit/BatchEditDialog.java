package bratenia.ccma.dialogs.batchedit;

import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.profiler.dialogs.batch.BatchSettings;
import bratenia.ccma.ui.step.BaseSettings;
import bratenia.ccma.ui.step.Wizard;

import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.TreeSet;

/**
 * The batch edit wizard: the CNX files, the edit (star, pin, color, concentration scale or clear)
 * and the compounds it applies to. Its result is a {@link BatchSettings}.
 */
public final class BatchEditDialog extends Wizard {

    /**
     * @param application the profiler the wizard is shown over
     * @param frequencies the magnet frequencies (MHz) of the installed reference compounds
     */
    public BatchEditDialog(ProfilerApplication application, Set<Integer> frequencies) {
        super(new BatchEditModel(BatchState.Operation.STAR), Messages.batchEditWizardTitle$, true, application.getWindow());
        Preconditions.checkNotNull(frequencies);
        addPage(new ChooseFilesStep(application, this, false));
        addPage(new ChooseOperationStep(this));
        addPage(new BatchEditCompoundSourceStep(application, this, new TreeSet<>(frequencies)));
    }

    /**
     * Shows the wizard and waits for it to close.
     *
     * @return the chosen settings, or {@code null} when the wizard was cancelled
     */
    public BaseSettings requestSettings() {
        BaseSettings result = showAndGetResult();
        return isCancelled() ? null : result;
    }
}
