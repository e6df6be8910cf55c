package bratenia.ccma.ui.colorpicker;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;

import bratenia.ccma.markup.UiScale;

/**
 * The menu item holding the palette: the standard colors, then the custom colors, as swatches;
 * a click on one sets the picker's color and fires its action.
 */
final class PickerItem extends CustomMenuItem {

    static final int COLUMNS = 8;

    private final ColorPicker picker;
    private final GridPane grid = new GridPane();

    PickerItem(ColorPicker picker) {
        Preconditions.checkNotNull(picker);
        this.picker = picker;
        grid.setHgap(UiScale.scale(0.25));
        grid.setVgap(UiScale.scale(0.25));
        setContent(grid);
        setHideOnClick(true);
        getStyleClass().add("picker-item");
        // the swatches are rebuilt each time the menu holding them opens
        parentPopupProperty().addListener((o, oldPopup, popup) -> {
            if (popup != null) popup.addEventHandler(javafx.stage.WindowEvent.WINDOW_SHOWING, e -> refresh());
        });
        refresh();
    }

    /** The palette colors in display order: standard ones, then custom ones not among them. */
    List<Color> paletteColors() {
        List<Color> colors = new ArrayList<>();
        for (Object c : picker.getStandardColors()) colors.add((Color) c);
        for (Object c : picker.getCustomColors()) if (!colors.contains(c)) colors.add((Color) c);
        return colors;
    }

    void refresh() {
        grid.getChildren().clear();
        List<Color> colors = paletteColors();
        for (int i = 0; i < colors.size(); i++) {
            Color c = colors.get(i);
            ColorItem item = new ColorItem(c);
            if (c.equals(picker.getColor())) item.setSelection(ColorItem.Selection.SELECTED);
            else if (picker.getUsedColors().contains(c)) item.setSelection(ColorItem.Selection.USED);
            item.setOnMouseClicked(e -> choose(c));
            grid.add(item, i % COLUMNS, i / COLUMNS);
        }
    }

    private void choose(Color c) {
        boolean changed = !c.equals(picker.getColor());
        picker.setColor(c);
        if (getParentPopup() != null) getParentPopup().hide();
        if (changed && picker.onActionProperty().get() != null) {
            ((EventHandler) picker.onActionProperty().get()).handle(new ActionEvent());
        }
    }
}
