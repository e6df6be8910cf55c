/*
 * Opens the library manager's welcome dialog for the given tool, with its main text filled from a
 * resource pattern, a null third argument, a true flag and the key libman.welcome.dialog.
 */
package bratenia.ccma.dialogs;

import bratenia.ccma.ui.alert.WelcomeDialog;
import bratenia.ccma.libman.LibManResources;
import bratenia.ccma.libman.LibmanTool;
import bratenia.utils.StringUtils2;

/**
 * Welcome dialog for the LibraryManager.
 */
public final class LibraryManagerWelcomeDialog extends WelcomeDialog
{
    public LibraryManagerWelcomeDialog(final LibmanTool libmanTool)
    {
        super(
                libmanTool,
                StringUtils2.format(
                        LibManResources.welcomeDialogMainText$,
                        new Object[]{"https://support.example/nmrsuite/8.5/librarymanager", "%s"}
                ),
                null,
                true,
                "libman.welcome.dialog"
        );
    }
}
