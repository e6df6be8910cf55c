/*
 * Starts the JavaFX runtime once on a background launcher thread and blocks the caller until the
 * runtime's start callback has run or the launch has failed. The instance field, the lock and its
 * condition are the handshake between initialize(), which waits, and start(), which publishes the
 * instance and signals. Before launch, rendering properties are chosen from preferences and the
 * session type. After a successful start, UI scaling may add a generated stylesheet to the user
 * stylesheets that getUserStylesheets() hands out as copies. If startup fails, a modal AWT dialog
 * shows the stack trace and the process exits.
 */
package bratenia.ccma.application;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.markup.UiScale;
import bratenia.utils.Platform2;
import bratenia.utils.StringUtils2;
import bratenia.utils.events.NamedThread;
import bratenia.utils.files.FileUtils;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.sun.prism.GraphicsPipeline;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * Starts and stops the JavaFX runtime for the application.
 */
public final class JavaFX extends Application {

  /**
   * Starts with the bundled stylesheet; applyUiScaling() may append one generated stylesheet URL.
   */
  static private final List<String> userStylesheets = Lists.newArrayList("/css/oddjob.css");

  /**
   * Set only by start() while initLock is held; a non-null value is what isInitialized() reports
   * as started.
   */
  static private JavaFX instance = null;
  static private final Lock initLock = new ReentrantLock();
  /**
   * Signalled by start() on success, or by the launcher thread on failure, to wake initialize().
   */
  static private final Condition initialized = initLock.newCondition();
  static private AtomicBoolean uiScalingApplied = new AtomicBoolean(false);

  public JavaFX() {
    // launch() creates the instance itself, so a construction after start() has published an
    // instance is rejected.
    Preconditions.checkState(!isInitialized(), "Must not call constructor on its own!");
    Platform.runLater(() -> com.sun.glass.ui.Application.GetApplication().setName(BuildInfo.getMarketingName()));
  }

  @Override
  public void start(Stage primaryStage) {
    // Runs on the JavaFX application thread and needs initLock, which it can only take while
    // initialize() is waiting on the condition.
    initLock.lock();
    try {
      instance = this;
      Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
      setUserAgentStylesheet("MODENA");
      initialized.signal();
    } finally {
      initLock.unlock();
    }
  }

  /** Starts JavaFX and applies UI scaling */
  static public void initialize() {
    try {
      Preconditions.checkState(!isInitialized(), "Cannot initialize JavaFX again!\n" +
        "Be sure GraphicsThread checks are not performed before Startup calls this method.\n");
      initLock.lock();
      final Throwable[] launchError = {null};
      // launch() blocks until JavaFX exits and can only be called once
      new NamedThread("jfxapp-launch-thread") {
        {
          // Daemon, so the blocked launch() call does not by itself keep the JVM alive.
          setDaemon(true);
        }

        @Override
        public void run() {
          try {
            // An explicitly supplied prism.vsync is kept; otherwise vsync is turned off.
            if (System.getProperty("prism.vsync") == null) {
              System.setProperty("prism.vsync", Boolean.FALSE.toString());
            }
            boolean runningInRdp = Platform2.isWindows() && System.getenv("sessionname") != null && System.getenv("sessionname").contains("RDP");
            boolean hwAccelAllowed = Preferences.getBoolean("platform.javafx.hwaccel.allow");
            boolean prismOrderOverridden = (System.getProperty("prism.order") != null);
            // With hardware acceleration disallowed, software rendering wins even over an explicit
            // prism.order. In a Windows RDP session it is used only when prism.order was not
            // given.
            if ((!hwAccelAllowed) ||  (!prismOrderOverridden && runningInRdp)) {
              // use software rendering if hardware acceleration is disallowed or running in RDP
              System.setProperty("prism.order", "sw");
              if (!hwAccelAllowed && prismOrderOverridden)
                Log.log("WARNING: prism.order was overriden because " +
                        "PlatformPrefs.ALLOW_JAVAFX_HW_ACCELERATION is forcing software rendering.");
            }
            // Keep JavaFX running when its last window closes.  Normal shutdown is accomplished by calling JavaFX.exit().
            Platform.setImplicitExit(false);
            launch(JavaFX.class, new String[0]);
          } catch (Throwable t) {
            // Records the failure and signals, so the waiting loop in initialize() ends instead of
            // blocking forever.
            launchError[0] = t;
            initLock.lock();
            try {
              initialized.signal();
            } finally {
              initLock.unlock();
            }
          }
        }
      }.start();

      // Loops to tolerate spurious wakeups; awaitUninterruptibly releases initLock, which lets
      // start() acquire it.
      while (instance == null && launchError[0] == null)
        initialized.awaitUninterruptibly();

      if (launchError[0] != null)
        throw new RuntimeException(launchError[0]);
    } catch (Throwable t) {
      // Falls back to an AWT dialog because JavaFX itself may not be usable here.
      InitErrorDialog.showInitError(t);
      System.exit(1);
    } finally {
      initLock.unlock();
    }

    // Runs after the lock is released and only when initialization succeeded.
    applyUiScaling();
  }

