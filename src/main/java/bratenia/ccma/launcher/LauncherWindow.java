/*
 * Builds the launcher stage, placing one image-backed hotspot per module, plus help, preferences
 * and exit buttons, over the launcher picture and sizing the window to it. The actions come from
 * the module names supplied by ActivationDialogs and from the controller's menu. The window keeps
 * its placement under a preference key and can't be resized.
 */
package bratenia.ccma.launcher;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.application.module.ModuleNames;
import bratenia.ccma.common.AppResources;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.graph.control.ModuleStage;

import java.net.URL;

import javafx.scene.image.Image;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;

/**
 * Launcher window showing the module buttons over the launcher image.
 */
public final class LauncherWindow extends ModuleStage
{
    // Static Data

    private static final Shape profilerRect;

    private static final Shape libmanRect;

    private static final Shape processorRect;

    private static final Shape customizerRect;

    private static final Shape simulatorRect;

    private static final Shape helpRect;

    private static final Shape preferencesRect;

    private static final Shape exitRect;

    private static final Shape logoRect;

    static
    {
        // Rectangles are given as x, y, width and height in the pane's pixels: the five module
        // buttons share y 158 and step 108 across, and the side buttons share x 534 and step 34
        // down with height 30, so no two areas overlap.
        profilerRect = new Rectangle(23, 158, 93, 104);
        libmanRect = new Rectangle(131, 158, 93, 117);
        processorRect = new Rectangle(239, 158, 93, 104);
        customizerRect = new Rectangle(347, 158, 93, 117);
        simulatorRect = new Rectangle(455, 158, 93, 117);
        helpRect = new Rectangle(534, 19, 135, 30);
        preferencesRect = new Rectangle(534, 53, 135, 30);
        exitRect = new Rectangle(534, 87, 135, 30);
        logoRect = new Rectangle(18, 43, 130, 50);
    }

    // Data

    private LauncherButtonPane launcherPanel;
    private final LauncherController controller;

    // Lifecycle

    public LauncherWindow(LauncherController controller)
    {
        // Requires controller.getTasks() to be set already, which LauncherController's field
        // initializer ensures.
        super(ModuleId.LAUNCHER, controller.getTasks(), null);

        this.controller = controller;

        // Set some props

        setPrefKey("launcher.window.geometry");
        setKeepPlacement(true);
        setResizable(false);

        // Builds the button pane and sizes the window; it must run after controller is assigned,
        // because populateButtons reads the controller's menu.
        updateTitle();
        unregisterListeners();
    }

    @Override
    public void dispose()
    {
        removeListeners();

        // launcherPanel is assigned in the constructor, so it isn't null here.
        launcherPanel.dispose();

        super.dispose();
    }

    private void unregisterListeners()
    {
    }
    private void removeListeners()
    {
    }
    private void updateTitle()
    {
        // Create a new pane around the image.
        launcherPanel = new LauncherButtonPane(loadLogo());
        getRootPane().setContent(launcherPanel);

        // Populate the buttons.
        populateButtons();

        // Runs after the buttons are added, fitting the window to the pane that holds the
        // background image.
        sizeToScene();
    }

    private static Image loadLogo()
    {
        URL url = AppResources.getResourceUrl("/graphics/launcher/launcher.png");
        assert url != null;

        return IconLoader.adjust(new Image(url.toString()), 285, 96, 45, true);
    }
    private void populateButtons()
    {
        ModuleNames names = ActivationDialogs.getInstance().getModuleNames();

        launcherPanel.addButton(profilerRect, names.profiler, "/graphics/launcher/profiler.png");
        launcherPanel.addButton(libmanRect, names.libraryManager, "/graphics/launcher/libman.png");
        launcherPanel.addButton(processorRect, names.processor, "/graphics/launcher/processor.png");
        launcherPanel.addButton(customizerRect, names.customizer, "/graphics/launcher/customizer.png");
        launcherPanel.addButton(simulatorRect, names.simulator, "/graphics/launcher/simulator.png");
        launcherPanel.addSideButton(preferencesRect, names.preferences, "/graphics/launcher/preferences.png");
        // The exit hotspot reuses the menu's exitButton, so a click runs the same action as
        // LauncherController.exit.
        launcherPanel.addSideButton(exitRect, controller.getMenu().exitButton, "/graphics/launcher/exit.png");
        launcherPanel.addSideButton(helpRect, names.help, "/graphics/launcher/help.png");

        if (AppContext.getInstance().isDevelopmentMode())
        {
            // Only in development mode, a hotspot with a blank image is added over the logo area.
            launcherPanel.addButton(logoRect, names.logo, null);
        }
    }
}
