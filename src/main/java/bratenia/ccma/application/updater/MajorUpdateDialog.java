/*
 * Shows a modal notice that a newer major version is available, without offering a download
 * button. The static show method builds the dialog and blocks until it closes. The base class
 * calls the overrides to build the content with the cancel button hidden, to load the icon, and to
 * format the top text from build information and the update's download URL.
 */
package bratenia.ccma.application.updater;

import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.application.Messages;
import bratenia.ccma.common.IconLoader;

import com.google.common.base.Preconditions;

import javafx.scene.image.Image;
import javafx.scene.layout.Region;
import javafx.stage.Window;

/** Shows the user that a new major update is available.
 */
public final class MajorUpdateDialog extends UpdateDialog {
    private MajorUpdateDialog(Window parent, UpdateInfo update) {
        super(parent, Messages.pendingMajorUpdateDialogTitle$, update);
        // Runs after the base constructor, so passing a minor update fails with
        // IllegalArgumentException only after the base has already been built.
        Preconditions.checkArgument(update.isMajor());
    }

    /**
     * Shows the dialog.
     *
     * @param parent parent window.
     * @param update Update.
     */
    public static final void show(Window parent, UpdateInfo update) {
        MajorUpdateDialog dlg = new MajorUpdateDialog(parent, update);
        dlg.showAndWait();
    }

    @Override
    protected Region createContent() {
        // Hides cancel before the base class lays out its buttons, so the only choice left is to
        // acknowledge the notice.
        getCancelButton().setVisible(false);
        return super.createContent();
    }

    @Override
    protected Image createIcon() {
        return IconLoader.load("/graphics/icons/nmrSuite/48x48/nmr.suite.png");
    }

    @Override
    protected String createTopText(UpdateInfo update) {
        // Arguments are positional and the sales email is passed twice, so any reordering here
        // must match the placeholders in the message template.
        return Messages.printf(Messages.pendingMajorUpdateTopText$,
                BuildInfo.getMarketingName(), BuildInfo.getSalesEmail(), 
                BuildInfo.getSalesEmail(), update.getDownloadUrl(), BuildInfo.getCompanyName()
        );
    }
}
