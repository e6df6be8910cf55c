package bratenia.ccma.profiler.cache.command.drag;

import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.profiler.cache.commands.edit.CombinedCommand;
import bratenia.utils.undo.UndoableEdit;

/**
 * One mouse move of a drag of the selected compound: its concentration and its clusters change
 * together.
 */
public final class DragCommand extends CombinedCommand {

    public DragCommand(ProfilerApplication model, DragDelta concentration, SelectionDrag clusters) {
        super(model, concentration, clusters);
    }
}
