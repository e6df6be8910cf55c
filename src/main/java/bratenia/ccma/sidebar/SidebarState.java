/*
 * Observable visibility and current item for the left and right sidebars. Each setter hands its
 * work to the FX thread through FxThreads.runOnFxThread, stores the value only when it differs,
 * then fires a change tagged with the matching Action, so listeners get one event per real change.
 * Getters read the fields directly, on whatever thread calls them.
 */
package bratenia.ccma.sidebar;

import bratenia.ccma.graph.control.ChangeSource;

import bratenia.utils.ObjectUtils;
import bratenia.utils.events.FxThreads;

public abstract class SidebarState extends ChangeSource {

    /* Actions */
    public enum Action {
        /**
         * The first two values are fired by the visibility setters, the last two by the item
         * setters.
         */
        SHOW_LEFT_SIDEBAR, SHOW_RIGHT_SIDEBAR, LEFT_SIDEBAR_ITEM, RIGHT_SIDEBAR_ITEM
    }

    /** The visibility changes under the names the menus listen for. */
    public interface Property {
        /**
         * Aliases of the two visibility actions, so listeners can test against either name.
         */
        Action SHOW_LEFT_SIDEBAR = Action.SHOW_LEFT_SIDEBAR;
        Action SHOW_RIGHT_SIDEBAR = Action.SHOW_RIGHT_SIDEBAR;
    }

    /* Variables */
    private boolean leftSidebarVisible = false;
    private boolean rightSidebarVisible = false;
    private SidebarItem leftItem = null;
    private SidebarItem rightItem = null;

    /* Operations */
    public void setLeftSidebarVisible(final boolean visible) {
        FxThreads.runOnFxThread(new Runnable(){
            public void run() {
                if (visible != leftSidebarVisible) {
                    leftSidebarVisible = visible;
                    fireChange(Action.SHOW_LEFT_SIDEBAR);
                }
            }});
    }

    public boolean isLeftSidebarVisible() { return this.leftSidebarVisible; }

    public void setRightSidebarVisible(final boolean visible) {
        FxThreads.runOnFxThread(new Runnable(){
            public void run() {
                if (visible != rightSidebarVisible) {
                    rightSidebarVisible = visible;
                    fireChange(Action.SHOW_RIGHT_SIDEBAR);
                }
            }});
    }

    public boolean isRightSidebarVisible() { return this.rightSidebarVisible; }

    /**
     * The setShow and isShow pairs forward to the visibility methods and share their FX-thread
     * handling.
     */
    public void setShowLeftSidebar(final boolean visible) { setLeftSidebarVisible(visible); }

    public boolean isShowLeftSidebar() { return isLeftSidebarVisible(); }

    public void setShowRightSidebar(final boolean visible) { setRightSidebarVisible(visible); }

    public boolean isShowRightSidebar() { return isRightSidebarVisible(); }

    /* Left Item */
    void setLeftItem(final SidebarItem item) {
        FxThreads.runOnFxThread(new Runnable() {
            public void run() {
                // The item setters are package-private, and setting the same item again fires
                // nothing.
                if (!ObjectUtils.equal(item, leftItem)) {
                    leftItem = item;
                    fireChange(Action.LEFT_SIDEBAR_ITEM);
                }
            }});
    }

    public SidebarItem getLeftItem() { return this.leftItem; }

    public SidebarItem getRightItem() { return this.rightItem; }

    void setRightItem(final SidebarItem item) {
        FxThreads.runOnFxThread(new Runnable() {
            public void run() {
                if (!ObjectUtils.equal(item, rightItem)) {
                    rightItem = item;
                    fireChange(Action.RIGHT_SIDEBAR_ITEM);
                }
            }});
    }
}
