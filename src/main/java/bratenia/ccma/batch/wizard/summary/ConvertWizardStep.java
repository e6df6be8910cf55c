package bratenia.ccma.batch.wizard.summary;

import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.ui.step.Wizard;
import bratenia.ccma.ui.step.WizardPage;

/**
 * Base of the batch processing pages that edit the options of one step: the page refreshes its
 * view whenever the chosen steps change, and is locked while the wizard works on it.
 */
abstract class ConvertWizardStep extends WizardPage {

    private final StateListener stepsListener = kind -> refreshView();

    ConvertWizardStep(String pageName, Wizard wizard, String title) {
        super(pageName, wizard, title);
        ((BatchSettings) wizard.getResult()).addListener(stepsListener, BatchSettings.ChangeKind.PROCESSING_STEPS);
    }

    @Override
    protected void onExit() {
        super.onExit();
        detach();
    }

    /** Stops following the chosen steps; subclasses also drop their own listeners. */
    protected void detach() {
        ((BatchSettings) getWizard().getResult()).removeListener(stepsListener);
    }

    /** Brings the controls in line with the settings. */
    protected void refreshView() {
        refresh();
    }

    protected void refresh() {
        restoreState();
    }

    /** Locks the controls while the wizard works on the page; subclasses then copy the settings in. */
    protected void restoreState() {
        setDisable(isComplete());
    }
}
