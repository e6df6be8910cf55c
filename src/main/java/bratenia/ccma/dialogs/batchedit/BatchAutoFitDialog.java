package bratenia.ccma.dialogs.batchedit;

import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.profiler.dialogs.batch.BatchSettings;
import bratenia.ccma.ui.step.Wizard;

import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.TreeSet;

/**
 * The batch autofit wizard: the CNX files and the compounds to fit in each of them. Its result is a
 * {@link BatchSettings} in {@link BatchSettings.Mode#AUTO_FIT} mode.
 */
public final class BatchAutoFitDialog extends Wizard {

    /**
     * @param application the profiler the wizard is shown over
     * @param frequencies the magnet frequencies (MHz) of the installed reference compounds
     */
    public BatchAutoFitDialog(ProfilerApplication application, Set<Integer> frequencies) {
        super(new BatchEditModel(BatchState.Operation.AUTO_FIT), Messages.batchAutoFitWizardTitle$, true, application.getWindow());
        Preconditions.checkNotNull(frequencies);
        addPage(new ChooseFilesStep(application, this, true));
        addPage(new BatchEditCompoundSourceStep(application, this, new TreeSet<>(frequencies)));
    }

    /**
     * Shows the wizard and waits for it to close.
     *
     * @return the chosen settings, or {@code null} when the wizard was cancelled
     */
    public BatchSettings promptSettings() {
        BatchSettings result = (BatchSettings) showAndGetResult();
        return isCancelled() ? null : result;
    }
}
