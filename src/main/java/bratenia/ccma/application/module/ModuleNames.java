package bratenia.ccma.application.module;

import bratenia.ccma.action.MenuAction;
import bratenia.ccma.action.MenuActionBuilder;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.commands.Command;
import bratenia.ccma.application.commands.modules.CustomizerModule;
import bratenia.ccma.application.commands.modules.ProcessorModule;
import bratenia.ccma.application.commands.modules.ProfilerModule;
import bratenia.ccma.application.commands.modules.SimulatorModule;
import bratenia.ccma.application.modules.Module;
import bratenia.ccma.application.modules.commands.HelpCommand;
import bratenia.ccma.libman.LibmanTool;
import bratenia.ccma.licman.LicmanModule;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.prefs.PreferencesTool;
import bratenia.utils.events.NamedThread;

import java.util.function.Supplier;

/** The modules as the user sees them: their names and the actions that open them. */
public final class ModuleNames {
    public final MenuAction profiler = open(ModuleId.PROFILER, () -> new ProfilerModule(null));
    public final MenuAction libraryManager = open(ModuleId.LIBMAN, () -> command(ModuleId.LIBMAN, LibmanTool::new));
    public final MenuAction processor = open(ModuleId.PROCESSOR, () -> new ProcessorModule(null));
    public final MenuAction customizer = open(ModuleId.CUSTOMIZER, () -> new CustomizerModule(null));
    public final MenuAction simulator = open(ModuleId.SIMULATOR, () -> new SimulatorModule(null));
    public final MenuAction preferences = open(ModuleId.PREFMAN, () -> command(ModuleId.PREFMAN, PreferencesTool::new));
    public final MenuAction help = MenuActionBuilder.builder().text(CommonMessages.helpMenuBarMenuName$)
            .actionHandler(e -> new NamedThread("help", new HelpCommand(ModuleId.LAUNCHER)).start()).build();
    /** The licence manager, reached from the launcher's logo in development mode. */
    public final MenuAction logo = open(ModuleId.LICMAN, () -> command(ModuleId.LICMAN, LicmanModule::new));

    /** The name the menus show for the module. */
    public String getDisplayName(ModuleId module) {
        return module.getName();
    }

    private static MenuAction open(ModuleId id, Supplier<Command> command) {
        return MenuActionBuilder.builder().text(id.getName()).actionHandler(e -> command.get().execute()).build();
    }

    private static Command command(ModuleId id, Supplier<? extends Module> factory) {
        return new Command(id, null) {
            @Override
            protected Module newModule() {
                return factory.get();
            }
        };
    }
}
