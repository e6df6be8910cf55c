/*
 * Shows one toggle button per requested page and keeps the selected button in step with the
 * PrefsModel's page. Clicks ask the model to change page, and the model's MODE changes reach
 * showMode through a listener that stays registered until dispose.
 */
package bratenia.ccma.prefs;

import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.prefs.model.PrefsModel;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Insets;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

/** The row of page buttons at the top of the Preferences window; it shows and sets the model's page. */
final class PreferencesHeader extends HBox {
    private final PrefsModel prefs;
    private final Map<PrefMode, ToggleButton> buttons = new EnumMap<>(PrefMode.class);
    /**
     * The shared group keeps at most one of the page buttons selected at a time.
     */
    private final ToggleGroup group = new ToggleGroup();
    private final StateListener listener;

    PreferencesHeader(AppContext context, Set<PrefMode> modes) {
        super(UiScale.scale(0.5));
        prefs = context.getPrefsModel();
        setPadding(new Insets(UiScale.scale(0.5)));
        for (PrefMode mode : modes) {
            ToggleButton button = new ToggleButton(mode.getDisplayName(), mode.getIcon() == null ? null : new ImageView(mode.getIcon()));
            button.setContentDisplay(ContentDisplay.TOP);
            button.setToggleGroup(group);
            button.setOnAction(e -> {
                prefs.setMode(mode);
                // This re-selects the clicked button when the model shows its page. A click on the
                // already selected button changes no page and fires no change, but the group would
                // otherwise leave no button selected.
                button.setSelected(prefs.getMode() == mode);
            });
            buttons.put(mode, button);
            getChildren().add(button);
        }
        listener = key -> showMode();
        prefs.addListener(listener, PrefsModel.Key.MODE);
        // This selects the current page's button at once, since the listener only hears later
        // changes.
        showMode();
    }

    private void showMode() {
        ToggleButton selected = buttons.get(prefs.getMode());
        // A page with no button here, one not in modes, leaves the previous selection as it is.
        if (selected != null)
            selected.setSelected(true);
    }

    void dispose() {
        prefs.removeListener(listener);
    }
}
