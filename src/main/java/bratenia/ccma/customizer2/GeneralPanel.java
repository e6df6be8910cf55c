/*
 * General preferences page with seven check boxes for settings of the whole suite.
 */
package bratenia.ccma.customizer2;

import bratenia.ccma.prefs.AppContext;
import bratenia.ccma.prefs.PrefMode;
import bratenia.ccma.prefs.UiStrings;

/** The General page: settings of the whole suite. */
final class GeneralPanel extends OptionsPanel {
    GeneralPanel(AppContext context) {
        super(context, PrefMode.GENERAL, UiStrings.generalPanelTitle$);
        addOption(UiStrings.generalUpdateCheckCheckbox$, "platform.updater.check.automatically", false);
        // Autosave and hardware graphics are the two options marked as needing a restart when
        // changed.
        addOption(UiStrings.generalAutosaveCheckbox$, "platform.autosave", true);
        addOption(UiStrings.generalSplashCheckbox$, "platform.splashscreen.enabled", false);
        addOption(UiStrings.generalAnimationCheckbox$, "platform.graphs.animation.enabled", false);
        addOption(UiStrings.generalAutozoomCheckbox$, "platform.graphs.autozoom.on.open", false);
        addOption(UiStrings.generalWriteBomCheckbox$, "platform.output.tabular.writebom", false);
        addOption(UiStrings.generalHardwareGraphicsCheckbox$, "platform.javafx.hwaccel.allow", true);
    }
}
