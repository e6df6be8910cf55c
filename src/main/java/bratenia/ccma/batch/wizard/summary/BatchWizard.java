package bratenia.ccma.batch.wizard.summary;

import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.ui.step.Wizard;

import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

/**
 * The batch processing wizard: choose CNX files, the steps to apply and their options, then
 * confirm the summary. A page of options is in the path only while its step is chosen. Its result
 * is a {@link BatchSettings}.
 */
public final class BatchWizard extends Wizard {

    /** The options pages and the step each belongs to. */
    private static final Map<String, BatchSettings.Step> OPTION_PAGES = ImmutableMap.<String, BatchSettings.Step>builder()
        .put("csiSettingsStep", BatchSettings.Step.CHANGE_CSI)
        .put("pHSettingsStep", BatchSettings.Step.CHANGE_PH)
        .put("lbSettingsStep", BatchSettings.Step.LINE_BROADENING)
        .put("bcSettingsStep", BatchSettings.Step.AUTO_BASELINE)
        .put("scSettingsStep", BatchSettings.Step.AUTO_SHIM_CORRECTION)
        .put("rdSettingsStep", BatchSettings.Step.REGION_DELETION)
        .build();

    private final StateListener stepsListener = what -> updatePath();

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
        ((BatchSettings) getResult()).addListener(stepsListener, BatchSettings.ChangeKind.PROCESSING_STEPS);
        updatePath();
    }

    /** Puts the options page of each chosen step into the path and takes the others out. */
    private void updatePath() {
        final List<BatchSettings.Step> steps = ((BatchSettings) getResult()).getSteps();
        OPTION_PAGES.forEach((page, step) -> getState().setStepEnabled(page, steps.contains(step)));
    }
}
