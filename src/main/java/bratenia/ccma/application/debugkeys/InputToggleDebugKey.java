/*
 * Debug action that flips user input on or off for the focused module. It acts only when that
 * module is an ApplicationContext; any other module, or none, is left unchanged and nothing is
 * logged.
 */
package bratenia.ccma.application.debugkeys;

import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.application.modules.Module;
import bratenia.ccma.graph.control.ApplicationContext;
import bratenia.ccma.graph.control.ChangeSource;
import bratenia.utils.log.Log;

class InputToggleDebugKey implements DebugKey {
    public String getTitle() {
        return "Toggle User Input Enablement";
    }

    public String getDescription() {
        return "Toggles user input enablement on and off for the currently focused module, " + "if it supports standard user enablement.";
    }

    public void execute() {
        Module module = ActivationDialogs.getInstance().getFocusedModule();
        if (module instanceof ApplicationContext) {
            ChangeSource source = ((ApplicationContext) module).getInputControl();
            // Captures the state before the toggle, which decides both the call made and the
            // wording of the log line.
            final boolean enabled = source.isInputEnabled();
            if (enabled) {
                // Both the disable and the enable call pass this class's name.
                source.disableInput(this.getClass().getName());
            } else {
                source.enableInput(this.getClass().getName());
            }

            // enabled is the state before the toggle, so true logs "Disabled".
            Log.log((enabled ? "Disabled " : "Enabled ") + "user input for " + module.getDescriptor().getName());
        }
    }
}
