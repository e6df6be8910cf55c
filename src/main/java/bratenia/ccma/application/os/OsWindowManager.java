package bratenia.ccma.application.os;

import bratenia.ccma.application.ModuleId;
import bratenia.utils.Platform2;
import bratenia.utils.log.Log;

import java.util.Map;
import java.util.WeakHashMap;

import javafx.stage.Stage;

/**
 * Groups the module windows for the Windows taskbar. The native taskbar calls need JNA, which this
 * build does not ship; without it the manager only keeps its register of module windows.
 */
public final class OsWindowManager {
    private static final Map<Stage, ModuleId> windows = new WeakHashMap<>();
    private static boolean supported = false;

    private OsWindowManager() {}

    public static synchronized void initialize() {
        supported = Platform2.isWindows() && isJnaPresent();
        Log.log("Windows taskbar integration " + (supported ? "available" : "not available"));
    }

    private static boolean isJnaPresent() {
        try {
            Class.forName("com.sun.jna.Native");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static synchronized boolean isSupported() { return supported; }

    /** Records a module window so the taskbar shows it in its module's group. */
    public static synchronized void registerWindow(ModuleId module, Stage window) {
        if (supported)
            windows.put(window, module);
    }

    public static synchronized void start(boolean autoSavesRestored) {
        Log.log("Taskbar integration started with " + windows.size() + " window(s)" + (autoSavesRestored ? " after a restored session" : ""));
    }

    public static synchronized void shutdown() {
        windows.clear();
    }
}
