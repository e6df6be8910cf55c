/*
 * Exercises the application's start on one shared JavaFX toolkit. It covers how the command line
 * becomes per-module commands, the launcher and its buttons, files handed from a second start
 * through ArgumentPortService, and the program ending in a child JVM. A temp profile, preferences
 * and evaluation activation are set up once before any test. Each test closes the module windows
 * it opened, so the next test starts from the same ActivationDialogs state. onFx runs work on the
 * FX thread and returns its result, await polls a condition, and close dismisses a module's owned
 * dialogs before asking its window to close.
 */
package bratenia.ccma.application;

import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.application.commands.Command;
import bratenia.ccma.application.commands.modules.CustomizerModule;
import bratenia.ccma.application.commands.parsing.CommandParser;
import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.application.modules.Module;
import bratenia.ccma.application.modules.commands.LauncherModule;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.common.compounds.loading.CompoundLoader;
import bratenia.ccma.dialog.DialogsOffFxThreadTest;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.document.state.AutosaveModule;
import bratenia.ccma.metacompound.MetaCompoundRegistry;
import bratenia.ccma.refcard.RefCardEditor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import static org.junit.jupiter.api.Assertions.*;

/** The start: the command line becomes module commands, and without commands the launcher opens and opens the modules. */
class StartupTest {
    /**
     * Temp profile directory, set once in start and reused as scratch space for the files the
     * tests create.
     */
    static Path profile;

    @BeforeAll
    static void start() throws Exception {
        profile = Files.createTempDirectory("startup-test");
        // The location is set before initProfile runs, so the tests use this temp directory as
        // their profile.
        System.setProperty("platform.profile.location", profile.toString());
        assertTrue(ProfilePaths.initProfile());
        Preferences.initialize();
        // NO_LICENSE activation puts the context in evaluation (LicenseTest checks this), which is
        // why every module window here comes with a dialog to dismiss first.
        AppContext.getInstance().activate(AppContext.NO_LICENSE, true);
        try {
            // Platform.startup throws IllegalStateException when the toolkit already runs in this
            // JVM, so a second test class can share it.
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
            // another test started the toolkit
        }
        // Without this, closing the last module window would end the FX runtime and every later
        // test's onFx would time out.
        Platform.setImplicitExit(false);
        assertTrue(MetaCompoundRegistry.initialize());
    }

