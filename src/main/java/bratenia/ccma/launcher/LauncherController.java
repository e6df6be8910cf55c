/*
 * Serves as the application context of the launcher module: it owns the task set, the menu and the
 * window, exposes the tasks as the change source and the window as the stage, and brings the
 * window to the front on activation.
 */
package bratenia.ccma.launcher;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.documents.requests.DocumentBase;
import bratenia.ccma.graph.control.ApplicationContext;
import bratenia.ccma.graph.control.ChangeSource;
import bratenia.ccma.graph.control.ModuleStage;
import bratenia.ccma.launcher.tasks.LauncherTasks;
import bratenia.utils.events.FxThreads;

public final class LauncherController extends ApplicationContext
{
    // Data

    private final LauncherWindow window;
    private final LauncherMenu menu;
    /**
     * Initialized before the constructor body runs, so the window's super call, which takes
     * getTasks(), receives a non-null task set.
     */
    private final LauncherTasks tasks = new LauncherTasks();

    // Lifecycle

    public LauncherController()
    {
        super(ModuleId.LAUNCHER);

        // The menu must be built before the window, because building the window adds the menu's
        // exitButton as a hotspot.
        menu = new LauncherMenu(this);
        window = new LauncherWindow(this);
    }

    // Overrides

    @Override
    public void dispose()
    {
        menu.dispose();
        window.dispose();
        tasks.dispose();

        super.dispose();
    }

    @Override
    public void exit()
    {
        // Exiting goes through the exit button, so it runs the same ExitAction as a click on the
        // launcher's exit hotspot.
        getMenu().exitButton.fire();
    }

    @Override
    public void activate(DocumentBase doc)
    {
        FxThreads.setImplicitExit(true);

        getWindow().show();
        getWindow().toFront();
    }

    // Operations

    /**
     * Gets the launcher window.
     *
     * @return window.
     */
    public LauncherWindow getWindow()
    {
        return window;
    }

    public LauncherTasks getTasks()
    {
        return tasks;
    }

    public LauncherMenu getMenu()
    {
        return menu;
    }

    // Hierarchy

    @Override
    public ChangeSource getChangeSource()
    {
        return getTasks();
    }

    @Override
    public ModuleStage getStage()
    {
        return getWindow();
    }
}
