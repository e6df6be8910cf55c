/*
 * Maps a module identifier, tool object or stage to the class-path location of a 48x48 icon.
 * iconPathFor first checks the target against module identifiers and tool types. Only when that
 * leaves the suite icon and the target is a stage does it call iconPathForWindow, which climbs the
 * stage's owner chain looking for a module window. The suite icon is the result whenever nothing
 * matches, so the returned path is never null.
 */
package bratenia.ccma.common;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.customizer.CustomizerWindow;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.libman.LibmanTool;
import bratenia.ccma.libman.LibManWindow;
import bratenia.ccma.prefs.PreferencesStage;
import bratenia.ccma.prefs.PreferencesTool;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorWindow;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.refcard.RefCardEditor;
import bratenia.ccma.refcard.RefEditorWindow;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.SimulatorWindow;

import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Responsible for converting an application or target object into
 * a reference to an icon. Stage icons are found by walking the
 * chain of window owners.
 */
final class WindowIconResolver {
    
    public WindowIconResolver() {
    }
    
    /**
     * Type checks run in a fixed order and the first match wins; an object of none of these types
     * keeps the suite icon.
     */
    String iconPathFor(Object target) {
        // Get path to module icon
        String path = "/graphics/icons/nmrSuite/48x48/nmr.suite.png";
        if (target instanceof ModuleId) {
            // LIBMAN and REFEDITOR share the library icon; any other identifier keeps the suite
            // icon through the default branch.
            switch ((ModuleId)target) {
                case PROFILER:
                    path = "/graphics/icons/profiler/48x48/profiler.png";
                    break;
                case CUSTOMIZER:
                    path = "/graphics/icons/customizer/48x48/customizer.png";
                    break;
                case SIMULATOR:
                    path = "/graphics/icons/simulator/48x48/simulator.png";
                    break;
                case PROCESSOR:
                    path = "/graphics/icons/processor/48x48/processor.png";
                    break;
                case LIBMAN:
                case REFEDITOR:
                    path = "/graphics/icons/libman/48x48/libman.png";
                    break;
                case PREFMAN:
                    path = "/graphics/icons/common/48x48/preferences.png";
                    break;
                default:
                    break;
            }
        }
        else if (target instanceof ProfilerApplication) {
            path = "/graphics/icons/profiler/48x48/profiler.png";
        }
        else if (target instanceof MainWindow) {
            path = "/graphics/icons/customizer/48x48/customizer.png";
        }
        else if (target instanceof SimulatorTool) {
            path = "/graphics/icons/simulator/48x48/simulator.png";
        }
        else if (target instanceof ProcessorController) {
            path = "/graphics/icons/processor/48x48/processor.png";
        }
        else if ((target instanceof LibmanTool) || (target instanceof RefCardEditor)) {
            path = "/graphics/icons/libman/48x48/libman.png";
        }
        else if ((target instanceof PreferencesTool)) {
            path = "/graphics/icons/common/48x48/preferences.png";
        }
        
        // If no module icon was found for a stage, search the stage and its owners
        if (path == "/graphics/icons/nmrSuite/48x48/nmr.suite.png" && target instanceof Stage) {

            // Reached only when path still holds the initial literal; the == test holds because
            // equal string literals are the same interned instance, and every module path is a
            // different literal.
            String windowIconPath = iconPathForWindow((Stage)target);

            if (null != windowIconPath) {
                path = windowIconPath;
            }
        }

        // Return path to icon
        return path;
    }

    /**
     * Returns the icon of the nearest module window among the stage and its owners, or null when
     * none of them is a module window.
     */
    private String iconPathForWindow(Stage stage) {
        
        String path = null;

        // If stage is a module window, get the corresponding window icon
        do {
            if (stage instanceof ProfilerWindow) {
                path = "/graphics/icons/profiler/48x48/profiler.png";
            }
            else if (stage instanceof CustomizerWindow) {
                path = "/graphics/icons/customizer/48x48/customizer.png";
            }
            else if (stage instanceof SimulatorWindow) {
                path = "/graphics/icons/simulator/48x48/simulator.png";
            }
            else if (stage instanceof ProcessorWindow) {
                path = "/graphics/icons/processor/48x48/processor.png";
            }
            else if ((stage instanceof LibManWindow) || (stage instanceof RefEditorWindow)) {
                path = "/graphics/icons/libman/48x48/libman.png";
            }
            else if (stage instanceof PreferencesStage) {
                path = "/graphics/icons/common/48x48/preferences.png";
            }

            // If not a module window, repeat with window's owner
            Window owner = stage.getOwner();
            // A null owner, or an owner that is not a Stage, ends the walk. For example, a dialog
            // owned by a ProcessorWindow finds nothing on its first pass, then gets the processor
            // icon from its owner.
            stage = (owner instanceof Stage) ? (Stage)owner : null;
        }
        while (stage != null && path == null);

        return path;
    }
}