    /**
     * The task's result or exception completes the future on the FX thread; a failure comes back
     * wrapped in ExecutionException, and a blocked FX thread gives a TimeoutException after 30 s.
     * Calling this on the FX thread would block that thread until the timeout, because the queued
     * task could never run.
     */
    static <T> T onFx(Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try { result.complete(task.call()); } catch (Throwable t) { result.completeExceptionally(t); }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    /**
     * Polls up to 300 times at 100 ms, about 30 s, and then asserts one last evaluation, so a
     * condition that turns true at the last moment still passes.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++)
            Thread.sleep(100);
        assertTrue(condition.call());
    }

    @Test
    void commandLineOpensEachFileInTheModuleOfItsType() throws Exception {
        Path document = Files.createFile(profile.resolve("sample.cnx"));
        Path pack = Files.createFile(profile.resolve("sample.pack"));
        // The expected ids show that each option yields a command for its own module with no
        // document (index 0). The file after it yields a command for the module of its type,
        // carrying the document (index 1): .cnx goes to PROFILER and .pack to LIBMAN.
        List<Command> commands = CommandParser.parse(new String[] {"-processor", document.toString(), "-simulator", pack.toString()});
        assertEquals(List.of(ModuleId.PROCESSOR, ModuleId.PROFILER, ModuleId.SIMULATOR, ModuleId.LIBMAN),
            commands.stream().map(Command::getModuleId).collect(Collectors.toList()));
        assertNull(commands.get(0).getDocument());
        assertNotNull(commands.get(1).getDocument());
        // An unknown option and a file that does not exist both give null, while no arguments give
        // an empty list, so callers can tell "nothing to do" from "bad command line".
        assertNull(CommandParser.parse(new String[] {"-bogus"}));
        assertNull(CommandParser.parse(new String[] {profile.resolve("missing.cnx").toString()}));
        assertTrue(CommandParser.parse(new String[0]).isEmpty());
    }

    @Test
    void withoutCommandsTheLauncherOpensAndItsButtonsOpenModules() throws Exception {
        CommandParser.parse(new String[0]);
        new LauncherModule().execute();
        ActivationDialogs dialogs = ActivationDialogs.getInstance();
        // isOpen can turn true before the window shows, so showing is checked afterwards on the FX
        // thread.
        await(() -> dialogs.isOpen(ModuleId.LAUNCHER));
        Module launcher = dialogs.getModules().stream().filter(m -> m.getDescriptor() == ModuleId.LAUNCHER).findFirst().get();
        assertTrue(onFx(() -> launcher.getWindow().isShowing()));

        // Buttons are fired on the FX thread, as JavaFX controls require.
        onFx(() -> { dialogs.getModuleNames().preferences.fire(); return null; });
        await(() -> dialogs.isOpen(ModuleId.PREFMAN));
        Module preferences = dialogs.getModules().stream().filter(m -> m.getDescriptor() == ModuleId.PREFMAN).findFirst().get();
        // Window.close hides the window without a close request, so the await checks that the
        // module is deregistered by hiding alone.
        onFx(() -> { preferences.getWindow().close(); return null; });
        await(() -> !dialogs.isOpen(ModuleId.PREFMAN));
    }

    @Test
    void eachLauncherButtonOpensItsModuleWindow() throws Exception {
        CommandParser.parse(new String[0]);
        CompoundLoader.load();
        ActivationDialogs dialogs = ActivationDialogs.getInstance();
        var names = dialogs.getModuleNames();
        // Map.entry serves as a pair of module id and launcher button. Each module is closed and
        // seen gone before the next button fires, so only one module is open at a time.
        for (var button : List.of(Map.entry(ModuleId.PROFILER, names.profiler), Map.entry(ModuleId.PROCESSOR, names.processor),
                Map.entry(ModuleId.LIBMAN, names.libraryManager), Map.entry(ModuleId.CUSTOMIZER, names.customizer),
                Map.entry(ModuleId.SIMULATOR, names.simulator))) {
            onFx(() -> { button.getValue().fire(); return null; });
            await(() -> dialogs.isOpen(button.getKey()));
            Module module = dialogs.getModules().stream().filter(m -> m.getDescriptor() == button.getKey()).findFirst().get();
            // The module id is the failure message, naming which button failed.
            assertTrue(onFx(() -> module.getWindow().isShowing()), button.getKey().toString());
            // the empty library asks for compounds to add after its welcome dialog
            close(module, button.getKey() == ModuleId.LIBMAN ? 2 : 1);
            await(() -> !dialogs.isOpen(button.getKey()));
        }
    }

    @Test
    void aSecondStartHandsItsFilesToTheRunningOneWhichOpensThem() throws Exception {
        CompoundLoader.load();
        // Made absolute so that equals matches the path the opened document reports.
        Path sample = ProfilePaths.welcomeDirectory().resolve("profiler.cnx").toAbsolutePath();
        // The finally block stops the server, so the next test that needs it can start it again.
        assertTrue(ArgumentPortService.startServer());
        try {
            ArgumentPortService.startDispatching(false);
            // True means the arguments reached the running server; opening them happens
            // asynchronously, hence the await below.
            assertTrue(ArgumentPortService.forwardArguments(new String[] {sample.toString()}));
            ActivationDialogs dialogs = ActivationDialogs.getInstance();
            // Modules without a document file are skipped by the null check before the path is
            // compared.
            await(() -> dialogs.getModules().stream().anyMatch(m -> m instanceof AutosaveModule
                && ((AutosaveModule) m).getDocumentState().getFile() != null
                && sample.equals(((AutosaveModule) m).getDocumentState().getFile().getPath())));
            // The .cnx file is expected in the Profiler, as the parsing test above shows for that
            // extension.
            close(dialogs.getModules().stream().filter(m -> m.getDescriptor() == ModuleId.PROFILER).findFirst().get(), 1);
            await(() -> !dialogs.isOpen(ModuleId.PROFILER));
        } finally {
            ArgumentPortService.stopServer();
        }
    }

    @Test
    void aFileOfUnknownKindHandedToTheRunningOneShowsTheUsage() throws Exception {
        Path notes = Files.writeString(profile.resolve("notes.txt"), "notes");
        assertTrue(ArgumentPortService.startServer());
        try {
            ArgumentPortService.startDispatching(false);
            assertTrue(ArgumentPortService.forwardArguments(new String[] {notes.toString()}));
            // The lambda joins the strings of all Text nodes under the dialog's root, and press
            // hands that string back after pressing OK.
            String shown = DialogsOffFxThreadTest.press(MessageDialog.OK_BUTTON_NAME,
                root -> root.lookupAll("Text").stream().map(n -> ((Text) n).getText()).collect(Collectors.joining()));
            // Only the usage's first 20 characters are matched; substring throws if the usage is
            // shorter than that.
            assertTrue(shown.contains(CommandParser.usage().substring(0, 20)), shown);
        } finally {
            ArgumentPortService.stopServer();
        }
    }

    @Test
    void aReferenceCardOnTheCommandLineOpensInTheReferenceEditor() throws Exception {
        // A copy outside the metacompounds directory makes the editor's file path distinguishable
        // from the shipped card.
        Path card = Files.copy(ProfilePaths.metacompoundsDirectory().resolve("dss.xmc"), profile.resolve("dss.xmc"));
        CommandParser.parse(new String[] {card.toString()}).forEach(Command::execute);
        ActivationDialogs dialogs = ActivationDialogs.getInstance();
        await(() -> dialogs.isOpen(ModuleId.REFEDITOR));
        RefCardEditor editor = (RefCardEditor) dialogs.getModules().stream().filter(m -> m.getDescriptor() == ModuleId.REFEDITOR).findFirst().get();
        // The model is read on the FX thread and polled until its common name reads DSS.
        await(() -> onFx(() -> "DSS".equals(editor.getModel().getCommonName())));
        assertEquals(card, onFx(() -> editor.getModel().getFile().getPath()));
        close(editor, 1);
        await(() -> !dialogs.isOpen(ModuleId.REFEDITOR));
    }

    @Test
    void closingTheLastWindowEndsTheProgram() throws Exception {
        // Same java binary and class path as the test. A fresh temp directory is the child's
        // profile, and inheritIO shows its output here.
        Process program = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), OneWindow.class.getName(),
            Files.createTempDirectory("last-window").toString()).inheritIO().start();
        try {
            // waitFor returns false if the child still runs after 50 s; exit value 0 is expected
            // after it closes its only window.
            assertTrue(program.waitFor(50, TimeUnit.SECONDS), "the program still runs");
            assertEquals(0, program.exitValue());
        } finally {
            // Kills the child if it timed out; after a normal exit this does nothing.
            program.destroyForcibly();
        }
    }

    /** The program, in its own JVM, with the Compound Builder as its only window, which it then closes. */
    static class OneWindow {
        /**
         * Starts the toolkit through JavaFX.initialize and never calls setImplicitExit(false), so
         * the program's own handling of the last window decides whether the JVM ends.
         */
        public static void main(String[] args) throws Exception {
            System.setProperty("platform.profile.location", args[0]);
            assertTrue(ProfilePaths.initProfile());
            Preferences.initialize();
            AppContext.getInstance().activate(AppContext.NO_LICENSE, true);
            JavaFX.initialize();
            new CustomizerModule(null).execute();
            ActivationDialogs dialogs = ActivationDialogs.getInstance();
            await(() -> dialogs.isOpen(ModuleId.CUSTOMIZER));
            // Index 0 is taken because the customizer is the only module opened in this JVM.
            close(dialogs.getModules().get(0), 1);
        }
    }

    /** Evaluation mode always shows the welcome dialog; the module's dialogs go before the window is closed as its close box does. */
    static void close(Module module, int dialogs) throws Exception {
        // One round per expected dialog; each round waits until at least one stage owned by the
        // module window shows.
        for (int dialog = 0; dialog < dialogs; dialog++) {
            await(() -> onFx(() -> !welcomeDialogs(module.getWindow()).isEmpty()));
            // A snapshot on the FX thread, so the await below checks exactly these windows even if
            // a new one opens meanwhile.
            List<Window> shown = onFx(() -> welcomeDialogs(module.getWindow()));
            // Fires the cancel button in every owned window; a window with no cancel button stays
            // open and the await then fails.
            onFx(() -> { shown.forEach(w -> w.getScene().getRoot().lookupAll(".button").stream()
                    .filter(b -> ((Button) b).isCancelButton()).forEach(b -> ((Button) b).fire())); return null; });
            // the next dialog may open before this one is seen closed
            await(() -> onFx(() -> shown.stream().noneMatch(Window::isShowing)));
        }
        // The close request is fired as an event rather than calling close(), so the window's
        // close-request handlers run.
        onFx(() -> { module.getWindow().fireEvent(new WindowEvent(module.getWindow(), WindowEvent.WINDOW_CLOSE_REQUEST));
            return null; });
    }

    /**
     * Returns every showing Stage whose owner is this exact window, not only welcome dialogs;
     * callers run it through onFx since Window.getWindows belongs to the FX thread.
     */
    static List<Window> welcomeDialogs(Window owner) {
        return Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing()
            && ((Stage) w).getOwner() == owner).collect(Collectors.toList());
    }
}
