package bratenia.ccma.core.ui.widget;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;

/**
 * Passes a mouse event on to another node, as if it had happened there.
 */
public final class MouseForwarder
{
    private MouseForwarder()
    {
    }

    /**
     * Fires a copy of the event at the target, with its coordinates in the target's space.
     *
     * @param source the node the event was received by
     */
    public static void forward(final MouseEvent event, final Node source, final Node target)
    {
        if (event == null || target == null || target == source)
        {
            return;
        }
        Event.fireEvent(target, event.copyFor(target, target));
    }
}
