/*
 * Ties a controller to an ApplicationContext: construction subscribes to the context's change and
 * scene sources, both of which forward to onStateChanged. It then queues two tasks on the JavaFX
 * thread: first it attaches one shared action handler to every MenuAction held in a public field,
 * then it runs initialize. When an action fires, that handler commits the focused ValueField of
 * the view's scene. dispose disposes those actions and detaches all three listeners.
 */
package bratenia.ccma.graph.control;

import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.ui.interactor.tracking.ViewTracker;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.action.MenuAction;
import bratenia.ccma.ui.field.ValueField;
import bratenia.utils.events.FxThreads;
import bratenia.utils.notify.SceneListener;
import bratenia.utils.notify.SceneSource;

import com.google.common.base.Preconditions;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

public abstract class ControllerBase {

    private final ApplicationContext context;

    /**
     * Kept in fields so unregisterListeners removes the same instances that were added.
     */
    private StateListener stateListener = null;
    private SceneListener sceneListener = null;
    private ActionHandler eventHandler = null;
    private boolean initialized = false;


    public ControllerBase(ApplicationContext context) {
        Preconditions.checkNotNull(context);
        this.context = context;

        registerListeners();
        FxThreads.checkFxThread(true);
        // Deferred so subclass constructors finish before initialize runs; calling it again
        // throws IllegalStateException.
        FxThreads.runLater(this::initialize);
    }

    public void dispose() {
        for (MenuAction action : collectBindables()) {
            action.dispose();
        }

        unregisterListeners();
    }

    /**
     * The flag is set before the hook runs, so a hook that throws still leaves the controller
     * marked initialized.
     */
    public void initialize() {
        Preconditions.checkState(!initialized, "initialize() was called twice");
        initialized = true;
        onInitialize();
    }

    /** Called once on the JavaFX thread after construction, for set-up that needs the finished controller. */
    protected void onInitialize() {
    }

    protected void onStateChanged() {
    }

    // collects the actions held in public fields of this class and its superclasses
    private Set<MenuAction> collectBindables() {
        Set<MenuAction> bindables = new HashSet<>();
        try {
            // Walks from the runtime subclass up to Object, so public actions declared by
            // subclasses and by this class are all found; the HashSet keeps one entry when two
            // fields hold the same action.
            for (Class<?> clazz = getClass(); clazz != null; clazz = clazz.getSuperclass()) {
                for (Field field : clazz.getDeclaredFields()) {
                    int mods = field.getModifiers();
                    if ((Modifier.PUBLIC & mods) != 0 && MenuAction.class.isAssignableFrom(field.getType())) {
                        field.setAccessible(true); // the holder class may be package-private
                        MenuAction action = (MenuAction) field.get(this);
                        assert action != null;
                        bindables.add(action);
                    }
                }
            }
        } catch (Throwable e) {
            // Any reflective failure, including an Error, is rethrown unchecked, so dispose or the
            // queued registration stops at the first field that cannot be read.
            throw new RuntimeException(e);
        }
        return bindables;
    }

    private void registerListeners() {
        final ChangeSource source = context.getChangeSource();
        final SceneSource sceneSource = context.getSceneSource();

        stateListener = what -> onStateChanged();
        source.addListener(stateListener);

        sceneListener = change -> onStateChanged();
        sceneSource.addListener(sceneListener);

        eventHandler = evt -> {
            // Only a ViewTracker can mark the event as coming from its primary or secondary commit
            // source; for any other controller the flag passed below is false.
            final ViewTracker tracker = (this instanceof ViewTracker) ? (ViewTracker) this : null;
            boolean validEventSource = tracker != null &&
                ((evt.getSource() == tracker.primaryCommitSource) || (evt.getSource() == tracker.secondaryCommitSource));

            ValueField.commitFocusedField(context.getView().getScene(), validEventSource);
        };

        // Deferred because this runs inside the base constructor, before subclass field
        // initializers assign the public action fields; collecting now would read them unset.
        FxThreads.runLater(() -> {
            for (MenuAction menuAction : collectBindables()) {
                menuAction.addActionHandler(true, eventHandler);
            }
        });
    }

    private void unregisterListeners() {
        context.getChangeSource().removeListener(stateListener);

        context.getSceneSource().removeListener(sceneListener);

        for (MenuAction menuAction : collectBindables()) {
            menuAction.removeActionHandler(eventHandler);
        }
    }

}
