package bratenia.ccma.refcard;

import bratenia.utils.StringUtils2;

/**
 * The welcome message for the users of the refcard editor
 */
@SuppressWarnings("javadoc")
public final class WelcomeDialog extends bratenia.ccma.ui.alert.WelcomeDialog
{
    /***************************************************************************
     * Constructor
     * 
     * @param refCardEditor the editor instance
     **************************************************************************/
    public WelcomeDialog(RefCardEditor refCardEditor)
    {
        // The formatted text fills the link placeholder in the message; the last argument looks
        // like the key under which the dialog's shown state is stored.
        super(refCardEditor,
                StringUtils2.format(Messages.welcomeDialogMainText$,
                        new Object[]{"https://www.vendor.example/support/suite/8.5/#?libman.refeditor"}),
                null,
                true, "refeditor.welcome.dialog");
    }
}
