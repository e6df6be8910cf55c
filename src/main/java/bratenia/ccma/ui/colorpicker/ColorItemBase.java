package bratenia.ccma.ui.colorpicker;

import bratenia.ccma.markup.UiScale;

import javafx.geometry.Insets;
import javafx.scene.control.MenuButton;
import javafx.scene.layout.CornerRadii;
import javafx.scene.paint.Color;

/**
 * A button showing a color swatch; it opens the menu of its {@link ColorPicker} (palette,
 * custom color, clear).
 */
public class ColorItemBase extends MenuButton {

    /** Side of a color swatch in pixels. */
    public static final double PREVIEW_SIZE = UiScale.scale(1.1667);
    public static final CornerRadii CORNER_RADII = new CornerRadii(UiScale.scale(0.1667));
    public static final Insets INSETS = Insets.EMPTY;

    private final ColorPicker picker = new ColorPicker(Color.BLACK);

    public ColorItemBase() {
        getStyleClass().add("color-item-base");
        getItems().setAll(picker.createMenuItems());
        updatePreview();
        picker.colorProperty().addListener(o -> updatePreview());
    }

    public final ColorPicker getPicker() {
        return picker;
    }

    private void updatePreview() {
        Color c = picker.getColor();
        ColorItem preview = new ColorItem(c == null ? Color.TRANSPARENT : c);
        setGraphic(preview);
    }

    public final ColorPicker getColorPicker() {
        return picker;
    }
}
