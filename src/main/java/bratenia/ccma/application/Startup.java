/*
 * Runs the application's startup as one ordered sequence in main. That sequence covers log capture
 * and native-library properties, the user profile and preferences, JavaFX, and platform
 * integration. It then checks build files, the Java version and the single running instance, shows
 * the splash and loads data. Finally it reopens autosaved documents or runs the command line and
 * starts background services. Any failed check shows an error and exits the JVM, and any uncaught
 * throwable in main is reported before exiting with status 1. shutdown() tears the services down
 * in a fixed order and always ends in System.exit. The console buffer is shared state that holds
 * the early log for getConsoleOutput().
 */
package bratenia.ccma.application;

import bratenia.ccma.application.autosave.AutoSaveCache;
import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.application.commands.Command;
import bratenia.ccma.application.commands.documents.CustomizerDocument;
import bratenia.ccma.application.commands.documents.ProcessorDocument;
import bratenia.ccma.application.commands.documents.ProfilerDocument;
import bratenia.ccma.application.commands.documents.SimulatorDocument;
import bratenia.ccma.application.commands.modules.CustomizerModule;
import bratenia.ccma.application.modules.commands.LauncherModule;
import bratenia.ccma.application.commands.modules.ProcessorModule;
import bratenia.ccma.application.commands.modules.ProfilerModule;
import bratenia.ccma.application.commands.modules.SimulatorModule;
import bratenia.ccma.application.commands.parsing.CommandParser;
import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.application.context.AppContextLoader;
import bratenia.ccma.application.os.MacOsIntegration;
import bratenia.ccma.application.os.OsWindowManager;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.application.research.ResearchCode;
import bratenia.ccma.application.updater.UpdateChecker;
import bratenia.ccma.messages.DialogUtils;
import bratenia.ccma.messages.ExceptionReporter;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.common.compounds.library.update.UpdateCommand;
import bratenia.ccma.common.compounds.loading.CompoundLoader;
import bratenia.ccma.metacompound.MetaCompoundRegistry;
import bratenia.ccma.common.AppResources;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.core.model.CsiReferenceTypes;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.ccma.splash.SplashController;
import bratenia.ccma.splash.SplashImage;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.libman.LibmanTool;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.utils.Platform2;
import bratenia.utils.StringUtils2;
import bratenia.utils.events.FxThreads;
import bratenia.utils.events.Sleeper;
import bratenia.utils.files.FileUtils;
import bratenia.utils.log.Log;
import bratenia.utils.log.TextBuffer;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Static utility class responsible for launching the Odd-Job Graphical User Interface.
 */
public final class Startup {

  /**
   * Set when the class is initialized, which happens before main's body runs.
   */
  static public final long startTime = System.currentTimeMillis();

  /**
   * Records log output from the start of main until it is frozen after data loading, so
   * getConsoleOutput() returns the startup log.
   */
  static private final TextBuffer consoleBuffer = new TextBuffer(200000);

