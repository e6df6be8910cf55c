package bratenia.ccma.core.ui.widget;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;

/** Passes mouse events of one widget on to another laid over the same graph. */
public final class WidgetClicks
{
    private WidgetClicks()
    {
    }

    /** Fires a copy of the event, with the coordinates of the target, on the target. */
    public static void dispatch(final MouseEvent event, final Node source, final Node target)
    {
        if (event == null || source == null || target == null)
            throw new IllegalArgumentException();
        Event.fireEvent(target, event.copyFor(target, target));
    }
}
