/*
 * A fixed-size swatch filled with one color. updateBorder redraws its border from the current
 * Selection, both in the constructor and on every setSelection call, so a new swatch starts with
 * the NONE border.
 */
package bratenia.ccma.ui.colorpicker;

import com.google.common.base.Preconditions;

import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

/**
 * A color swatch of the picker's palette; its border shows whether the color is the selected
 * one, in use elsewhere, or neither.
 */
public final class ColorItem extends Region {

    public enum Selection { NONE, USED, SELECTED }

    private final Color color;
    private Selection selection = Selection.NONE;

    public ColorItem(Color color) {
        // A null color fails here with Guava's NullPointerException, before any styling is
        // applied.
        Preconditions.checkNotNull(color);
        this.color = color;
        getStyleClass().add("color-item");
        // The preferred, minimum and maximum sizes are all equal, so layouts can neither stretch
        // nor shrink the swatch.
        setPrefSize(ColorItemBase.PREVIEW_SIZE, ColorItemBase.PREVIEW_SIZE);
        setMinSize(ColorItemBase.PREVIEW_SIZE, ColorItemBase.PREVIEW_SIZE);
        setMaxSize(ColorItemBase.PREVIEW_SIZE, ColorItemBase.PREVIEW_SIZE);
        setBackground(new Background(new BackgroundFill(color, ColorItemBase.CORNER_RADII, ColorItemBase.INSETS)));
        updateBorder();
    }

    public Color getColor() {
        return color;
    }

    public Selection getSelection() {
        return selection;
    }

    public void setSelection(Selection selection) {
        // A null selection is rejected before the field changes, so the border always matches a
        // valid state.
        Preconditions.checkNotNull(selection);
        this.selection = selection;
        updateBorder();
    }

    private void updateBorder() {
        // SELECTED is drawn black, USED gray, and NONE light gray.
        Color stroke = selection == Selection.SELECTED ? Color.BLACK
                : selection == Selection.USED ? Color.GRAY : Color.LIGHTGRAY;
        // NONE gets a 1-pixel border; USED and SELECTED get 2 pixels.
        double width = selection == Selection.NONE ? 1 : 2;
        // The corner radii match the background fill, so the border follows the swatch's rounded
        // shape.
        setBorder(new Border(new BorderStroke(stroke, BorderStrokeStyle.SOLID, ColorItemBase.CORNER_RADII,
                new BorderWidths(width))));
    }
}
