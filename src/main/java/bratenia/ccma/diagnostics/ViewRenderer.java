/*
 * Builds six Help menu actions when constructed and ties a pair of install and uninstall hooks to
 * the controller's life. Help contents, the update check and the about pane each start on a new
 * named thread, the tutorial goes to host.execute, and registration opens its dialog in the
 * handler itself. install runs from onInitialize, and dispose runs uninstall only if install
 * completed, then disposes the base.
 */
package bratenia.ccma.diagnostics;

import bratenia.ccma.action.MenuAction;
import bratenia.ccma.action.MenuActionBuilder;
import bratenia.ccma.application.SupportUrls;
import bratenia.ccma.application.activation.ActivationRunner;
import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.application.modules.commands.HelpCommand;
import bratenia.ccma.application.updater.UpdateChecker;
import bratenia.ccma.common.DesktopUtils;
import bratenia.ccma.graph.control.ApplicationContext;
import bratenia.ccma.graph.control.ControllerBase;
import bratenia.ccma.messages.CommonMessages;
import bratenia.utils.events.NamedThread;

import java.net.URI;

/** The Help menu's actions of a module: contents, tutorial, registration, support, updates, about. */
public class ViewRenderer extends ControllerBase {
    /**
     * The context whose module selects the help, activation and support URL.
     */
    private final ApplicationContext host;

    public final MenuAction contentsAction;
    public final MenuAction tutorialAction;
    public final MenuAction registerAction;
    public final MenuAction supportAction;
    public final MenuAction updatesAction;
    public final MenuAction aboutAction;

    public ViewRenderer(final ApplicationContext host) {
        super(host);
        this.host = host;
        contentsAction = action(CommonMessages.helpContentsActionName$, e -> background("help", new HelpCommand(host.getModule())));
        tutorialAction = action(CommonMessages.extractTutorialActionName$, e -> host.execute(new TutorialExtractTask(host)));
        registerAction = action(CommonMessages.registerActionName$, e -> ActivationDialogs.showActivation(ActivationRunner.forSession(host), false));
        supportAction = action(CommonMessages.supportActionName$, e -> browseSupport());
        updatesAction = action(CommonMessages.checkUpdatesActionName$, e -> background("check-updates", new UpdateChecker(host)));
        aboutAction = action(CommonMessages.showAboutDialogActionName$, e -> background("about", () -> new AboutPane(host).show()));
    }

    /**
     * True from a completed install until dispose; it keeps uninstall from running without
     * install, or from running a second time.
     */
    private boolean installed;

    /** Runs {@link #install()} once the controller is built. */
    @Override
    protected void onInitialize() {
        super.onInitialize();
        install();
        // Set only after install returns, so if install throws, dispose skips uninstall.
        installed = true;
    }

    /** Attaches what the actions watch; undone by {@link #uninstall()}. */
    public void install() {
    }

    public void uninstall() {
    }

    @Override
    public void dispose() {
        if (installed) {
            // Cleared before uninstall, so a second dispose does not uninstall again.
            installed = false;
            uninstall();
        }
        super.dispose();
    }

    /** Brings the enabled state of the actions up to date. */
    protected void updateActions() {
    }

    /**
     * Each call starts a new thread and returns at once.
     */
    private static void background(String name, Runnable task) {
        new NamedThread(name, task).start();
    }

    private void browseSupport() {
        final String url = SupportUrls.supportUrlFor(host.getModule());
        // When the module has no support URL (null), a fixed support address is opened instead.
        DesktopUtils.browseUrl(URI.create(url != null ? url : "https://www.vendor.example/support/nmrsuite/8.5"));
    }

    private static MenuAction action(final String text, final javafx.event.EventHandler handler) {
        // Only the text and the handler are set on the built action.
        return MenuActionBuilder.create().text(text).onAction(handler).build();
    }
}
