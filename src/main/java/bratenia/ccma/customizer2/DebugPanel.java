/*
 * Debug preferences page with three check boxes.
 */
package bratenia.ccma.customizer2;

import bratenia.ccma.prefs.AppContext;
import bratenia.ccma.prefs.PrefMode;
import bratenia.ccma.prefs.UiStrings;

/** The Debug page, shown in debug mode only. */
final class DebugPanel extends OptionsPanel {
    DebugPanel(AppContext context) {
        super(context, PrefMode.DEBUG, UiStrings.debugPanelTitle$);
        addOption(UiStrings.debugModeCheckbox$, "platform.debug.mode", false);
        // The memory and research options are marked as needing a restart when changed; the debug
        // mode option isn't.
        addOption(UiStrings.debugMemoryCheckbox$, "platform.debug.mem", true);
        addOption(UiStrings.debugResearchCheckbox$, "platform.research.mode", true);
    }
}
