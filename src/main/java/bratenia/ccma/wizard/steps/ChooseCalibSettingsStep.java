package bratenia.ccma.wizard.steps;

import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.view.ConversionFormat;
import bratenia.ccma.conversion.view.ConversionOptionsView;
import bratenia.ccma.ui.step.WizardPage;
import bratenia.ccma.ui.widgets.StatusLabel.StatusMessage;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.wizard.steps.ConversionModel.ModelProperty;

import javafx.beans.value.ChangeListener;

/**
 * Wizard page that hosts the conversion options view for the file type chosen in the shared
 * ConversionModel. A model listener swaps in a new view whenever FILETYPE changes, and two
 * property listeners on that view copy its settings into the model and refresh the page's title,
 * status message and validity. On wizard disposal the view is detached, its settings are stored
 * unless the wizard was canceled, and it is then disposed.
 */
class ChooseCalibSettingsStep extends WizardPage
{
    /* ------------------------------ Instance Variables ------------------------------ */

    private StateListener stateListener;

    /**
     * Copies each non-null settings value into the model; a null value leaves the model's previous
     * settings in place but still refreshes the page.
     */
    private ChangeListener calibrationListener;

    /**
     * Status changes only need the summary redrawn.
     */
    private ChangeListener summaryListener;

    /* -------------------------------------- Ctor ------------------------------------- */

    ChooseCalibSettingsStep(final ConversionWizard wizard)
    {
        // The initial title uses the file type known at construction; refreshSummary replaces it
        // once a type other than UNKNOWN is set.
        super("ChooseCalibSettingsStep", wizard, ProcessorMessages.printf(ProcessorMessages.batchConvWiz3Summary$, ((ConversionModel) wizard.getModel()).getFileType().getDisplayName()));

        setupListeners();
    }

    /* ---------------------------------- WizardPage ---------------------------------- */

    @Override
    protected void onWizardDisposed()
    {
        // Listeners and the options view are torn down here.
        detachCalibration();
    }

    @Override
    protected void onDisplayed()
    {
        super.onDisplayed();

        // Validity is only updated while this is the current step, so refreshing on display is
        // what first sets it.
        refreshSummary();
    }

    /* ------------------------------------- Private ----------------------------------- */

    private void setupListeners()
    {
        final ConversionModel model = (ConversionModel) getWizard().getModel();

        calibrationListener = (observable, oldValue, newValue) ->
        {
            final ConversionSettings calibration = (ConversionSettings) newValue;
            if (calibration != null)
            {
                model.setSettings(calibration);
            }

            refreshSummary();
        };

        summaryListener = (observable, oldValue, newValue) ->
        {
            refreshSummary();
        };

        stateListener = new StateListener()
        {
            // The view this listener last attached, kept so its listeners can be removed and it
            // can be disposed when the type changes again.
            private ConversionOptionsView current = null;

            @Override
            public void stateChanged(final Object type)
            {
                if (ModelProperty.FILETYPE.equals(type))
                {
                    // UNKNOWN gets no options view, which leaves the page empty and, once
                    // displayed, invalid.
                    final ConversionOptionsView calibWidget = model.getFileType() == ConversionFormat.UNKNOWN ? null : ConversionOptionsView.forFormat(model.getFileType());

                    // disable old
                    if (current != null)
                    {
                        current.settingsProperty().removeListener(calibrationListener);
                        current.statusProperty().removeListener(summaryListener);
                        getChildren().clear();
                        current.dispose();
                    }

                    // enable new
                    current = calibWidget;
                    if (calibWidget != null)
                    {
                        calibWidget.settingsProperty().addListener(calibrationListener);
                        calibWidget.statusProperty().addListener(summaryListener);
                        getChildren().setAll(calibWidget.getNode());
                    }

                    // Settings are pushed once here because the settings listener fires only on
                    // later changes.
                    model.setOptionsView(calibWidget);
                    if (calibWidget != null && calibWidget.getSettings() != null)
                    {
                        model.setSettings(calibWidget.getSettings());
                    }
                }

                refreshSummary();
            }
        };
        model.addListener(stateListener, ModelProperty.FILETYPE);
    }

    private void detachCalibration()
    {
        final ConversionModel model = (ConversionModel) getWizard().getModel();

        // The model listener is removed first so no new view can be attached during teardown.
        model.removeListener(stateListener);

        final ConversionOptionsView calibWidget = model.getOptionsView();
        if (calibWidget != null)
        {
            calibWidget.settingsProperty().removeListener(calibrationListener);
            calibWidget.statusProperty().removeListener(summaryListener);
            getChildren().clear();
            model.setOptionsView((ConversionOptionsView) null);
            // Settings are stored only when the wizard was not canceled; the view is disposed
            // either way.
            if (!getWizard().isCanceled())
            {
                calibWidget.storeSettings();
            }
            calibWidget.dispose();
        }
    }

    private void refreshSummary()
    {
        final ConversionModel model = (ConversionModel) getWizard().getModel();
        final ConversionFormat format = model.getFileType();
        final ConversionOptionsView widget = model.getOptionsView();
        final StatusMessage status = widget == null || !widget.hasStatus() ? null : (StatusMessage) widget.statusProperty().get();

        // update this step with the new file type title
        if (format != ConversionFormat.UNKNOWN)
        {
            setTitle(ProcessorMessages.printf(ProcessorMessages.batchConvWiz3Summary$, format.getDisplayName()));
        }

        setStatusMessage(status);

        if (getWizard().getCurrentStep() == this)
        {
            // The step is valid only with an options view that currently yields settings.
            setValid(widget != null && widget.getSettings() != null);
        }
    }
}
