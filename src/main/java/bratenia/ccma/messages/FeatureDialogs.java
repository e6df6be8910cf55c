package bratenia.ccma.messages;

import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.license2.LicenseFeature;
import bratenia.ccma.ui.scene.DialogStage;

/**
 * Generates JavaFX DialogStage dialogs indicating that features are not licensed.
 */
public final class FeatureDialogs
{

    /**
     * Pops up the <b>Feature Unlicensed</b> dialog.
     *
     * @param parentStage The stage that should be used as the owner of the dialog.
     */
    public static final void showFeatureDialog(DialogStage parentStage)
    {
        // A null feature means only the generic unlicensed text is shown.
        FeatureDialogs.showFeatureDialog(parentStage, null);
    }

    /**
     * Pops up the <b>Feature Unlicensed</b> dialog.
     *
     * @param parentStage The stage that should be used as the owner of the dialog.
     * @param feature A feature to check.  For most features, this parameter 
     * is ignored. For some features a specialized message is shown.
     */
    public static final void showFeatureDialog(DialogStage parentStage, LicenseFeature feature)
    {
        // Activation state picks the singular or plural form of both title and text, and the
        // argument order for the evaluation message.
        boolean notActivated = !AppContext.getInstance().isActivated();

        //title
        String title = CommonMessages.pluralize(CommonMessages.unlicensedFeatureDialogTitle$, notActivated);

        // Base dialog text.
        String text = CommonMessages.pluralize(CommonMessages.unlicensedFeatureDialogText$, notActivated);
        text = CommonMessages.printf(text, BuildInfo.getMarketingName(), "https://www.vendor.example/buy");

        // Specialized dialog text.
        String text1 = null;
        if (feature != null )
        {
            // Only the listed features change the text; any other feature shows the generic text.
            switch (feature)
            {
                case PROFILER_EVAL_FITTING:
                    // This replaces the base text entirely instead of appending to it.
                    text1 = CommonMessages.pluralize(CommonMessages.evalFittingFeatureDialogText$, notActivated);
                    if (notActivated) {
                        // The two message forms take their arguments in different orders, so the
                        // marketing name and the number 5 swap places here.
                        text = CommonMessages.printf(text1, BuildInfo.getMarketingName(), 5, "https://www.vendor.example/buy");
                    }
                    else {
                        text = CommonMessages.printf(text1, 5, BuildInfo.getMarketingName(), "https://www.vendor.example/buy");
                    }
                    break;
                case PROCESSOR_SAVE:
                    text1 = CommonMessages.printf(
                            CommonMessages.processorSaveFeatureAddlDialogText$,
                            ModuleId.PROFILER.getName(),
                            CommonMessages.printf(
                                    ProcessorMessages.sendToProfilerActionName$,
                                    ModuleId.PROFILER.getName())
                    );
                    // The save message is appended to the base text, unlike the evaluation case
                    // above.
                    text = text + text1;
                    break;
                default:
                    break;
            }
        }

        // The dialog shows the final text whichever branch built it.
        MessageDialog.showOk(parentStage, text, title, MessageDialog.INFO_ICON, true);
    }
}
