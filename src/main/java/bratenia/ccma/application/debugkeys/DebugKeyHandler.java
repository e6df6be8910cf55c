/*
 * Routes JavaFX key events to a fixed table of debug actions keyed by function key.
 * installKeyFilter registers one shared, lazily created instance as a scene filter for every key
 * event type. handle passes each event to onKeyEvent, which may log the event and then prints help
 * for, or runs, the DebugKey mapped to the key. The key-logging flag lives on that shared instance
 * and is read and set through the static accessors.
 */
package bratenia.ccma.application.debugkeys;

import bratenia.utils.StringUtils2;
import bratenia.utils.log.Log;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public class DebugKeyHandler implements EventHandler {
    /**
     * Created on first use by getInstance and shared by every installed scene and by the static
     * key-logging accessors.
     */
    private static DebugKeyHandler instance = null;


    /**
     * When true, onKeyEvent logs every key event it receives, including ones it does not act on.
     */
    private boolean keyLogging = false;

    /**
     * KeyCode to DebugKey, filled once in the constructor and read by onKeyEvent and
     * ListKeysAction.
     */
    private final Map keyActions = Maps.newHashMap();

    private DebugKeyHandler() {
        keyActions.put(KeyCode.F1, new ListKeysAction());
        keyActions.put(KeyCode.F2, new MemoryDebugKey());
        keyActions.put(KeyCode.F3, new GcDebugKey());
        keyActions.put(KeyCode.F4, new KeyLoggingDebugKey());
        keyActions.put(KeyCode.F5, new InputToggleDebugKey());
        keyActions.put(KeyCode.F6, new PrefLoggingDebugKey());
        keyActions.put(KeyCode.F7, new PrefOverrideDebugKey());
        keyActions.put(KeyCode.F12, new ErrorDialogDebugKey());
    }

    public void onKeyEvent(KeyEvent event) {
        if (keyLogging) {
            Log.log(describeEvent(event));
        }

        KeyCode code = event.getCode();

        // Only presses of a mapped key qualify, so releases and typed events of the same key pass
        // through untouched.
        final boolean validAction = event.getEventType() == KeyEvent.KEY_PRESSED && keyActions.containsKey(code);
        // Shortcut is Ctrl on most platforms and Meta on macOS, and Alt is ignored. For example,
        // Shortcut-Shift-F3 prints help for the GC action, Shortcut-F3 runs it, and plain F3 does
        // neither and is not consumed.
        final boolean helpAction = validAction && event.isShortcutDown() && event.isShiftDown();
        final boolean onlyExecuteAction = validAction && !helpAction && event.isShortcutDown();

        if (helpAction) {
            Log.blankLine();
            DebugKey action = (DebugKey) keyActions.get(code);
            Log.log("DEBUG KEY TITLE: " + action.getTitle() + " (Shortcut-" + code + ")");
            Log.log(StringUtils2.wrap("DEBUG KEY DESCRIPTION: " + action.getDescription(), 70, 0).trim());
            Log.blankLine();
        } else if (onlyExecuteAction) {
            Log.blankLine();
            DebugKey action = (DebugKey) keyActions.get(code);
            Log.log("===== DEBUG KEY: " + action.getTitle() + " (Ctrl-" + code + ")");
            action.execute();
        }

        if (helpAction || onlyExecuteAction) {
            // if we did something, then consume the key
            event.consume();
        }
    }

    /**
     * Builds one log line, for example a press of F4 with shortcut and shift gives "pressed  >  F4
     * [modifiers: shortcut, shift]" followed by the source and target class names.
     */
    private String describeEvent(KeyEvent event) {
        EventType eventType = event.getEventType();

        StringBuffer keySpec = new StringBuffer();
        if (eventType == KeyEvent.KEY_TYPED) {
            String character = event.getCharacter();
            // Empty or multi-character strings and characters outside 32 to 176 are shown as ?, so
            // a typed tab (9) logs as "typed    >  ?".
            if (character.length() != 1 || character.charAt(0) < 32 || character.charAt(0) > 176) {
                character = "?";
            }
            keySpec.append("typed    >  " + character);
        } else {
            keySpec.append(eventType == KeyEvent.KEY_PRESSED ? "pressed  >  " : "");
            keySpec.append(eventType == KeyEvent.KEY_RELEASED ? "released >  " : "");
            keySpec.append(event.getCode());
        }

        // get any modifiers
        List modifiers = new LinkedList();
        if (event.isShortcutDown()) {
            modifiers.add("shortcut");
        }
        if (event.isAltDown()) {
            modifiers.add("alt");
        }
        if (event.isShiftDown()) {
            modifiers.add("shift");
        }

        // With no modifiers this gives " [modifiers:  none]", with two spaces before none.
        String modifierDesc =
                " [modifiers: " + (modifiers.isEmpty() ? " none]" : Joiner.on(", ").join(modifiers) + "]");

        String sourceDesc =
                " [source: " + (event.getSource() == null ? "null" : event.getSource().getClass().getSimpleName()) +
                        "] [target: " + (event.getTarget() == null ? "null" :
                                event.getTarget().getClass().getSimpleName()) + "]";

        return keySpec.toString() + modifierDesc + sourceDesc;
    }

    /**
     * Registered as a filter, so it sees key events before the focused node, and consuming one
     * stops it reaching that node; a null scene is ignored.
     */
    public static final void installKeyFilter(Scene scene) {
        if (scene != null) {
            scene.addEventFilter(KeyEvent.ANY, getInstance());
        }
    }

    public static final void setKeyLogging(boolean keyLogging) {
        DebugKeyHandler handler = getInstance();
        handler.keyLogging = keyLogging;
    }

    public static final boolean isKeyLogging() {
        DebugKeyHandler handler = getInstance();
        return handler.keyLogging;
    }

    /**
     * Lazy creation with no locking.
     */
    private static final DebugKeyHandler getInstance() {
        if (instance == null) {
            instance = new DebugKeyHandler();
        }

        return instance;
    }

    private class ListKeysAction implements DebugKey {
        public String getTitle() {
            return "List All Debug Keys";
        }

        public String getDescription() {
            return "Provides a list of all debug keys that are currently available.";
        }

        public void execute() {
            Log.log("To see help for a debug operation, press Ctrl-Shift-KEY");
            Log.log("To execute a debug operation, press Ctrl-KEY");

            // Copied and sorted so the list prints in KeyCode enum order, F1 through F7 and then
            // F12.
            List keys = Lists.newArrayList(keyActions.keySet());
            Collections.sort(keys);
            for (Iterator i = keys.iterator(); i.hasNext(); ) {
                KeyCode key = (KeyCode) i.next();
                Log.log(StringUtils2.format("   %3s - %s", new Object[]{key, ((DebugKey) keyActions.get(key)).getTitle()}));
            }
        }
    }

    @Override
    public void handle(Event event) {
        // The cast holds because the only registration, in installKeyFilter, is for KeyEvent.ANY.
        onKeyEvent((KeyEvent) event);
    }
}
