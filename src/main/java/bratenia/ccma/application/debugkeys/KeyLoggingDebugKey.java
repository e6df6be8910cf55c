/*
 * Debug action that toggles the key-logging flag held by the shared DebugKeyHandler.
 */
package bratenia.ccma.application.debugkeys;

import bratenia.utils.log.Log;

class KeyLoggingDebugKey implements DebugKey {
    public String getTitle() {
        return "Toggle Key Logging";
    }

    public String getDescription() {
        return "Toggles keylogging mode on and off.  " + "When it is on, all key events from the user will be logged to the debug stream. " + "The log line will tell you which key was pressed, " + "which component (focus owner) it was dispatched to, " + "and whether or or not it was consumed (handled) by that component.";
    }

    public void execute() {
        // Both lines read the flag before it changes, so the message names the new state: when
        // logging was off, ON is logged and the flag is then set to true.
        Log.log("Turned Key Logging " + (!DebugKeyHandler.isKeyLogging() ? "ON" : "OFF"));
        DebugKeyHandler.setKeyLogging(!DebugKeyHandler.isKeyLogging());
    }
}
