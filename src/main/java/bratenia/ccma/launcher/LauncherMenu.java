/*
 * Acts as the launcher's menu controller and holds the exit action as a public MenuAction, which
 * the window shows as a hotspot and LauncherController.exit fires.
 */
package bratenia.ccma.launcher;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.graph.control.ControllerBase;
import bratenia.ccma.action.MenuAction;
import bratenia.ccma.action.MenuActionBuilder;
import bratenia.ccma.launcher.actions.exit.ExitAction;

import com.google.common.base.Preconditions;

public final class LauncherMenu extends ControllerBase
{
    // Data

    private LauncherController controller;
    /**
     * The initializer runs before the constructor assigns controller, but the lambda reads
     * controller only when fired, by which time it is set; firing executes a new ExitAction
     * through the controller.
     */
    public final MenuAction exitButton =  MenuActionBuilder.create().
                         name(LauncherMessages.exitLauncherActionName$).
                         icon("/graphics/icons/common/24x24/exit.png").
                         tooltip(LauncherMessages.printf(LauncherMessages.exitLauncherActionToolTip$, ModuleId.LAUNCHER.getName())).
                         onAction(event -> controller.execute(new ExitAction(controller))).
                         build();

    public LauncherMenu(LauncherController controller)
    {
        super(controller);

        this.controller = controller;

        // A null controller fails here with a NullPointerException.
        Preconditions.checkNotNull(this.controller);

        collectBindables();
    }

    private void collectBindables()
    {
    }
    @Override
    protected void onInitialize()
    {
    }

    // Overrides

    @Override
    public void dispose()
    {
        registerListeners();

        super.dispose();
    }

    private void registerListeners()
    {
    }
}
