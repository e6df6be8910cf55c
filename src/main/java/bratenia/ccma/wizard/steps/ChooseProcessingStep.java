/*
 * Puts the options pane of the model's current options view on this page and swaps it whenever the
 * model reports an OPTIONS_VIEW change. While a view is shown, changes to its settings or status
 * call refresh, which copies the view's status message to the page and makes the page valid only
 * when the view has settings. Listeners are taken off the old view before the new one is attached,
 * and all of them are removed when the wizard is disposed.
 */
package bratenia.ccma.wizard.steps;

import bratenia.ccma.conversion.view.ConversionOptionsView;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.ui.step.WizardPage;
import bratenia.ccma.ui.widgets.StatusLabel.StatusMessage;
import bratenia.ccma.wizard.steps.ConversionModel.ModelProperty;

import javafx.beans.InvalidationListener;

/**
 * Step 4 of the batch conversion wizard: the processing options (automatic phasing, baseline
 * and shim correction, ...) of the options view that {@link ChooseCalibSettingsStep} made for the
 * chosen format; that step shows the view's CSI and pH rows.
 */
final class ChooseProcessingStep extends WizardPage
{
    /**
     * Kept in a field so onWizardDisposed can unregister the same instance from the model.
     */
    private final StateListener stateListener;

    /**
     * One instance serves both properties, so the exact reference can be removed when the view
     * changes.
     */
    private final InvalidationListener refreshListener = observable -> refresh();

    /**
     * Null until the model first reports an options view, and after it reports none.
     */
    private ConversionOptionsView current;

    ChooseProcessingStep(final ConversionWizard wizard)
    {
        super("ChooseProcessingStep", wizard, ProcessorMessages.batchConvWiz4Summary$);
        stateListener = type -> {
            // Detach from the old view first, or its later changes would still refresh this page.
            if (current != null)
            {
                current.settingsProperty().removeListener(refreshListener);
                current.statusProperty().removeListener(refreshListener);
            }
            current = getModel().getOptionsView();
            if (current == null)
            {
                getChildren().clear();
            }
            else
            {
                getChildren().setAll(current.getOptionsPane());
                current.settingsProperty().addListener(refreshListener);
                current.statusProperty().addListener(refreshListener);
            }
        };
        getModel().addListener(stateListener, ModelProperty.OPTIONS_VIEW);
    }

    private ConversionModel getModel()
    {
        return (ConversionModel) getWizard().getModel();
    }

    private void refresh()
    {
        // The status is shown only when the view has one, and null clears the page's message.
        setStatusMessage(current == null || !current.hasStatus() ? null : (StatusMessage) current.statusProperty().get());
        // The page lets the user go on only when a view exists and its settings are non-null.
        setValid(current != null && current.getSettings() != null);
    }

    @Override
    protected void onShown()
    {
        // Catches up on changes made while the page was hidden.
        refresh();
    }

    @Override
    protected void onWizardDisposed()
    {
        getModel().removeListener(stateListener);
        if (current != null)
        {
            current.settingsProperty().removeListener(refreshListener);
            current.statusProperty().removeListener(refreshListener);
        }
        getChildren().clear();
        super.onWizardDisposed();
    }
}
