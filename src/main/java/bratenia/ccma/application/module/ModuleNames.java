package bratenia.ccma.application.module;

import bratenia.ccma.action.MenuAction;
import bratenia.ccma.action.MenuActionBuilder;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.application.modules.commands.HelpCommand;
import bratenia.ccma.messages.CommonMessages;
import bratenia.utils.events.NamedThread;

/** The modules as the user sees them: their names and the actions that open them. */
public final class ModuleNames {
    public final MenuAction profiler = open(ModuleId.PROFILER);
    public final MenuAction libraryManager = open(ModuleId.LIBMAN);
    public final MenuAction processor = open(ModuleId.PROCESSOR);
    public final MenuAction customizer = open(ModuleId.CUSTOMIZER);
    public final MenuAction simulator = open(ModuleId.SIMULATOR);
    public final MenuAction preferences = open(ModuleId.PREFMAN);
    public final MenuAction help = MenuActionBuilder.builder().text(CommonMessages.helpMenuBarMenuName$)
            .actionHandler(e -> new NamedThread("help", new HelpCommand(ModuleId.LAUNCHER)).start()).build();
    /** The licence manager, reached from the launcher's logo in development mode. */
    public final MenuAction logo = open(ModuleId.LICMAN);

    /** The module as the Modules menus show it: an action, named for the module, that opens it as the launcher does. */
    public MenuAction getOpenAction(ModuleId module) {
        return open(module);
    }

    private static MenuAction open(ModuleId id) {
        return MenuActionBuilder.builder().text(id.getName()).actionHandler(e -> ActivationDialogs.getInstance().open(id)).build();
    }
}