  static public boolean isInitialized() {
    initLock.lock();
    try {
      return instance != null;
    } finally {
      initLock.unlock();
    }
  }

  static public void exit() {
    Platform.exit();
  }

  static public List<String> getUserStylesheets() {
    return new ArrayList<>(userStylesheets);
  }

  /**
   * Produces "JavaFX <version>", followed by the user agent stylesheet and the pipeline class's
   * simple name, each omitted when null.
   */
  static public String getVersionInfo() {
    String stylesheet = getUserAgentStylesheet();
    String pipeline = GraphicsPipeline.getPipeline() == null
                    ? null : GraphicsPipeline.getPipeline().getClass().getSimpleName();
    return "JavaFX " + System.getProperty("javafx.version") +
            (stylesheet == null ? "" : ", " + stylesheet) +
            (pipeline == null ? "" : ", " + pipeline);
  }

  static private void applyUiScaling() {
    // The atomic getAndSet makes a second call fail even if two threads race.
    Preconditions.checkState(!uiScalingApplied.getAndSet(true), "ui scaling may only be applied once!");
    // A factor of 1.5 gives a root font size of 1.5em, so em-based sizes grow by half.
    if (UiScale.factor != 1) {
      try {
        Path cssPath = FileUtils.createTempFile("ui-scaling-css");
        String css = StringUtils2.format(".root { -fx-font-size: %fem; }", UiScale.factor);
        FileUtils.writeString(cssPath, null, css);
        // The stylesheet is registered by URL form of the absolute temp path; on an IOException
        // only a log entry is made and no scaling stylesheet is added.
        userStylesheets.add(cssPath.toAbsolutePath().toUri().toURL().toExternalForm());
      } catch (IOException e) {
        Log.logWithCause("ERROR encountered writing out ui scaling css file: ", e);
      }
    }
  }

  static private class InitErrorDialog {

    /**
     * The dialog is modal, so setVisible(true) blocks until the Close button or the window's close
     * box hides it; only then does initialize() go on to exit.
     */
    static private void showInitError(Throwable error) {
      Preconditions.checkNotNull(error);

      Log.logWithCause("Error encountered during JavaFX initialization: ", error);

      Dialog dialog = new Dialog((Dialog)null, Messages.javaFXInitFailedDialogTitle$, true);
      GridBagConstraints c = new GridBagConstraints();
      dialog.setLayout(new GridBagLayout());

      c.insets = new Insets(15, 20, 20, 20);
      Panel panel = new Panel(new GridBagLayout());
      dialog.add(panel, c);

      // REMAINDER puts each following component on its own row inside the panel.
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.insets = new Insets(0, 20, 0, 20);
      c.anchor = GridBagConstraints.WEST;

      panel.add(new Label(Messages.javaFXInitFailedDialogLine1$), c);
      panel.add(new Label(Messages.printf(Messages.javaFXInitFailedDialogLine2$, BuildInfo.getSupportEmail())), c);

      StringWriter writer = new StringWriter();
      try(PrintWriter printWriter = new PrintWriter(writer)) {
        error.printStackTrace(printWriter);
      }
      String message = Messages.printf("Error encountered initializing JavaFX in %s:\n\n", BuildInfo.getFullDescription());
      TextArea textArea = new TextArea(message + writer.toString());
      textArea.setEditable(false);
      textArea.setColumns(60);
      textArea.setRows(6);
      c.insets = new Insets(10, 20, 0, 20);
      panel.add(textArea, c);

      // Right-aligns the Close button under the text area.
      c.anchor = GridBagConstraints.EAST;
      c.insets = new Insets(15, 20, 0, 20);
      Button button = new Button(Messages.javaFXInitFailedDialogCloseButton$);
      button.addActionListener((e) -> dialog.setVisible(false));
      panel.add(button, c);

      dialog.addWindowListener(new WindowAdapter() {
        @Override
        public void windowClosing(WindowEvent e) {
          dialog.setVisible(false);
        }
      });

      dialog.pack();
      dialog.setLocationRelativeTo(null);
      dialog.setVisible(true);
    }
  }
}
