package bratenia.ccma.prefs;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.prefs.model.PrefsModel;

/** What the pages of the Preferences window share: their model, their window and the button texts. */
public class AppContext {
    /** The texts of the window's buttons. */
    public static final class Strings {
        public final String ok = CommonMessages.buttonDialogOKButtonText$;
        public final String cancel = CommonMessages.buttonDialogCancelButtonText$;
        public final String apply = UiStrings.prefmanApplyButtonText$;
    }

    private final PrefsModel prefs = new PrefsModel();
    private final Strings strings = new Strings();
    private PreferencesStage stage = null;

    public PrefsModel getPrefsModel() { return prefs; }
    public PrefsModel getPrefs() { return prefs; }
    public PrefsModel getModel() { return prefs; }

    public Strings getStrings() { return strings; }

    /** The window, once it is built (null while its pages are being made). */
    public PreferencesStage getPreferencesStage() { return stage; }
    public PreferencesStage getStage() { return stage; }

    void setStage(PreferencesStage stage) { this.stage = stage; }
}
