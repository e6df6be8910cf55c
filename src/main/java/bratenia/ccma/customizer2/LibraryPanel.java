/*
 * Library Manager preferences page with three check boxes, none marked as needing a restart.
 */
package bratenia.ccma.customizer2;

import bratenia.ccma.prefs.AppContext;
import bratenia.ccma.prefs.PrefMode;
import bratenia.ccma.prefs.UiStrings;

/** The Library Manager page. */
final class LibraryPanel extends OptionsPanel {
    LibraryPanel(AppContext context) {
        super(context, PrefMode.LIBMAN, UiStrings.libraryPanelTitle$);
        addOption(UiStrings.libraryLeftSidebarCheckbox$, "libman.show.sidebar.left", false);
        addOption(UiStrings.libraryRightSidebarCheckbox$, "libman.show.sidebar.right", false);
        addOption(UiStrings.libraryClusterIdsCheckbox$, "platform.clusterids.show", false);
    }
}
