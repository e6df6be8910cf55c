/*
 * Command for the launcher module: activation shows the LAUNCHER module, and both creation hooks
 * build it as a LauncherController.
 */
package bratenia.ccma.application.modules.commands;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.commands.Command;
import bratenia.ccma.application.modules.Module;
import bratenia.ccma.graph.control.ApplicationContext;
import bratenia.ccma.launcher.LauncherController;

public final class LauncherModule extends Command {
    public LauncherModule() {
        super(ModuleId.LAUNCHER, null);
    }

    protected ApplicationContext createModule() {
        return new LauncherController();
    }

    @Override
    protected void onActivate() {
        // Shows the launcher by its module id.
        showModule(ModuleId.LAUNCHER);
    }

    @Override
    protected Module newModule() {
        // Delegates to createModule, so the controller type is chosen in one place.
        return createModule();
    }
}
