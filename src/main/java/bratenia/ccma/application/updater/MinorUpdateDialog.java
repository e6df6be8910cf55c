package bratenia.ccma.application.updater;

import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.application.Messages;
import bratenia.ccma.common.DesktopUtils;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.ui.dialog.ButtonPosition;
import bratenia.ccma.widgets.ShortcutButton;

import com.google.common.base.Preconditions;

import javafx.scene.control.ButtonBase;
import javafx.scene.image.Image;
import javafx.scene.layout.Region;
import javafx.stage.Window;

/**
 * Shows the user that a new minor update is available. Also offers the 
 * chance to download the update right then and there or to tell the system never to ask the user
 * about that update again.
 */
public final class MinorUpdateDialog extends UpdateDialog {
    private ShortcutButton downloadButton;
    private ShortcutButton ignoreButton;
    /**
     * Set once in the constructor; createContent uses it to choose which buttons appear.
     */
    private final boolean noWindow; // true when the dialog is shown without a parent window
    private final UpdateInfo info;

    private MinorUpdateDialog(Window window, UpdateInfo update) {
        super(window, Messages.pendingMinorUpdateDialogTitle$, update);
        Preconditions.checkArgument( ! update.isMajor());

        noWindow = window == null;
        this.info = update;
    }

    @Override
    protected Region createContent() {
        getOkButton().setVisible(false);
        getCancelButton().setVisible(false);
        // The buttons are added in display order: download, ignore, remind.
        if(noWindow) { // in this case the user may want to 'never ask me again' or 'remind me later' so show here
            downloadButton = addButton(Messages.pendingMinorUpdateDownloadButtonText$, 
                    null, ButtonPosition.CUSTOM_RIGHT);
            ignoreButton = addButton(Messages.pendingMinorUpdateIgnoreButtonText$,
                    null, ButtonPosition.CUSTOM_RIGHT);
            addButton(Messages.pendingMinorUpdateRemindButtonText$, null, ButtonPosition.CUSTOM_RIGHT);
        } else {
            downloadButton = addButton(Messages.pendingMinorUpdateDownloadButtonText$,
                    null, ButtonPosition.CUSTOM_RIGHT);
            ignoreButton = null; // no 'never ask' option when shown with a parent window
            addButton(Messages.pendingMinorUpdateLaterButtonText$,
                    null, ButtonPosition.CUSTOM_RIGHT);
        }
        return super.createContent();
    }

    /**
     * Displays the minor update dialog.
     *
     * @param parent parent window.
     * @param update info about the update minor version change information.
     * @return true if the update was ignored, so it won't happen again, false otherwise.
     */
    public static final boolean show(Window parent, UpdateInfo update) {
        MinorUpdateDialog dlg = new MinorUpdateDialog(parent, update);
        // The result is set in onButtonPressed before dismissing; the unboxing assumes every exit
        // path goes through a button press.
        return (Boolean)dlg.showAndWait().getResult();
    }

    @Override
    protected void onButtonPressed(ButtonBase button) {
        // Any button other than ignore, including download, gives false, so downloading doesn't
        // mark the update as ignored.
        boolean ignored = button == ignoreButton;
        setResult(ignored);

        if(button == downloadButton) {
            DesktopUtils.browseUrl(info.getDownloadUrl());
        }
        dismiss(false);
    }

    @Override
    protected Image createIcon() {
        return IconLoader.load("/graphics/icons/common/48x48/update.png");
    }

    @Override
    protected String createTopText(UpdateInfo update) {
        return Messages.printf(Messages.pendingMinorUpdateTopText$,
                BuildInfo.getMarketingName() + " (build " + update.getBuilds().last() + ")", BuildInfo.getWebsiteUrl(),
                BuildInfo.getCompanyName());
    }
}
