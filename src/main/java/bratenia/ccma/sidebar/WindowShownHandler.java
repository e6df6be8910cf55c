package bratenia.ccma.sidebar;

import bratenia.utils.events.FxThreads;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.stage.WindowEvent;

/** Restores the divider positions of the container once the Window has been shown */
class WindowShownHandler
    implements EventHandler
{
    // ---------------------------------------------------------------------
    // Members
    // ---------------------------------------------------------------------

    final Scene scene;

    final SceneChangeListener owner;


    // ---------------------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------------------

    /**
     * Constructs an instance of WindowShownHandler
     *
     * @param owner the scene listener that created this
     * @param scene the scene whose window is being shown
     */
    WindowShownHandler(final SceneChangeListener owner, final Scene scene)
    {
        this.owner = owner;
        this.scene = scene;
    }

    // ---------------------------------------------------------------------
    // Operations
    // ---------------------------------------------------------------------

    /**
     * Performs the actions of restoring the divider positions
     */
    public void onWindowShown(final WindowEvent event)
    {
        // The flag is set before updateLayout so that call places the dividers.
        owner.container.dividersRestored = true;
        // rip ourself off
        scene.getWindow().removeEventHandler(WindowEvent.WINDOW_SHOWN, this);
        owner.container.updateLayout();

        // and update the layout once more later on the FX thread
        final SideBarSplitContainer container = owner.container;
        // A second pass after this event is handled places the dividers again once the split pane
        // has been laid out with its real width.
        FxThreads.runLater(() -> container.updateLayout());
    }

    /**
     * The handler is registered raw, so handle casts the event; it is added only for WINDOW_SHOWN,
     * so the cast holds.
     */
    @Override
    public void handle(final Event event)
    {
        onWindowShown((WindowEvent) event);
    }
}