  static public void main(String[] args) {
    try {
      // Check if we are running in a non-graphical environment
      if (GraphicsEnvironment.isHeadless()) {
        Log.log(new HeadlessException().getMessage());
        System.exit(1);
      }

      Log.install(true);
      Log.addRecorder(consoleBuffer);
      configureJna();
      configureNetlib();
      checkUserProfile();
      // Preferences must be ready before JavaFX.initialize(), which reads the hardware
      // acceleration preference before launching.
      Preferences.initialize();
      JavaFX.initialize();

      if (Platform2.isMacOs())
        MacOsIntegration.initialize();
      // Set up application exception handler
      Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter());

      // Odd-Job properties.
      System.setProperty("java.net.useSystemProxies", Boolean.TRUE.toString());
      // Names the JDK's built-in Xerces factory, so JAXP SAXParserFactory lookups resolve to it
      // instead of one found on the classpath.
      System.setProperty("javax.xml.parsers.SAXParserFactory", "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");

      Locale.setDefault(Locale.US);
      // failOnCorruptFiles() ends the process, so later steps can rely on build info being loaded.
      if (!BuildInfo.ensureLoaded())
        failOnCorruptFiles("build files");
      CsiReferenceTypes.load();
      checkJavaVersion();
      // May exit with status 0 after handing the arguments to an already running instance.
      ensureSingleInstance(args);
      AppContextLoader.load();
      initWindowsPlatform();

      // Research mode needs both the preference and permission from the application context loaded
      // just above.
      final boolean isResearchMode = Preferences.getBoolean("platform.research.mode") && AppContext.current().isResearchEnabled();

      // Display the splash screen ...
      if (!isResearchMode) {
        SplashController.show(SplashImage.createSplashImage());
      }
      // In debug mode, replays everything logged so far to standard output and reinstalls logging
      // with the other setting.
      if (AppResources.isDebugMode()) {
        Log.uninstall();
        System.out.print(consoleBuffer.getText());
        Log.install(false);
      }

      ActivationDialogs.initialize();
      CompoundLoader.load();
      ActivationDialogs.register(new UpdateCommand(), true);
      if (!MetaCompoundRegistry.initialize()) {
        failOnCorruptFiles("metacompounds");
      }
      AutoSaveCache.initialize();
      ActivationInfo.log();
      // Freezing here limits the buffer to the startup log; later output is not needed in it.
      consoleBuffer.freeze();
      if (!SupportUrls.isSupportUrlCurrent()) {
        failOnCorruptFiles("shared urls");
      }
      GraphicsCrashDetector.start();
      if (!isResearchMode) {
        flushCaches();
      }

      // Restore any previous session.
      boolean autoSavesRestored = !isResearchMode && restoreAutosaves();
      // Allow the operating system to dictate how it wants this application
      // to start up for the first time
      if (Platform2.isMacOs()) {
        MacOsIntegration.start(autoSavesRestored);
      }

      // Attempt to process args from the commandline
      if (!isResearchMode && !autoSavesRestored)
        processCommandLine(args);
      // Begin listening for double-clicked files.
      ArgumentPortService.startDispatching(autoSavesRestored);
      if (Platform2.isWindows()) {
        OsWindowManager.start(autoSavesRestored);
      }
      // In research mode runResearchCode() ends by calling shutdown(), so the update checker is
      // never started.
      if (isResearchMode) {
        runResearchCode(args);
      }
      if (!isResearchMode) {
        UpdateChecker.start();
      }
    } catch (Throwable t) {
      // Any failure during startup is reported and the JVM exits with status 1.
      ExceptionReporter.report(t, Thread.currentThread());
      System.exit(1);
    }
  }

  /**
   * Shuts down the application, performing necessary cleanup operations.
   */
  static public void shutdown(boolean withQuitDelayDialog) {
    // Wrap in a try-catch-finally to ensure that JVM exits even if some part of the shutdown procedure
    // throws an exception/error
    int exitStatus = 0;
    // Each step runs in order; a throwable skips the remaining steps but still reaches System.exit
    // with status 1.
    try {

      // The EMPTY placeholder lets delayDialog.close() below be called whether or not a dialog was
      // created.
      DelayedWindow delayDialog = DelayedWindow.EMPTY;
      if (withQuitDelayDialog) {
        delayDialog = DelayedWindow.create(Messages.printf(Messages.quitOddjobDelayDialogText$, BuildInfo.getMarketingName()));
      }
      Sleeper.sleep(750);
      ActivationDialogs.dismissAll();  // dismiss floating dialogs

      if (Platform2.isWindows()) {
        OsWindowManager.shutdown();
      }
      else if (Platform2.isMacOs()) {
        MacOsIntegration.shutdown();
      }
      
      ArgumentPortService.stopServer();
      MetaCompoundRegistry.clear();
      AppContext.dispose();
      AutoSaveCache.shutdown();
      // Temp files are removed before preferences are saved and the library database is closed.
      deleteTempDirectory();
      Preferences.save();
      GraphicsCrashDetector.stop();
      LibraryDatabase.getInstance().close();

      Log.log(StringUtils2.pad(" Exiting " + BuildInfo.getMarketingName() + " ", '*'));
      // Recorders are cleared after the exit banner so the banner is the last line recorded.
      Log.clearRecorders();
      delayDialog.close();
      // Platform.exit is needed because implicit exit was disabled when JavaFX started.
      JavaFX.exit();

    } catch (Throwable t) {
      Log.logWithCause("Unexpected error while shutting down: ", t);
      Log.log("Shutting down uncleanly.");
      exitStatus = 1;
    } finally {
      System.exit(exitStatus);
    }
  }

  static public String getConsoleOutput() {
    return consoleBuffer.getText();
  }

  static private void configureJna() {
    if (System.getProperty("platform.javalibpath.to.jnalibpath") != null)
      System.setProperty("jna.library.path", System.getProperty("java.library.path"));

    // On an amd64 JVM neither string matches, so the name becomes "jnidispatch-x86_64"; on "x86"
    // or "i386" it becomes "jnidispatch-x86".
    boolean is32BitWindows = "x86".equals(System.getProperty("os.arch")) || "i386".equals(System.getProperty("os.arch"));
    System.setProperty("jna.boot.library.path", ProfilePaths.programDirectory() + "/libs/jna");
    String jnaLibraryName = null;
    switch (Platform2.getOs()) {
      case WINDOWS:
        jnaLibraryName = "jnidispatch-" + (is32BitWindows ? "x86" : "x86_64");
        break;
      case LINUX:
        jnaLibraryName = "jnidispatch-" + (is32BitWindows ? "x86" : "x86_64");
        break;
      default:
    }

    // On operating systems other than Windows and Linux no boot library name is set.
    if (jnaLibraryName != null) {
      System.setProperty("jna.boot.library.name", jnaLibraryName);
    }
  }

  static private void configureNetlib() {
    // Override netlib defaults to be pure Java implementations
    System.setProperty("com.github.fommil.netlib.BLAS", "com.github.fommil.netlib.F2jBLAS");
    System.setProperty("com.github.fommil.netlib.LAPACK", "com.github.fommil.netlib.F2jLAPACK");
    System.setProperty("com.github.fommil.netlib.ARPACK", "com.github.fommil.netlib.F2jARPACK");
  }

  static private void checkUserProfile() {
    // Runs before preferences are initialized; failure shows an error dialog and exits with status
    // 1.
    if (!ProfilePaths.initProfile()) {
      DialogUtils.showError(Messages.startupUserProfileErrorMsg$, Messages.startupUserProfileErrorTitle$, true);
      System.exit(1);
    }
  }

  static private void checkJavaVersion() {
    // Numeric comparison of the digit groups: "1.8.0_10" sorts after "1.8.0_9".
    int compare = compareVersions(System.getProperty("java.version"), BuildInfo.getRequiredJavaVersion());
    // A negative result means the running Java is older than the required one.
    if (compare < 0) {
      SplashController.dismiss();
      DialogUtils.showError(Messages.printf(Messages.startupWrongJavaVersionText$, BuildInfo.getFullDescription()), Messages.startupWrongJavaVersionTitle$, true);
      System.exit(1);
    }
  }

  /**
   * Compares digit groups numerically; "11.0.2" against "1.8.0_9" compares 11 with 1 and returns
   * positive, while a missing group counts as 0, so "1.8" equals "1.8.0".
   */
  static private int compareVersions(String a, String b) {
    String[] pa = a.split("\\D+");
    String[] pb = b.split("\\D+");
    for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
      // A string starting with a non-digit splits to a leading empty group, which is treated as 0.
      long x = i < pa.length && !pa[i].isEmpty() ? Long.parseLong(pa[i]) : 0;
      long y = i < pb.length && !pb[i].isEmpty() ? Long.parseLong(pb[i]) : 0;
      if (x != y)
        return Long.compare(x, y);
    }
    return 0;
  }

  static private void ensureSingleInstance(String[] args) {
    // A successful forward means another instance handles the arguments, so this process exits
    // with status 0.
    if (ArgumentPortService.forwardArguments(args)) {
      System.exit(0);
    }
    else if (!ArgumentPortService.startServer()) {
      // If the server cannot be started, forwarding is tried once more in case another instance
      // now holds the port; only when that fails is the error shown.
      if (ArgumentPortService.forwardArguments(args)) {
        System.exit(0);
      } else {
        SplashController.dismiss();
        DialogUtils.showError(Messages.startupCantStartPortServText$, Messages.startupCantStartPortServTitle$, true);
        System.exit(1);
      }

    }
  }

  static private void initWindowsPlatform() {
    switch (Platform2.getOs()) {
      case WINDOWS:
        OsWindowManager.initialize();
        break;
    }
  }

  /**
   * Returns true only when at least one autosaved document was reopened, after dismissing the
   * splash and informing the user.
   */
  static private boolean restoreAutosaves() {
    boolean autoSavesRestored = false;
    List<Command> commands = collectAutosaveDocuments();
    if (!commands.isEmpty()) {
      SplashController.dismiss();
      MessageDialog.showInfo(null, Messages.startupRestoreSessionText$, Messages.startupRestoreSessionTitle$, false);

      for (Command cmd : commands) {
        cmd.execute();
      }
      autoSavesRestored = true;
    }
    return autoSavesRestored;
  }

  /**
   * Builds one module command per cache entry, each opening the saved copy as needing a save and
   * asking for that copy to be deleted. The cache is cleared once every entry has been read.
   */
  static private List<Command> collectAutosaveDocuments() {
    List<Command> commands = Lists.newLinkedList();
    Set<Path> toDelete = Sets.newHashSet();
    for (AutoSaveCache.CacheKey k : AutoSaveCache.keys()) {
      AutoSaveCache.CacheEntry entry = AutoSaveCache.get(k);
      Path documentPath = entry.path;
      DocumentState.DocumentFile df = entry.file;
      toDelete.add(documentPath);
      Command application = null;
      switch (k.type) {
        case PROFILER:
          application = new ProfilerModule(new ProfilerDocument(ImmutableMap.of("opened.file", documentPath,
          "document.file", df, "save.needed", Boolean.TRUE, "delete.opened.file", Boolean.TRUE)));
          break;
        case PROCESSOR:
          application = new ProcessorModule(new ProcessorDocument(ImmutableMap.of("opened.file", documentPath,
          "document.file", df, "save.needed", Boolean.TRUE, "delete.opened.file", Boolean.TRUE)));
          break;
        case CUSTOMIZER:
          application = new CustomizerModule(new CustomizerDocument(ImmutableMap.of("opened.file", documentPath,
          "document.file", df, "save.needed", Boolean.TRUE, "delete.opened.file", Boolean.TRUE)));
          break;
        case SIMULATOR:
          application = new SimulatorModule(new SimulatorDocument(ImmutableMap.of("opened.file", documentPath,
          "document.file", df, "save.needed", Boolean.TRUE, "delete.opened.file", Boolean.TRUE)));
          break;
        case LAUNCHER:
        case LIBMAN:
        case LICMAN:
        case REFEDITOR:
        case PREFMAN:
          // Only the four document modules write autosave data, so any of these types in the cache
          // is treated as a broken state.
          throw new IllegalStateException("found autosave data for " + k.type);
      }
      commands.add(application);
    }
    AutoSaveCache.clear();
    return ImmutableList.copyOf(commands);
  }

  /**
   * Warms the module windows up so they open faster later.
   */
  static private void flushCaches()  {
    // Construct the module windows through one task, then initialize them through another.
    FxThreads.runLater(() -> {
      // The module constructors check that they run on the FX thread, so the warm-up is queued there.
      final ProfilerApplication profilerApplication = new ProfilerApplication();
      final ProcessorController processorController = new ProcessorController();
      final LibmanTool libmanTool = new LibmanTool();
      final MainWindow customizerModel = new MainWindow();
      final SimulatorTool simulatorTool = new SimulatorTool();
      // Queued from inside the first task, so initialization starts only after all five objects
      // have been constructed.
      FxThreads.runOnFxThread(() -> {
        profilerApplication.initialize();
        processorController.initialize();
        libmanTool.initialize();
        customizerModel.initialize();
        simulatorTool.initialize();
        System.gc();
      });
    });
  }

  static private void processCommandLine(String[] args) {
    if (Platform2.isMacOs()) {
      // Drop the '-psn' arguments that macOS may pass to the application.
      String[] originalArgs = args;
      args = Arrays.stream(originalArgs)
              .filter((s) -> !s.startsWith("-psn"))
              .collect(Collectors.toList())
              .toArray(new String[0]);
      if (!Arrays.equals(originalArgs, args)) {
        Log.log("Skipping odd macOS native arguments:");
        Log.log("   " + Arrays.toString(originalArgs) + " -> " + Arrays.toString(args));
      }
    }

    // A null result means the arguments could not be parsed; the usage dialog is shown and the
    // process exits with status 1.
    List<Command> cmds = CommandParser.parse(args);
    String cmdLine = Joiner.on(' ').join(args);
    Log.log("[java commandline: '" + cmdLine + "']");
    if (cmds == null) {
      Log.log("ERROR: couldn't parse java args: " + cmdLine);
      showCommandLineError();
      System.exit(1);
    }
    else {
      for (Command cmd : cmds) {
        cmd.execute();
      }
    }

    // The launcher opens only when no command was given, except for a macOS app-bundle launch.
    boolean startLauncher = cmds.isEmpty();
    if (Platform2.isMacOs() && MacOsIntegration.isAppBundleLaunch()) {
      // Override for macOS: the launcher is not started here.
      startLauncher = false;
    }
    if (startLauncher) {
      new LauncherModule().execute();
    }
  }

  /**
   * Never returns; a blank fileType just skips the log line before the dialog and the exit with
   * status 1.
   */
  static private void failOnCorruptFiles(String fileType) {
    SplashController.dismiss();
    if (!StringUtils2.isBlank(fileType))
      Log.log("ERROR:  corrupt or missing '" + fileType + "'");
    DialogUtils.showError(Messages.startupAppFilesCorruptText$, Messages.startupAppFilesCorruptTitle$, true);
    System.exit(1);
  }

  static private void deleteTempDirectory() {
    try {
      Path tempDir = FileUtils.getTempDirectory(false);
      Path sysTmp = Paths.get(System.getProperty("java.io.tmpdir"));

      // The tree is deleted only when it is not the system temp directory itself.
      if (Files.exists(tempDir) && !Files.isSameFile(tempDir, sysTmp))
        FileUtils.deleteTree(tempDir);

      Path tempDirParent = tempDir.getParent();
      // The parent is removed only if it is empty; otherwise the DirectoryNotEmptyException below
      // is ignored.
      if (tempDirParent != null && Files.exists(tempDirParent))
        Files.deleteIfExists(tempDirParent);

    } catch (DirectoryNotEmptyException ex) {
      // The parent directory is still in use; leave it in place.

    } catch (IOException e) {
      Log.logWithCause("Unexpected error during shutdown:", e);
    }
  }

  /**
   * Shows the parser's usage text as a warning so the user can correct the arguments.
   */
  static private void showCommandLineError() {
    String usage = CommandParser.usage();
    SplashController.dismiss();
    MessageDialog.showOk(null, usage,
      Messages.printf(Messages.startupWrongCMDLineTitle$, BuildInfo.getMarketingName()),
      MessageDialog.WARNING_ICON, false);
  }

  /**
   * Dismisses the splash, brackets the run with log banners and ends with shutdown(false), which
   * exits the JVM; any throwable is logged and exits with status 1.
   */
  static private void runResearchCode(String[] args) {
    try {
      SplashController.dismiss();
      Log.log(StringUtils2.banner(null));
      Log.log(StringUtils2.banner(null));
      Log.log(StringUtils2.banner(" Starting Research Code "));
      Log.blankLine();
      ResearchCode.run(args);
      Log.blankLine();
      Log.log(StringUtils2.banner(" Finished Research Code "));
      Log.log(StringUtils2.banner(null));
      Log.log(StringUtils2.banner(null));
      shutdown(false);
    } catch (Throwable t) {
      Log.logThrowable(t);
      System.exit(1);
    }
  }
}
