package bratenia.ccma.ui.step;

import bratenia.ccma.dialog.DialogHeader;

import com.google.common.base.Preconditions;

/**
 * The header of a wizard dialog: the current page's title, and its step title ("Step 2 of 4").
 * It follows the wizard from step to step.
 */
final class WizardHeader extends DialogHeader {

    private final Wizard wizard;
    private final StepListener stepListener;
    private final Refreshable pageListener;
    private WizardPage page = null;

    WizardHeader(Wizard wizard) {
        super(null, null);
        Preconditions.checkNotNull(wizard);
        this.wizard = wizard;
        getStyleClass().add("wizard-header");
        pageListener = new ChangeListener2() {
            @Override
            public void onTitleChanged() {
                updateTitle();
            }

            @Override
            public void onStepTitleChanged(String pageName) {
                updateTitle();
            }
        };
        stepListener = new StepAdapter() {
            @Override
            public void onStepChanged(String oldPage, String newPage) {
                attach(wizard.getCurrentPage());
            }

            @Override
            public void onPathChanged() {
                updateTitle();
            }
        };
        wizard.getState().addStepListener(stepListener);
        attach(wizard.getCurrentPage());
    }

    private void attach(WizardPage newPage) {
        if (page != null) page.removeListener(pageListener);
        page = newPage;
        if (page != null) page.addListener(pageListener);
        updateTitle();
    }

    private void updateTitle() {
        if (page == null) {
            setTitle(null);
        } else {
            // the pages' own step titles name the step that follows them; the header counts the steps
            setTitle(page.getTitle() + "  (" + wizard.getState().getStepTitle(page.getPageName()) + ")");
        }
    }

    void dispose() {
        wizard.getState().removeStepListener(stepListener);
        attach(null);
    }
}
