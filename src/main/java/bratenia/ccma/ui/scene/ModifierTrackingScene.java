/*
 * Scene that requires a BusyPane root and keeps live modifier and mouse state for the rest of the
 * UI. Construction adds the user stylesheets, the debug key filter in debug mode and the
 * ChangeTracker, then installs event filters. Key presses and releases copy the shortcut, shift
 * and alt flags from each event, and mouse moves, drags, enters and exits record the pointer's
 * scene coordinates. A weak focus listener, moved to whichever window shows the scene, clears the
 * modifier flags when that window loses focus.
 */
package bratenia.ccma.ui.scene;

import bratenia.ccma.application.JavaFX;
import bratenia.ccma.application.debugkeys.DebugKeyHandler;
import bratenia.ccma.common.AppResources;
import bratenia.ccma.markup.ChangeTracker;
import bratenia.ccma.app.ui.fx.event.DialogEventFilter;
import bratenia.ccma.core.ui.widgets.handlers.KeyEventHandler;
import bratenia.ccma.core.ui.widgets.properties.BoundsWrapper;

import com.google.common.base.Preconditions;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Paint;
import javafx.stage.Window;

/**
 * A scene that tracks the shortcut, shift and alt modifiers
 * ({@link #shortcutDownProperty}, {@link #shiftDownProperty})
 * and the mouse position ({@link #mouseScenePositionProperty}).
 *
 */
public class ModifierTrackingScene extends Scene
{
    
    private ReadOnlyBooleanWrapper shortcutDown = new ReadOnlyBooleanWrapper(false);
    private ReadOnlyBooleanWrapper shiftDown = new ReadOnlyBooleanWrapper(false);
    private ReadOnlyBooleanWrapper altDown = new ReadOnlyBooleanWrapper(false);
    /**
     * Holds the last pointer position in scene coordinates, or null after the pointer leaves or
     * while the window is not showing.
     */
    private ReadOnlyObjectWrapper<Point2D> mouseScenePosition = new BoundsWrapper();
    
    private ChangeListener rootListener = null;
    private ChangeListener windowListener = null;
    /**
     * Listeners are kept in fields so they live as long as the scene. The focus listener in
     * particular is registered only through a WeakChangeListener, which would otherwise let it be
     * collected.
     */
    private ChangeListener focusedListener = null;
    private WeakChangeListener weakFocusedListener = null;    
    private KeyEventHandler keyFilter = null;
    private DialogEventFilter mouseFilter = null;
    
    /**
     * Both constructors accept only a BusyPane, and checkRoot applies the same rule to later root
     * changes.
     */
    public ModifierTrackingScene(BusyPane root) {
        super(root);
        init();
    }
    
    public ModifierTrackingScene(BusyPane root, Paint fill) {
        super(root, fill);
        init();
    }
    
    private void init() {
        getStylesheets().addAll(JavaFX.getUserStylesheets());
        registerListeners();
    }
    
    private void registerListeners() {
        // Runs checkRoot after each root replacement, which throws IllegalStateException when the
        // new root is not a BusyPane.
        rootListener = (value, oldRoot, newRoot) -> checkRoot();
        rootProperty().addListener(rootListener);
    
        if(AppResources.isDebugMode()) {
            DebugKeyHandler.installKeyFilter(this);
        }
        
        ChangeTracker.attach(this);
        
        focusedListener = (value, oldFocused, newFocused) -> {
            final Boolean focused = (Boolean) newFocused;
            // A null or false focus value resets all three flags, since key releases made while
            // another window has focus never reach this scene's filter.
            if(focused == null || !focused) {
                // clear the modifiers when the window loses focus
                shortcutDown.set(false);
                shiftDown.set(false);
                altDown.set(false);
            }
        };
        weakFocusedListener = new WeakChangeListener<Boolean>(focusedListener);
        // Moves the weak focus listener from the previous window to the new one, so only the
        // current window's focus is observed.
        windowListener = (value, window, newWindow) -> {
            final Window oldWindow = (Window) window;
            final Window currentWindow = (Window) newWindow;
            if(oldWindow != null) {
                oldWindow.focusedProperty().removeListener(weakFocusedListener);
            }
            if(currentWindow != null) {
                currentWindow.focusedProperty().addListener(weakFocusedListener);
            }
        };
        windowProperty().addListener(windowListener);
        
        // Runs as an event filter, ahead of node handlers, so consuming handlers cannot hide
        // modifier changes. It overwrites all three flags from each event; for example, pressing
        // Shift reports shiftDown as true.
        keyFilter = (event) -> {
            final KeyEvent keyEvent = (KeyEvent) event;
            shortcutDown.set(keyEvent.isShortcutDown());
            shiftDown.set(keyEvent.isShiftDown());
            altDown.set(keyEvent.isAltDown());
        };
        addEventFilter(KeyEvent.KEY_PRESSED, keyFilter);
        addEventFilter(KeyEvent.KEY_RELEASED, keyFilter);
        
        mouseFilter = (event) -> {
            final MouseEvent mouseEvent = (MouseEvent) event;
            Point2D mouse = null;
            // Recording null when the window is missing or hidden, or on MOUSE_EXITED, keeps a
            // stale position from surviving after the pointer leaves.
            if(getWindow() != null && getWindow().isShowing() && mouseEvent.getEventType() != MouseEvent.MOUSE_EXITED) {
                mouse = new Point2D(mouseEvent.getSceneX(), mouseEvent.getSceneY());
            }
            
            mouseScenePosition.set(mouse);
        };
        addEventFilter(MouseEvent.MOUSE_MOVED, mouseFilter);
        addEventFilter(MouseEvent.MOUSE_DRAGGED, mouseFilter);
        addEventFilter(MouseEvent.MOUSE_ENTERED, mouseFilter);
        addEventFilter(MouseEvent.MOUSE_EXITED, mouseFilter);
    }
    
    private void checkRoot() {
        if(!(getRoot() instanceof BusyPane)) {
            throw new IllegalStateException("The root of an "+ModifierTrackingScene.class.getSimpleName()+" must always be a "+BusyPane.class.getSimpleName()+"!");
        }
    }
    
    public final ReadOnlyBooleanProperty shortcutDownProperty() {
        return shortcutDown.getReadOnlyProperty();
    }
    
    /** Same as {@link #shortcutDownProperty()}: the control key, or command on a Mac. */
    public final ReadOnlyBooleanProperty controlDownProperty() {
        return shortcutDownProperty();
    }

    public final boolean isControlDown() {
        return isShortcutDown();
    }

    public final boolean isShortcutDown() {
        return shortcutDownProperty().get();
    }
    
    public final ReadOnlyBooleanProperty shiftDownProperty() {
        return shiftDown.getReadOnlyProperty();
    }
    
    public final ReadOnlyObjectProperty<Point2D> mouseScenePositionProperty() {
        return mouseScenePosition.getReadOnlyProperty();
    }
    
    public final Point2D getMouseScenePosition() {
        return mouseScenePositionProperty().get();
    }
    
    /**
     * Converts the stored scene position into the node's local coordinates. A null node fails
     * checkNotNull, and a null result from sceneToLocal becomes an IllegalArgumentException.
     */
    public final Point2D mousePositionIn(Node node) {
        Preconditions.checkNotNull(node);
        Point2D p = node.sceneToLocal(getMouseScenePosition());
        if(p == null) {
            throw new IllegalArgumentException("node must be in a window's scenegraph");
        }
        
        return p;
    }
}
