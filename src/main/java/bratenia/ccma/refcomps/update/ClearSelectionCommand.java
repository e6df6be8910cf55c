/*
 * Clears compound selections as a task: the one tool given at construction or, when none was
 * given, each LibmanTool among the modules that ActivationDialogs lists.
 */
package bratenia.ccma.refcomps.update;

import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.application.modules.Module;
import bratenia.ccma.legacyuuid.BaseCompound;
import bratenia.ccma.libman.LibmanTool;
import bratenia.utils.task.AbstractTask;

import java.util.Set;

/**
 * Clears the compound selection of a Library Manager; built without one (after a library failure),
 * that of every open Library Manager.
 */
public final class ClearSelectionCommand extends AbstractTask {
    private final LibmanTool context;

    public ClearSelectionCommand() {
        this(null);
    }

    public ClearSelectionCommand(final LibmanTool context) {
        super(false, false);
        this.context = context;
    }

    @Override
    public void run() {
        super.run();
        if (context != null) {
            clear(context);
        } else {
            // Modules of other kinds in the list are passed over.
            for (Module module : ActivationDialogs.getInstance().getModules()) {
                if (module instanceof LibmanTool) {
                    clear((LibmanTool) module);
                }
            }
        }
    }

    private static void clear(final LibmanTool tool) {
        // Passing null rather than an empty set is how the selection is cleared here.
        tool.getSelection().setSelectedCompounds(null);
    }
}
