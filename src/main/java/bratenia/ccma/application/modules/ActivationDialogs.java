package bratenia.ccma.application.modules;

import bratenia.ccma.application.JavaFX;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.Startup;
import bratenia.ccma.application.activation.ActivationRunner;
import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.application.activation.ApplicationListener;
import bratenia.ccma.application.commands.Command;
import bratenia.ccma.application.commands.parsing.CommandParser;
import bratenia.ccma.application.documents.requests.DocumentBase;
import bratenia.ccma.application.module.ModuleNames;
import bratenia.ccma.graph.control.ApplicationContext;
import bratenia.utils.events.FxThreads;
import bratenia.utils.events.NamedThread;
import bratenia.utils.log.Log;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The register of the running modules: it opens modules for commands, knows which are open and
 * which has the focus, runs the activation (licence) flow and the startup tasks, and closes the
 * floating dialogs at exit.
 */
public final class ActivationDialogs {
    private static ActivationDialogs instance;

    private final List<Module> modules = new ArrayList<>();
    private final Map<ModuleId, Supplier<? extends Command>> openers = new EnumMap<>(ModuleId.class);
    private final ModuleNames moduleNames = new ModuleNames();
    private final List<ApplicationListener> listeners = new CopyOnWriteArrayList<>();
    private Module lastActivated = null;

    private ActivationDialogs() {}

    /** Sets up the register and checks the activation: without a licence the user picks activation or evaluation. */
    public static void initialize() {
        getInstance();
        CommandParser.parse(new String[0]); // makes known the commands that open the modules, also when no command line is read
        ActivationRunner.checkActivation();
    }

    public static synchronized ActivationDialogs getInstance() {
        if (instance == null)
            instance = new ActivationDialogs();
        return instance;
    }

    /** Runs a startup task: now (waiting for it) or in the background. */
    public static void register(Runnable task, boolean wait) {
        if (wait)
            task.run();
        else
            new NamedThread("startup-" + task.getClass().getSimpleName(), task).start();
    }

    /** Shows the activation flow, waiting for it or not; it runs off the JavaFX thread and shows its dialogs there. */
    public static void showActivation(ActivationRunner runner, boolean wait) {
        register(runner, wait);
    }

    /** Closes the windows that are not module windows (dialogs, progress windows). */
    public static void dismissAll() {
        FxThreads.runAndWait(() -> {
            List<Stage> moduleWindows = new ArrayList<>();
            for (Module module : getInstance().getModules())
                moduleWindows.add(module.getWindow());
            for (Window window : ImmutableList.copyOf(Window.getWindows()))
                if (!moduleWindows.contains(window) && window.isShowing())
                    window.hide();
        });
    }

    /**
     * Shows a module: the open one of that kind when no document is to be opened, else a new one
     * made by the factory; the module then opens the document.
     */
    public void show(ModuleId id, DocumentBase document, Supplier<Module> factory) {
        FxThreads.checkFxThread(true);
        Module module = document == null ? find(id) : null;
        final boolean open = module != null; // the open one is brought up as it is: no document replaces its own
        if (!open) {
            module = factory.get();
            if (module instanceof ApplicationContext)
                ((ApplicationContext) module).initialize();
            boolean first = !isOpen(id);
            synchronized (this) {
                modules.add(module);
            }
            Log.log("Opened module " + id);
            if (first)
                for (ApplicationListener listener : listeners)
                    listener.moduleActivated(id);
        }
        synchronized (this) {
            lastActivated = module;
        }
        if (open) {
            module.getWindow().show();
            module.getWindow().toFront();
        } else {
            module.activate(document);
        }
    }

    private synchronized Module find(ModuleId id) {
        for (Module module : modules)
            if (module.getDescriptor() == id)
                return module;
        return null;
    }

    /** Makes known the command that opens a module without a document (see {@link #open}). */
    public synchronized void setOpener(ModuleId id, Supplier<? extends Command> opener) {
        openers.put(id, opener);
    }

    /** Opens a module without a document, as the launcher's buttons do. */
    public void open(ModuleId id) {
        Supplier<? extends Command> opener;
        synchronized (this) {
            opener = openers.get(id);
        }
        if (opener == null)
            Log.log("WARNING: no command opens module " + id);
        else
            opener.get().execute();
    }

    /**
     * Forgets a module whose window closed for good; the listeners hear when the last of its kind closed.
     * When the program's last window closed, the program quits (its document was offered for saving as it closed).
     */
    public void moduleClosed(Module module) {
        synchronized (this) {
            if (!modules.remove(module))
                return;
            if (lastActivated == module)
                lastActivated = modules.isEmpty() ? null : modules.get(modules.size() - 1);
            if (modules.isEmpty() && JavaFX.isInitialized()) { // the program's own JavaFX start, whose shutdown ends the JVM
                // The shutdown still shows and hides windows; it ends JavaFX itself, which would else exit with the last window.
                FxThreads.setImplicitExit(false);
                new NamedThread("shutdown", () -> Startup.shutdown(true)).start();
            }
        }
        ModuleId id = module.getDescriptor();
        if (!isOpen(id))
            FxThreads.runLater(() -> {
                for (ApplicationListener listener : listeners)
                    listener.moduleDeactivated(id);
            });
    }

    /** Tells the listener when a kind of module opens (its first window) or closes (its last one). */
    public void addListener(ApplicationListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ApplicationListener listener) {
        listeners.remove(listener);
    }

    public synchronized List<Module> getModules() {
        return ImmutableList.copyOf(modules);
    }

    /**
     * True when the licence or evaluation in force lets the module run; the launcher offers every
     * module once one is taken on. Whether one is open is {@link #isOpen}.
     */
    public boolean isActivated(ModuleId id) {
        return AppContext.getInstance().isActivated();
    }

    /** True while a module of that kind is open. */
    public boolean isOpen(ModuleId id) {
        return find(id) != null;
    }

    /** The module whose window has the focus, else the one shown last; null when none is open. */
    public synchronized Module getFocusedModule() {
        for (Module module : modules)
            if (module.getWindow() != null && module.getWindow().isFocused())
                return module;
        return lastActivated;
    }

    public ModuleNames getModuleNames() {
        return moduleNames;
    }
}
