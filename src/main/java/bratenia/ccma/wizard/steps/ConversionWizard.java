package bratenia.ccma.wizard.steps;

import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.ui.step.Wizard;

/**
 * The batch conversion wizard: choose NMR files, the format to convert when they hold several,
 * the conversion settings of that format, its processing options and where the CNX files go. Its result is a {@link ConversionModel}.
 */
public final class ConversionWizard extends Wizard {

    public ConversionWizard(ProcessorController controller) {
        super(new ConversionModel(), ProcessorMessages.batchConvWizardTitle$, true, controller.getWindow());
        addPage(new ChooseFilesStep(controller, this));
        addPage(new ChooseFileTypeStep(this));
        // only shown when the chosen files hold several formats
        getState().setStepEnabled("ChooseFileTypeStep", false);
        addPage(new ChooseCalibSettingsStep(this));
        addPage(new ChooseProcessingStep(this));
        addPage(new ChooseOutputStep(controller, this));
    }
}
