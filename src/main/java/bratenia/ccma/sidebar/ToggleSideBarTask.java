package bratenia.ccma.sidebar;

import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;

/**
 * Toggles the state of the sidebar
 */
public final class ToggleSideBarTask
    extends AbstractTask
{
    // ---------------------------------------------------------------------
    // Members
    // ---------------------------------------------------------------------

    /** The SidebarState that's being toggled                                         */
    private final SidebarState sideBarState;

    /** whether we're toggling the left or the right                                  */
    private final boolean showLeft;

    // ---------------------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------------------

    /**
     * Constructs an instance of ToggleSideBarTask.
     *
     * @param sideBarState  (required) the state being toggled
     * @param showLeft      (required) whether the left (true) or the right side bar is toggled
     */
    public ToggleSideBarTask(final SidebarState sideBarState, final boolean showLeft)
    {
        super(true, false);

        // The null check comes after super, which has to be the first statement in the
        // constructor.
        if(sideBarState == null)
        {
            throw new IllegalArgumentException("received null parameter");
        }

        this.sideBarState = sideBarState;
        this.showLeft = showLeft;
    }

    // ---------------------------------------------------------------------
    // Operations
    // ---------------------------------------------------------------------

    /**
     * @see bratenia.utils.tasks.AbstractTask#run()
     */
    @Override
    public void run()
    {
        super.run();
        // The check runs after super.run(), so the base task's own run steps still happen before
        // the thread is checked.
        FxThreads.checkFxThread(true);

        if(showLeft)
        {
            // The current visibility is read and flipped, so running the task twice brings the
            // side bar back to where it started.
            boolean val = !sideBarState.isLeftSidebarVisible();
            sideBarState.setLeftSidebarVisible(val);
        }
        else
        {
            boolean val = !sideBarState.isRightSidebarVisible();
            sideBarState.setRightSidebarVisible(val);
        }
    }
}
