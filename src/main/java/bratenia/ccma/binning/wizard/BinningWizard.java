package bratenia.ccma.binning.wizard;

import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.ui.step.Wizard;

/**
 * The spectral binning wizard: sources and output, optional saved configuration, binning method,
 * excluded regions, target line and normalization. Its result is a {@link BinningConfig}.
 */
public final class BinningWizard extends Wizard {

    public BinningWizard(ProfilerApplication application) {
        super(new BinningConfig(), Messages.spectralBinningWizardTitle$, true, application.getWindow());
        addPage(new ChooseFilesStep(application, this));
        addPage(new ChooseConfigStep(application, this));
        addPage(new BinningMethodStep(application, this));
        addPage(new ExcludeRegionsStep(this));
        addPage(new ChooseTargetStep(this));
        addPage(new NormalizationStep(this));
        // Import is off at the start, so the configuration step is not in the path yet.
        setStepEnabled("chooseConfigStep", false);
    }
}
