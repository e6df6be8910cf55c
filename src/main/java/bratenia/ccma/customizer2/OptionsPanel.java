/*
 * Base for preference pages made of check boxes. Subclasses call addOption in their constructors.
 * load copies the stored values into the boxes and save writes them back. After each of these and
 * after every click, the panel tells the window's PrefsModel whether any box differs from its
 * stored value and whether a restart is then needed.
 */
package bratenia.ccma.customizer2;

import bratenia.ccma.application.preferences.PreferenceListener;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.prefs.AppContext;
import bratenia.ccma.prefs.PrefMode;
import bratenia.ccma.prefs.model.PrefsModel;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.CheckBox;
import javafx.scene.layout.VBox;

/** A preferences page of on/off settings, each a check box bound to a boolean preference. */
abstract class OptionsPanel extends PanelBase {
    private static final class Option {
        final String key;
        final boolean restart;
        final CheckBox box;

        Option(String label, String key, boolean restart) {
            this.key = key;
            this.restart = restart;
            this.box = new CheckBox(label);
        }
    }

    private final List<Option> options = new ArrayList<>();
    private final VBox optionBox = new VBox(UiScale.scale(0.5));
    /**
     * One listener, registered for every key, reloads all boxes whenever any of those keys changes
     * in the stored preferences.
     */
    private final PreferenceListener preferenceListener = key -> load();

    protected OptionsPanel(AppContext context, PrefMode mode, String title) {
        super(context, mode);
        getChildren().add(new SectionPane(title, optionBox));
    }

    /** Adds a setting; {@code restart} marks one that takes effect at the next start. */
    protected final void addOption(String label, String key, boolean restart) {
        Option option = new Option(label, key, restart);
        option.box.setOnAction(e -> updateDirtyState());
        options.add(option);
        optionBox.getChildren().add(option.box);
        Preferences.addListener(preferenceListener, key);
    }

    @Override
    protected void load() {
        for (Option option : options)
            option.box.setSelected(Preferences.getBoolean(option.key));
        updateDirtyState();
    }

    @Override
    public void save() {
        for (Option option : options)
            Preferences.setBoolean(option.key, option.box.isSelected());
        updateDirtyState();
    }

    /** Tells the window which settings differ from the stored ones, and whether a restart is then needed. */
    private void updateDirtyState() {
        boolean dirty = false;
        boolean restart = false;
        for (Option option : options) {
            // Example: two options, one changed without the restart mark and one unchanged, give
            // dirty true and restart false.
            boolean changed = option.box.isSelected() != Preferences.getBoolean(option.key);
            dirty |= changed;
            restart |= changed && option.restart;
        }
        PrefsModel model = getContext().getPrefsModel();
        // Both flags are reported with this panel's type as the key.
        model.setDirty(dirty, getPanelType().toString());
        model.setRestartRequired(restart, getPanelType().toString());
    }

    @Override
    public void dispose() {
        // Removing the listener stops stored changes from reaching this page after it is disposed.
        Preferences.removeListener(preferenceListener);
        super.dispose();
    }
}
