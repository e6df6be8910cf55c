/*
 * Turns arguments into commands, and also registers the launcher's openers with ActivationDialogs
 * when the class is first loaded. parse takes each argument in order. A Path goes straight to
 * forFile. Any other value is turned into a trimmed string: a leading dash makes it an option that
 * opens an empty module, and anything else is tried as a file path. A single argument that is not
 * understood makes the whole result null rather than partial, and usage describes what is
 * accepted.
 */
package bratenia.ccma.application.commands.parsing;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.commands.Command;
import bratenia.ccma.application.commands.documents.CustomizerDocument;
import bratenia.ccma.application.commands.documents.ProcessorDocument;
import bratenia.ccma.application.commands.documents.ProfilerDocument;
import bratenia.ccma.application.commands.documents.SimulatorDocument;
import bratenia.ccma.application.commands.modules.CustomizerModule;
import bratenia.ccma.application.commands.modules.ProcessorModule;
import bratenia.ccma.application.commands.modules.ProfilerModule;
import bratenia.ccma.application.commands.modules.SimulatorModule;
import bratenia.ccma.application.documents.handles.RefCardHandle;
import bratenia.ccma.application.documents.requests.DocumentBase;
import bratenia.ccma.application.documents.requests.OpenDocumentRequest;
import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.application.modules.Module;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.libman.LibmanTool;
import bratenia.ccma.licman.LicmanModule;
import bratenia.ccma.prefs.PreferencesTool;
import bratenia.ccma.refcard.RefCardEditor;

import com.google.common.collect.ImmutableMap;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

/**
 * Turns command-line arguments (and files handed over by the OS) into commands: each file opens in
 * the module for its type (.cnx Profiler, .xcpd and .cca Compound Builder, .xss Spin Simulator, vendor
 * spectra Processor, .pack and .cnxlib Library Manager import, .xmc Reference Editor); an option
 * {@code -profiler}, {@code -processor}, {@code -customizer} or {@code -simulator} opens that module empty.
 */
public final class CommandParser {
    static {
        // The launcher's buttons open the modules through the register with these commands.
        ActivationDialogs dialogs = ActivationDialogs.getInstance();
        // A null document shows the module with no document opened.
        dialogs.setOpener(ModuleId.PROFILER, () -> new ProfilerModule(null));
        dialogs.setOpener(ModuleId.PROCESSOR, () -> new ProcessorModule(null));
        dialogs.setOpener(ModuleId.CUSTOMIZER, () -> new CustomizerModule(null));
        dialogs.setOpener(ModuleId.SIMULATOR, () -> new SimulatorModule(null));
        // Modules without their own Command subclass get an anonymous one from opener; the static
        // block registers no opener for REFEDITOR.
        dialogs.setOpener(ModuleId.LIBMAN, () -> opener(ModuleId.LIBMAN, null, LibmanTool::new));
        dialogs.setOpener(ModuleId.LICMAN, () -> opener(ModuleId.LICMAN, null, LicmanModule::new));
        dialogs.setOpener(ModuleId.PREFMAN, () -> opener(ModuleId.PREFMAN, null, PreferencesTool::new));
    }

    private CommandParser() {}

    /**
     * The factory runs again each time the module has to be built, so every new module is a fresh
     * instance.
     */
    private static Command opener(ModuleId id, DocumentBase document, Supplier<? extends Module> factory) {
        return new Command(id, document) {
            @Override
            protected Module newModule() {
                return factory.get();
            }
        };
    }

    /** The commands, or null when an argument is not understood. */
    public static List<Command> parse(String[] args) {
        // A null array gives an empty list, not null.
        return parse(args == null ? null : Arrays.asList(args));
    }

    /** The commands for arguments given as strings or paths, or null when one is not understood. */
    public static List<Command> parse(List<?> args) {
        List<Command> commands = new ArrayList<>();
        // An empty list means nothing to open; null is kept to signal a bad argument.
        if (args == null)
            return commands;
        for (Object arg : args) {
            // For example, "  -Processor " is trimmed to "-Processor", then lowercased to
            // "processor" below, which gives an empty ProcessorModule.
            Command command = arg instanceof Path ? forFile((Path) arg) : forArgument(String.valueOf(arg).trim());
            if (command == null)
                return null;
            commands.add(command);
        }
        return commands;
    }

    private static Command forArgument(String arg) {
        if (arg.startsWith("-")) {
            // Locale.ROOT keeps the match independent of the default locale; "-PROFILER" and
            // "-profiler" both match.
            switch (arg.substring(1).toLowerCase(Locale.ROOT)) {
                case "profiler": return new ProfilerModule(null);
                case "processor": return new ProcessorModule(null);
                case "customizer": return new CustomizerModule(null);
                case "simulator": return new SimulatorModule(null);
                // An unknown option is rejected here, so an argument starting with a dash is never
                // tried as a file.
                default: return null;
            }
        }
        try {
            return forFile(Paths.get(arg));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Command forFile(Path path) {
        // Missing files and directories are rejected; isRegularFile follows symbolic links by
        // default.
        if (!Files.isRegularFile(path))
            return null;
        // The absolute path keeps the request valid if the working directory changes later.
        Path file = path.toAbsolutePath();
        ImmutableMap<String, Object> request = ImmutableMap.of(DocumentBase.OPENED_FILE, file);
        switch (FileType.fromPath(file)) {
            case CNX: return new ProfilerModule(new ProfilerDocument(request));
            case XCPD: case CCA: return new CustomizerModule(new CustomizerDocument(request));
            case XSS: return new SimulatorModule(new SimulatorDocument(request));
            case CONVERTIBLE: return new ProcessorModule(new ProcessorDocument(request));
            // Library imports carry an OpenDocumentRequest, so the file is given both as
            // opened.files (one path) and as opened.file.
            case PACK: case CNXLIB: return opener(ModuleId.LIBMAN, new OpenDocumentRequest(file), LibmanTool::new);
            case XMC: return opener(ModuleId.REFEDITOR, new RefCardHandle(file), RefCardEditor::new);
            // Types not listed here, such as any FileType other than the ones above, are not
            // understood.
            default: return null;
        }
    }

    /** How to call the program, shown after a bad command line. */
    public static String usage() {
        StringBuilder sb = new StringBuilder("Arguments: [option | file] ...\n\nOptions:\n");
        // These four ids match the options forArgument accepts; each option is the id's name
        // lowercased, so PROFILER gives "-profiler".
        for (ModuleId id : new ModuleId[] {ModuleId.PROFILER, ModuleId.PROCESSOR, ModuleId.CUSTOMIZER, ModuleId.SIMULATOR})
            sb.append("  -").append(id.name().toLowerCase(Locale.ROOT)).append("   open the ").append(id.getName()).append('\n');
        sb.append("\nFiles:\n  .cnx    opens in the Profiler\n  .xcpd   opens in the Compound Builder\n")
          .append("  .cca    is imported into the Compound Builder\n")
          .append("  .xss    opens in the Spin Simulator\n  spectra from NMR instruments open in the Processor\n")
          .append("  .pack, .cnxlib   are imported into the Library Manager\n  .xmc    opens in the Reference Editor\n");
        return sb.toString();
    }
}
