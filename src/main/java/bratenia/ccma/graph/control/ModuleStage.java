package bratenia.ccma.graph.control;

import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.application.activation.LocaleListener;
import bratenia.ccma.application.os.OsWindowManager;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.messages.CommonMessages;
import bratenia.utils.Platform2;

import com.google.common.base.Preconditions;

import bratenia.ccma.ui.scene.BusyPane;

import javafx.beans.InvalidationListener;
import javafx.scene.Scene;
import javafx.scene.image.Image;

/**
 * <p>
 *  The main window stage for a module.
 * </p>
 */
public class ModuleStage extends PersistentStage {
    /** The size a window opens at when no placement is kept for it. */
    public static final javafx.geometry.Dimension2D DEFAULT_WINDOW_SIZE = DEFAULT_SIZE;
    public static final javafx.geometry.Dimension2D STANDARD_SIZE = DEFAULT_SIZE;


    private final String moduleName;
    private final ChangeSource state;

    private LocaleListener localeListener = null;
    private StateListener stateListener = null;
    private InvalidationListener sceneGuard = null;


    /**
     * A null moduleId gives an empty module name in the title, and a null icon falls back to the
     * suite icon.
     */
    public ModuleStage(ModuleId moduleId, ChangeSource source, String icon) {
        Preconditions.checkNotNull(source);
        this.state = source;
        this.moduleName = (moduleId == null) ? "" : moduleId.getName();

        registerListeners();

        Image image = (icon == null) ? IconLoader.loadImage("/graphics/icons/nmrSuite/32x32/nmr.suite.png") :
            IconLoader.loadImage(icon);
        getIcons().add(image);

        updateTitle();

        // register with OS window manager if present
        if (Platform2.isWindows() && OsWindowManager.isSupported()) {
            // Only on Windows, and only when the OS window manager reports support.
            OsWindowManager.registerWindow(moduleId, this);
        }
    }

    @Override
    public void dispose() {
        // The scene guard is removed first, since clearing the scene would otherwise make it
        // throw.
        removeListeners();
        setScene(null);
        super.dispose();
    }

    private void registerListeners() {
        localeListener = this::updateTitle;
        AppContext.getInstance().addLocaleListener(localeListener);

        // a task's input may end on its worker thread: the window is updated on the FX thread
        stateListener = (source) -> { if (javafx.application.Platform.isFxApplicationThread()) updateTitle(); else javafx.application.Platform.runLater(this::updateTitle); };
        state.addListener(stateListener, ChangeSource.UpdateCause.USER_INPUT);

        sceneGuard = observable -> {
            // Any scene change after construction throws, so the scene must be set before this
            // listener is registered.
            throw new RuntimeException("do not change a module stage's scene!");
        };

        sceneProperty().addListener(sceneGuard);
    }

    private void removeListeners() {
        AppContext.getInstance().removeLocaleListener(localeListener);
        state.removeListener(stateListener);
        sceneProperty().removeListener(sceneGuard);
    }

    private void updateTitle() {
        getStateFlags().set("state", !state.isBusy());
        setTitle(buildTitle());
    }

    protected String buildTitle() {
        StringBuffer title = new StringBuffer();
        AppContext appContext = AppContext.getInstance();

        // get company name
        title.append(BuildInfo.getCompanyName() + " " + moduleName);

        // add on the appropriate build message, if necessary
        if (appContext.isEvaluation()) {
            title.append(CommonMessages.moduleStageEvaluationEditionText$);
        } else if (appContext.isExpiring()) {
            long expiry = appContext.getExpiryTime();
            long now = System.currentTimeMillis();

            // work out number of remaining days
            int daysLeft = (int) Math.floor((expiry - now) / (24 * 60 * 60 * 1000));
            String message = null;

            // Exactly one day uses the singular text; 0 and negative counts use the plural.
            if (daysLeft == 1) {
                message = CommonMessages.singular(CommonMessages.moduleStageExpiryDaysLeftText$);
            } else {
                message = CommonMessages.printf(CommonMessages.plural(CommonMessages.moduleStageExpiryDaysLeftText$),
                    daysLeft);
            }

            title.append(message);
        }

        return title.toString();
    }


    /** Flags of the window's state; a flag that is not ready shows the window busy. */
    public final class StateFlags {
        public void set(String flag, boolean ready) {
            getBusyPane().setBusy(flag, !ready);
        }
    }

    private final StateFlags stateFlags = new StateFlags();

    public StateFlags getStateFlags() {
        return stateFlags;
    }

    /** The pane that holds the window's content. */
    public BusyPane getRootPane() {
        return getBusyPane();
    }

    public BusyPane getContentHolder() {
        return getBusyPane();
    }

    /** The window's scene, whose root a module may replace. */
    public Scene getSceneHolder() {
        return getScene();
    }

    protected void setGeometryPreference(String prefKey) {
        setPrefKey(prefKey);
    }

    /** Places the window as the preference keeps it, and keeps it there. */
    protected void restoreGeometry(String prefKey) {
        setGeometryPreference(prefKey);
    }

    public BusyPane getRootContainer() {
        return getBusyPane();
    }

    /** A standalone window keeps the placement the user gave it. */
    protected void setStandalone(boolean standalone) {
        setKeepPlacement(standalone);
    }
}
