package bratenia.ccma.diagnostics;

import bratenia.ccma.application.ModuleId;

/** Which modules are sold under a licence (and so offer registration in their Help menu). */
final class ModuleFeatures {
    private ModuleFeatures() {}

    static boolean isEnabled(ModuleId module) {
        if (module == null)
            return false;
        switch (module) {
            case PROFILER:
            case PROCESSOR:
            case CUSTOMIZER:
            case SIMULATOR:
            case LIBMAN:
            case REFEDITOR:
                return true;
            default:
                return false;
        }
    }
}
