package bratenia.ccma.batch.wizard.summary;

import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.ui.step.Wizard;

/**
 * The batch processing wizard: choose CNX files, the steps to apply and their options, then
 * confirm the summary. Its result is a {@link BatchSettings}.
 */
public final class BatchWizard extends Wizard {

    public BatchWizard(ProcessorController controller) {
        super(new BatchSettings(), ProcessorMessages.batchProcessWizardTitle$, true, controller.getWindow());
        addPage(new ChooseFilesStep(controller, this));
        addPage(new EffectsStep(this));
        addPage(new CsiStepPane(this));
        addPage(new PhSettingsStep(this));
        addPage(new LbSettingsStep(this));
        addPage(new BaselineSettingsStep(this));
        addPage(new ScSettingsStep(this));
        addPage(new RdSettingsStep(this));
        addPage(new SummaryStep(this));
    }
}
