package bratenia.ccma.filter;

import java.util.Objects;

import com.google.common.base.Preconditions;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ToggleGroup;
import javafx.stage.WindowEvent;

/**
 * The menu of a {@link QuickFilterField} with several kinds of filter: one item per kind, the
 * selected one checked. Each item carries its {@link FilterFactory} as user data; the field
 * handles the menu's action events.
 */
final class QuickFilterMenu extends ContextMenu {

    private final QuickFilterField field;
    private final ToggleGroup group = new ToggleGroup();

    QuickFilterMenu(QuickFilterField field) {
        Preconditions.checkNotNull(field);
        this.field = field;
        for (FilterFactory filter : field.getStoredValue()) {
            RadioMenuItem item = new RadioMenuItem(filter.getName());
            item.setUserData(filter);
            item.setToggleGroup(group);
            getItems().add(item);
        }
        addEventHandler(WindowEvent.WINDOW_SHOWING, e -> refreshSelection());
    }

    private void refreshSelection() {
        FilterFactory selected = field.getSelectedFilter();
        getItems().forEach(item -> ((RadioMenuItem) item).setSelected(Objects.equals(item.getUserData(), selected)));
    }

    void dispose() {
        hide();
        setOnAction(null);
        getItems().clear();
    }
}
