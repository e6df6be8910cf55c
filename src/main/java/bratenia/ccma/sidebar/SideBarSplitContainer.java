package bratenia.ccma.sidebar;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.widgets.RestoringSplitPane;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.graph.control.ChangeSource;
import bratenia.utils.events.FxThreads;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Orientation;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.Region;

/**
 * Widget that contains a center component and two side bars (left and right). The items shown in the left and right
 * side bars can be individually set and controlled.
 */
public abstract class SideBarSplitContainer
    extends Region
{
    // ---------------------------------------------------------------------
    // Members
    // ---------------------------------------------------------------------

    /** The panel selector of the left side bar                                       */
    private PanelSelector leftSideBar;        // PanelSelectors for left and right, owned

    private PanelSelector rightSideBar;

    /** the key we use for saving the left width value into Preferences               */
    private final String leftWidthKey;

    /** the key we use for saving the right width value into Preferences              */
    private final String rightWidthKey;

    /** The center item of the SplitPane                                              */
    private Node centerNode;

    /** The SplitPane managed by this                                                 */
    private final RestoringSplitPane splitPane = new RestoringSplitPane();

    /** All the services against which we're resolved                                 */
    private final SidebarContext context;

    /** Whether the divider positions have been set. Needs to be false until the splitPane is added to a showing() Scene */
    boolean dividersRestored = false;

    /** Listener on the overall state of all side bars                                */
    private StateListener sideBarStateListener;

    /** our listener for the selected item of the left sidebar                        */
    private ChangeListener leftListener;

    /** our listener for the selected item of the right sidebar                       */
    private ChangeListener rightListener;

    // ---------------------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------------------

    /**
     * Constructs an instance of SideBarSplitContainer and applies the stored divider positions of the visible side
     * bars.
     *
     * @param context       (required) The reference to the sidebar controlling context services
     * @param leftWidthKey  (required) The key used to fetch and store the persistent left sidebar divider position
     * @param rightWidthKey (required) The key used to fetch and store the persistent right sidebar divider position
     */
    protected SideBarSplitContainer(final SidebarContext context, final String leftWidthKey, final String rightWidthKey)
    {
        Preconditions.checkNotNull(context);

        this.context = context;
        this.leftWidthKey = leftWidthKey;
        this.rightWidthKey = rightWidthKey;

        splitPane.setOrientation(Orientation.HORIZONTAL);

        // set width of left and right
        boolean leftVisible = context.getSidebarState().isLeftSidebarVisible();
        boolean rightVisible = context.getSidebarState().isRightSidebarVisible();
        double leftWidth = Preferences.getDouble(this.leftWidthKey);
        double rightWidth = Preferences.getDouble(this.rightWidthKey);
        // Preferences returns -1 when no position has been stored, so a side bar without a saved
        // position keeps the split pane's default divider.
        if(leftVisible && rightVisible && leftWidth != -1 && rightWidth != -1)
        {
            // set both left and right
            splitPane.restoreDividers(leftWidth, rightWidth);
        }
        else if(leftVisible && leftWidth != -1 && !rightVisible)
        {
            // With only one side bar visible the split pane has a single divider, so only one
            // position is restored.
            splitPane.restoreDivider(leftWidth);
        }
        else if(rightVisible && rightWidth != -1 && !leftVisible)
        {
            // The right side bar alone still uses divider 0, the only one when the left side bar
            // is hidden.
            splitPane.restoreDivider(rightWidth);
        }
    }

    // ---------------------------------------------------------------------
    // Operations
    // ---------------------------------------------------------------------

    /**
     * Responsible for cleanup and releasing references on close/removal
     */
    public void dispose()
    {
        // remember our widths
        saveDividerPositions();

        // Listeners are removed before the side bars are refreshed so the refresh cannot feed
        // selection changes back into the state.
        removeListeners();
        leftSideBar.refresh();
        rightSideBar.refresh();
    }

    /**
     * Sets the mandatory (but changeable) center of the GUI
     *
     * @param centerNode the new center node
     */
    public final void setCenterNode(final Node centerNode)
    {
        // indexOf on the previous center, which is null on the first call, tells replacing apart
        // from inserting; replacing keeps the node's slot between the side bars.
        int index = splitPane.getItems().indexOf(this.centerNode);
        this.centerNode = centerNode;
        if(index >= 0)
        {
            splitPane.getItems().set(index, this.centerNode);
        }
        else
        {
            // When the left side bar is absent, indexOf returns -1 and the center goes to index 0;
            // otherwise it goes right after the left side bar.
            int left = splitPane.getItems().indexOf(leftSideBar);
            splitPane.getItems().add(left + 1, this.centerNode);
        }
        updateLayout();
    }

    /**
     * Selects the provided item. If a visible side bar already shows it nothing changes. If a hidden side bar holds
     * it, that side bar is shown. Otherwise the left side bar is shown with the item.
     *
     * @param item (required) the item to load
     */
    public final void selectSideBarItem(final SidebarItem item)
    {
        Preconditions.checkNotNull(item);
        FxThreads.checkFxThread(true);
        final SidebarState state = context.getSidebarState();
        // changes:
        //  - show the appropriate sidebar (if not already showing)
        //  - make sure only one side bar has the item

        boolean leftVisible = state.isLeftSidebarVisible();
        boolean rightVisible = state.isRightSidebarVisible();

        // The item only counts as already loaded when its side bar is visible; a hidden side bar
        // holding it is handled below.
        if((leftVisible && state.getLeftItem() == item) || (rightVisible && state.getRightItem() == item))
        {
            // we already have this loaded somewhere
            return;
        }

        if(state.getLeftItem() == item)
        {
            // it's in left
            state.setLeftSidebarVisible(true);
        }
        else if(state.getRightItem() == item)
        {
            // it's in right
            state.setRightSidebarVisible(true);
        }
        else
        {
            // we don't already have this
            // update left
            state.setLeftSidebarVisible(true);
            // A new item always goes to the left; selection listeners then clear it from the right
            // side bar if it was shown there.
            state.setLeftItem(item);
        }
    }

    // ---------------------------------------------------------------------
    // Package Operations
    // ---------------------------------------------------------------------

    /**
     * Initializes the side bars according to the provided parameters, setting them into the left and right regions
     * accordingly.
     * <P>
     * Panels.keys represent the items that will be able to populate the sidebar. panels.values represent the nodes that
     * provide the UX for each option showing. For every item a left and a right SideBarAction is registered in the
     * SidebarActions.
     *
     * @param panels     (required) the map of panels to load
     * @param leftKey    (required) setting value for the left selection
     * @param leftItem   (required) the default SidePanelItem for the left side
     * @param rightKey   (required) setting value for the right selection
     * @param rightItem  (required) the default SidePanelItem for the right side
     */
    protected final void initialize(final Map panels, final String leftKey, final SidebarItem leftItem, final String rightKey, final SidebarItem rightItem)
    {
        // The side bars must exist before panels are added and before setCenterNode or
        // updateLayout look them up in the split pane.
        leftSideBar = new PanelSelector();
        rightSideBar = new PanelSelector();
        // keep the side bars at their width when the container is resized
        SplitPane.setResizableWithParent(leftSideBar, false);
        SplitPane.setResizableWithParent(rightSideBar, false);

        // make sure we have panels to control
        Preconditions.checkNotNull(panels);
        // An empty map would leave the side bars with nothing to select, and the same-item
        // fallback below reads element 0.
        Preconditions.checkArgument(!panels.isEmpty());

        // and populate the lists
        for(Map.Entry entry : (Set<Map.Entry>) panels.entrySet())
        {
            // The same node is registered with both selectors; the check after restoreSelection
            // keeps the two from selecting the same item at once.
            leftSideBar.addPanel((SidebarItem) entry.getKey(), (Node) entry.getValue());
            rightSideBar.addPanel((SidebarItem) entry.getKey(), (Node) entry.getValue());
            context.getSidebarActions().addItem(new SideBarAction(context, (SidebarItem) entry.getKey(), true));
            context.getSidebarActions().addItem(new SideBarAction(context, (SidebarItem) entry.getKey(), false));
        }

        // The split pane is added before the selections are restored, so the side bars' layout
        // runs inside this container.
        getChildren().add(splitPane);

        leftSideBar.restoreSelection(leftKey, leftItem);
        rightSideBar.restoreSelection(rightKey, rightItem);
        // if both side bars start on the same item, move the right one to the next item
        if((leftSideBar.selectedPanelProperty().get() == rightSideBar.selectedPanelProperty().get()))
        {
            // The shared item is kept so the left side bar can be set back to it after the right
            // one moves.
            SidebarItem tmp = (SidebarItem) leftSideBar.selectedPanelProperty().get();

            // find the item following the shared one, there's no index based access
            boolean next = false;
            SidebarItem nextItem = null;
            for(SidebarItem trialItem : rightSideBar.getPanels())
            {
                if(next)
                {
                    nextItem = trialItem;
                    break;
                }
                if(trialItem == tmp)
                {
                    next = true;
                }
            }
            if(nextItem == null)
            {
                // If the shared item is last in the panels, the right side bar wraps round to the
                // first panel.
                nextItem = rightSideBar.getPanels()[0];
            }
            rightSideBar.selectedPanelProperty().set(nextItem);

            // now finally we can set back the left
            leftSideBar.selectedPanelProperty().set(null);
            // Setting null first forces a real change event, so the left side bar is updated even
            // though the item is unchanged.
            leftSideBar.selectedPanelProperty().set(tmp);
        }
        // Two equal selections here mean the fallback picked the same item, which happens only
        // when a single panel is registered.
        Preconditions.checkState(leftSideBar.selectedPanelProperty().get() != rightSideBar.selectedPanelProperty().get());

        // now add listeners to the components that'll continue to keep things in sync
        addListeners();
    }

    /**
     * Allows to query the left Sidebar.
     */
    protected final PanelSelector getLeftSideBar()
    {
        Preconditions.checkNotNull(leftSideBar, "initializeSideBars hasn't been called!");
        return leftSideBar;
    }

    // ---------------------------------------------------------------------
    // Overridden Superclass Public Operations
    // ---------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    protected void layoutChildren()
    {
        List<Node> children = getManagedChildren();
        double w = getWidth();
        double h = getHeight();
        double top = getInsets().getTop();
        double right = getInsets().getRight();
        double left = getInsets().getLeft();
        double bottom = getInsets().getBottom();

        int size = children.size();
        for(int i = 0; i < size; i++)
        {
            Node node = children.get(i);
            // Every managed child, in practice the split pane, fills the area inside the insets;
            // the baseline is set to half the height.
            layoutInArea(node, left, top, w - left - right, h - top - bottom, h / 2, HPos.CENTER, VPos.CENTER);
        }
    }

    // ---------------------------------------------------------------------
    // Internal Helper Methods
    // ---------------------------------------------------------------------

    /**
     * Adds all the listeners
     */
    private void addListeners()
    {
        // Each listener's constructor pushes the current selection into the state straight away,
        // so the state matches the side bars before any change event.
        leftListener = new SideBarSelectionListener(true);
        rightListener = new SideBarSelectionListener(false);
        leftSideBar.selectedPanelProperty().addListener(leftListener);
        rightSideBar.selectedPanelProperty().addListener(rightListener);

        final SidebarState state = context.getSidebarState();
        sideBarStateListener = action ->
        {
            if(SidebarState.Action.SHOW_LEFT_SIDEBAR.equals(action) || SidebarState.Action.SHOW_RIGHT_SIDEBAR.equals(action))
            {
                // show the appropriate side bars
                saveDividerPositions();
                // Positions are saved before updateLayout adds or removes a side bar, because
                // removing one changes how many dividers there are and which index each has.
                updateLayout();
            }
            else if(SidebarState.Action.LEFT_SIDEBAR_ITEM.equals(action))
            {
                // left item has changed
                leftSideBar.selectedPanelProperty().set(state.getLeftItem());
            }
            else if(SidebarState.Action.RIGHT_SIDEBAR_ITEM.equals(action))
            {
                // the right item has changed
                rightSideBar.selectedPanelProperty().set(state.getRightItem());
            }
        };
        // Only changes caused by user input are heard here; changes made through this container
        // from other causes do not loop back.
        state.addListenerForCause(
            sideBarStateListener,
            ChangeSource.UpdateCause.USER_INPUT,
            SidebarState.Action.SHOW_LEFT_SIDEBAR,
            SidebarState.Action.SHOW_RIGHT_SIDEBAR,
            SidebarState.Action.LEFT_SIDEBAR_ITEM,
            SidebarState.Action.RIGHT_SIDEBAR_ITEM);

        // Listen for the scene and its window being shown so the dividers can be restored at that time
        sceneProperty().addListener(new SceneChangeListener(this));
    }

    /**
     * Removes our listeners. There's no need for our clients to remove listeners so we don't offer the opportunity
     */
    private void removeListeners()
    {
        leftSideBar.selectedPanelProperty().removeListener(leftListener);
        rightSideBar.selectedPanelProperty().removeListener(rightListener);
        context.getSidebarState().removeListener(sideBarStateListener);
    }

    /**
     * adds and removes the side bars from the pane and, once the dividers may be restored, sets the divider positions
     */
    final void updateLayout()
    {
        // shortcuts
        final SidebarState state = context.getSidebarState();
        boolean leftShow = state.isLeftSidebarVisible();
        boolean rightShow = state.isRightSidebarVisible();

        ObservableList items = splitPane.getItems();
        {
            if(leftShow && !items.contains(leftSideBar))
            {
                // Index 0 and the end of the list keep the order left side bar, center, right side
                // bar.
                items.add(0, leftSideBar);
            }
            else if(!leftShow && items.contains(leftSideBar))
            {
                items.remove(leftSideBar);
            }
        }
        {
            if(rightShow && !items.contains(rightSideBar))
            {
                items.add(items.size(), rightSideBar);
            }
            else if(!rightShow && items.contains(rightSideBar))
            {
                items.remove(rightSideBar);
            }
        }

        if(dividersRestored)
        {
            // resize sidebars if they are shown
            boolean isLeftSidebarVisible = state.isLeftSidebarVisible();
            double leftDividerPos = Preferences.getDouble(leftWidthKey);
            if(isLeftSidebarVisible && leftDividerPos == -1 && getWidth() > 0)
            {
                // With no saved position the side bar's preferred width is used; for example a 200
                // pixel side bar in a 1000 pixel container gives 0.2.
                leftDividerPos = leftSideBar.prefWidth(-1) / getWidth();
            }

            boolean isRightSidebarVisible = state.isRightSidebarVisible();
            double rightDividerPos = Preferences.getDouble(rightWidthKey);
            if(isRightSidebarVisible && rightDividerPos == -1 && getWidth() > 0)
            {
                // Measured from the right edge: a 250 pixel side bar in a 1000 pixel container
                // gives 1.0 - 0.25 = 0.75.
                rightDividerPos = 1.0 - rightSideBar.prefWidth(-1) / getWidth();
            }

            // The right side bar's divider is always the last one, index 0 when the left side bar
            // is hidden and index 1 when both are shown.
            int rightDividerIndex = splitPane.getDividers().size() - 1;
            if(isLeftSidebarVisible)
            {
                splitPane.setDividerPosition(0, leftDividerPos);
            }
            if(isRightSidebarVisible)
            {
                splitPane.setDividerPosition(rightDividerIndex, rightDividerPos);
            }
            // The split pane limits a divider by its neighbour, so the first pass can clamp one
            // position; setting both again gives the intended pair.
            if(isLeftSidebarVisible && isRightSidebarVisible)
            {
                // set both once more now that both dividers have been placed
                splitPane.setDividerPosition(0, leftDividerPos);
                splitPane.setDividerPosition(rightDividerIndex, rightDividerPos);
            }
        }
    }

    /**
     * Update Preferences with the divider positions of the side bars that are currently in the split pane.
     */
    private void saveDividerPositions()
    {
        if(dividersRestored)
        {
            // the window has been shown so we can get the actual divider positions
            if(splitPane.getItems().contains(leftSideBar))
            {
                // Divider 0 is the left side bar's edge whenever the left side bar is in the pane.
                Preferences.putDouble(leftWidthKey, splitPane.getDividerPositions()[0]);
            }
            if(splitPane.getItems().contains(rightSideBar))
            {
                Preferences.putDouble(rightWidthKey, splitPane.getDividerPositions()[splitPane.getDividers().size() - 1]);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Embedded Classes
    // ---------------------------------------------------------------------

    /**
     * Listens for changes in which item is selected in the left and right sides
     */
    private class SideBarSelectionListener
        implements ChangeListener
    {
        // ---------------------------------------------------------------------
        // Members
        // ---------------------------------------------------------------------

        /** indicates whether this is listening for the left or right rows        */
        private final boolean isLeft;

        // ---------------------------------------------------------------------
        // Constructors
        // ---------------------------------------------------------------------

        /**
         * Constructs an instance of SideBarSelectionListener
         *
         * @param isLeft (required) whether to eval left or right
         */
        private SideBarSelectionListener(final boolean isLeft)
        {
            // isLeft is set first because handleSelectionChange reads it while the constructor is
            // still running.
            this.isLeft = isLeft;

            // evaluate the current selection right away
            if(isLeft)
            {
                handleSelectionChange(leftSideBar.selectedPanelProperty(), null, (SidebarItem) leftSideBar.selectedPanelProperty().get());
            }
            else
            {
                handleSelectionChange(rightSideBar.selectedPanelProperty(), null, (SidebarItem) rightSideBar.selectedPanelProperty().get());
            }
        }

        // ---------------------------------------------------------------------
        // Operations
        // ---------------------------------------------------------------------

        /**
         * Pushes the new selection into the state and makes sure the other side bar doesn't show the same item.
         */
        public void handleSelectionChange(final ObservableValue observableValue,
                                          final SidebarItem oldValue,
                                          final SidebarItem newValue)
        {
            // fix up definitive source of truth in the state based on the update
            final SidebarActions actions = context.getSidebarActions();
            final SidebarState state = context.getSidebarState();

            // if the state doesn't hold the new item yet, select it through the matching action
            if((isLeft && state.getLeftItem() != newValue) || (!isLeft && state.getRightItem() != newValue))
            {
                // The state is updated through the side's actions, not set directly, so the state
                // and the action selection stay in step.
                for(SideBarAction action : (Set<SideBarAction>) actions.filterItems(isLeft))
                {
                    if(action.getItem() == newValue)
                    {
                        action.select();
                    }
                }
            }

            // If the other side bar already shows the new item it takes this side's old item, so
            // the same item is never shown twice; the old item may be null.
            if(isLeft && rightSideBar.selectedPanelProperty().get() == newValue)
            {
                // reset
                rightSideBar.selectedPanelProperty().set(oldValue);
            }
            if(!isLeft && leftSideBar.selectedPanelProperty().get() == newValue)
            {
                // reset
                leftSideBar.selectedPanelProperty().set(oldValue);
            }
        }

        /**
         * @see javafx.beans.value.ChangeListener#changed(javafx.beans.value.ObservableValue,
         *      java.lang.Object, java.lang.Object)
         */
        @Override
        public void changed(final ObservableValue observableValue, final Object oldValue, final Object newValue)
        {
            handleSelectionChange(observableValue, (SidebarItem) oldValue, (SidebarItem) newValue);
        }
    }
}
