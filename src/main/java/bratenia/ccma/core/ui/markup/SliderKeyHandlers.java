package bratenia.ccma.core.ui.markup;

import javafx.event.EventHandler;
import javafx.scene.control.Slider;
import javafx.scene.input.KeyEvent;

/**
 * Keyboard handling of sliders: the arrow keys move by the block increment, or by a tenth of it
 * with the shortcut key held; Home and End go to the ends.
 */
public final class SliderKeyHandlers {

    private SliderKeyHandlers() {
    }

    /**
     * @param slider the slider moved
     * @param fineSteps whether the shortcut key makes the steps ten times finer
     * @param consume whether handled keys are consumed, so the slider's own handling does not
     *        move it a second time
     */
    public static EventHandler<KeyEvent> keyHandler(Slider slider, boolean fineSteps, boolean consume) {
        return event -> {
            final double step = slider.getBlockIncrement() / (fineSteps && event.isShortcutDown() ? 10 : 1);
            final double value;
            switch (event.getCode()) {
                case UP:
                case RIGHT:
                case KP_UP:
                case KP_RIGHT:
                    value = slider.getValue() + step;
                    break;
                case DOWN:
                case LEFT:
                case KP_DOWN:
                case KP_LEFT:
                    value = slider.getValue() - step;
                    break;
                case HOME:
                    value = slider.getMin();
                    break;
                case END:
                    value = slider.getMax();
                    break;
                default:
                    return;
            }
            slider.setValue(Math.max(slider.getMin(), Math.min(slider.getMax(), value)));
            if (consume) {
                event.consume();
            }
        };
    }
}
