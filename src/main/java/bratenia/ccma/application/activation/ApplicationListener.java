package bratenia.ccma.application.activation;

import bratenia.ccma.application.ModuleId;

/**
 * Told when a module of the suite becomes available (activated) or stops being so.
 */
public interface ApplicationListener {
    void moduleActivated(ModuleId id);

    void moduleDeactivated(ModuleId id);
}
