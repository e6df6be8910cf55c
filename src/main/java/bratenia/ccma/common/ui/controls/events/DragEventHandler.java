package bratenia.ccma.common.ui.controls.events;

import javafx.event.EventHandler;
import javafx.scene.input.DragEvent;

/**
 * Handles the drag events of a control (drag over, dropped, entered, exited).
 */
@FunctionalInterface
public interface DragEventHandler extends EventHandler<DragEvent> {
}
