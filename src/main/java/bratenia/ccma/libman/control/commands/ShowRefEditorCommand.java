package bratenia.ccma.libman.control.commands;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.refcard.RefCardEditor;
import bratenia.utils.task.AbstractTask;

/**
 * Show RefEditor: brings up the reference card editor, starting it if it is not open. The Library
 * Manager offers it only while that module is activated.
 */
public final class ShowRefEditorCommand extends AbstractTask {
    public ShowRefEditorCommand() {
        super(true, false);
    }

    @Override
    public void run() {
        super.run();
        ActivationDialogs.getInstance().show(ModuleId.REFEDITOR, null, RefCardEditor::new);
    }
}
