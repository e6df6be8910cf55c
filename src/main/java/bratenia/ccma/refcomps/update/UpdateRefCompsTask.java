/*
 * Runs the reference-compound update check. It decides from a stored preference level whether to
 * prompt, asks the user, installs the compounds behind a cancellable progress window, and records
 * that level 11 was handled. run drives the flow, and confirmUpdate handles the dialog and the
 * install. confirmUpdate reports a failed install back to run, which then leaves the preference
 * unwritten.
 */
package bratenia.ccma.refcomps.update;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.messages.DialogUtils;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.legacyuuid.LegacyUuids;
import bratenia.ccma.ui.scene.DialogStage;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.utils.task.AbstractTask;

public class UpdateRefCompsTask extends AbstractTask
{
    /**
     * May be null; the dialogs and progress window are then shown without an owner.
     */
    private final DialogStage parent;
    private final boolean plural;

    public UpdateRefCompsTask(DialogStage parent, boolean plural)
    {
        super(false, false);
        this.parent = parent;
        this.plural = plural;
    }

    @Override
    public final void run()
    {
        super.run();
        // Example: a stored 10.0 with plural false and no upgradable legacy ids leads to a prompt.
        // A stored 11.0 skips the prompt unless plural is set, because plural always prompts.
        final double prefsLevel = Preferences.getDouble("platform.library.refcomps.updatecheck");
        final boolean current = prefsLevel >= 11.0;
        final boolean skip = !plural && (LegacyUuids.isUpgradable() || current);
        // A skipped or declined update is still recorded
        boolean update = true;
        if( !skip ) update = confirmUpdate();
        // Math.max keeps a higher stored level from being lowered.
        if( update ) Preferences.setDouble("platform.library.refcomps.updatecheck", Math.max(prefsLevel, 11.0));
    }

    private final boolean confirmUpdate()
    {
        // Starts as true, so answering No also returns true and the level is still recorded.
        boolean okay = true;
        final int interfaceLevel = 11;
        if( MessageDialog.askQuestion(
                parent,
                CommonMessages.printf(
                        CommonMessages.pluralize(CommonMessages.updateRefCompsConfirmDialogText$, plural),
                        Integer.valueOf(interfaceLevel),
                        "https://www.vendor.example/compounds"),
                CommonMessages.pluralize(CommonMessages.updateRefCompsConfirmDialogSummary$, plural),
                false) == MessageDialog.YES_BUTTON_NAME )
        {
            final String delayText = CommonMessages.updateRefCompsDelayDialogText$;
            // Without a parent, the progress window is created unowned.
            final DelayedWindow delayedWindow = (parent == null) ?
                    DelayedWindow.create(delayText, DelayedWindow.CloseMode.CANCEL, true) :
                    DelayedWindow.create(delayText, parent, DelayedWindow.CloseMode.CANCEL, true);
            try
            {
                // Reset before installing, so that if installRefComps throws, the finally block
                // still sees false and shows the error dialog.
                okay = false;
                okay = LegacyUuids.installRefComps(
                        delayedWindow.getCancelToken(),
                        delayedWindow.getGauge(),
                        null);
            }
            finally
            {
                delayedWindow.close();
                if( !okay )
                {
                    DialogUtils.showErrorDialog(
                            parent,
                            CommonMessages.updateRefCompsErrorDialogText$,
                            CommonMessages.updateRefCompsErrorDialogTitle$,
                            true);
                }
            }
        }
        return okay;
    }
}
