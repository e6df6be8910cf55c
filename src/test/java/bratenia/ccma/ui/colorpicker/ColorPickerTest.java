/*
 * Checks ColorItemBase's picker end to end. A synthetic click on a palette swatch sets the color,
 * shows it on the button graphic and fires the picker's action. The clear item, once allowed, sets
 * the color to null, fires the action and makes the graphic show transparent. The custom color
 * dialog shows the starting color as lower-case hex. All node work runs on the FX thread, and the
 * results are collected in lists that are asserted afterwards.
 */
package bratenia.ccma.ui.colorpicker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bratenia.ccma.common.AppResources;
import bratenia.utils.events.FxThreads;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ColorPickerTest {

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
    }

    @Test
    void aClickedSwatchOrClearSetsTheColorShowsItAndFiresTheAction() {
        List<Object> fired = new ArrayList<>();
        List<Object> shown = new ArrayList<>();
        FxThreads.runAndWait(() -> {
            ColorItemBase button = new ColorItemBase();
            ColorPicker picker = button.getPicker();
            picker.setOnAction(e -> fired.add(picker.getColor()));
            // Child 1 of the first item's grid is expected to hold palette entry 1; the assertion
            // below compares it with getColorPalette().get(1).
            Node swatch = ((GridPane) ((PickerItem) button.getItems().get(0)).getContent()).getChildren().get(1);
            // A primary click with click count 1, marked as synthesized. stillSincePress is true,
            // so the event counts as a click rather than the end of a drag.
            Event.fireEvent(swatch, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, true, null));
            shown.add(((ColorItem) button.getGraphic()).getColor());
            // The clear item is used only after clearing is allowed.
            picker.clearAllowedProperty().set(true);
            picker.getClearColorItem().fire();
            // With the color cleared, the graphic is expected to show TRANSPARENT, while the
            // action reports null.
            shown.add(((ColorItem) button.getGraphic()).getColor());
        });
        Color second = (Color) AppResources.getColorPalette().get(1);
        assertEquals(List.of(second, Color.TRANSPARENT), shown);
        // Arrays.asList is used because List.of rejects null elements.
        assertEquals(Arrays.asList(second, null), fired);
    }

    @Test
    void theCustomColorDialogShowsTheColorInItsHexField() {
        List<String> hex = new ArrayList<>();
        FxThreads.runAndWait(() -> {
            // rgb(214, 39, 40) is d6, 27, 28 in hex, which gives "#d62728".
            Node content = new ColorChooserDialog(null, Color.rgb(214, 39, 40)).buildContent();
            // The first node with the text-field style class is taken to be the hex field.
            hex.add(((javafx.scene.control.TextField) content.lookup(".text-field")).getText());
        });
        assertEquals(List.of("#d62728"), hex);
    }
}
