package bratenia.ccma.core.ui.markup;

import javafx.event.EventHandler;
import javafx.scene.control.Slider;
import javafx.scene.input.KeyEvent;

/** Key handling of the sliders that set a value along an axis of the chart. */
public final class AxisConfig {

    private AxisConfig() {
    }

    /** Same as {@link SliderKeyHandlers#keyHandler(Slider, boolean, boolean)}. */
    public static EventHandler<KeyEvent> arrowKeyFilter(Slider slider, boolean fineSteps, boolean consume) {
        return SliderKeyHandlers.keyHandler(slider, fineSteps, consume);
    }
}
