/*
 * Undoable edit that appends a spin system to the editor's spin model and, when inverted, removes
 * the system at the recorded index again. The add records the new system's index, and
 * createInverse asserts it has been set. Both directions reset the selection to system 0 with no
 * definition before changing the model, and both always mark the document modified.
 */
package bratenia.ccma.j.b.a.undo;

import bratenia.ccma.core.data.spin.SpinModel;
import bratenia.ccma.editor.EditorContext;
import bratenia.ccma.simulator.Messages;
import bratenia.ccma.editor.model.EditorModel;
import bratenia.utils.events.FxThreads;
import bratenia.utils.undo.AbstractUndoable;
import bratenia.utils.undo.Undoable;

public final class AddSpinSystemAction extends AbstractUndoable {
    private final EditorContext context;
    private final boolean select;
    /**
     * -1 until addSystem runs; after that it is the index of the appended system.
     */
    private int systemIndex;

    public AddSpinSystemAction(EditorContext context) {
        // A new action starts as an add with no index yet, and it selects the new system.
        this(context, -1, false, true);
    }

    private AddSpinSystemAction(EditorContext context, int systemIndex, boolean undo, boolean select) {
        super(true, true, undo);
        if (context == null) {
            throw new IllegalArgumentException();
        }
        setUndoName(Messages.addSpinSystemUndoMenuName$);
        setRedoName(Messages.addSpinSystemRedoMenuName$);
        this.context = context;
        this.systemIndex = systemIndex;
        this.select = select;
    }

    @Override
    public void run() {
        super.run();
        FxThreads.checkFxThread(true);
        EditorModel model = context.getModel();
        if (isUndo()) {
            removeSystem();
        } else {
            addSystem();
        }
        model.setModified(true);
    }

    private void addSystem() {
        EditorModel model = context.getModel();
        SpinModel spinModel = model.getSpinModel();
        assert spinModel != null;
        // Read before adding, so it equals the new system's index; e.g. with 2 systems the new one
        // gets index 2.
        int systemCount = spinModel.getSystemCount();
        model.setSelectedDefinition(-1);
        model.setSelectedSystem(0);
        spinModel.addSystem(-1);
        if (select) {
            // Selected once the systemAdded event (delivered on a later pulse) has refilled the views'
            // spin system lists, so that their refill does not select system 0 again.
            FxThreads.runLater(() -> model.setSelectedSystem(systemCount));
        }
        systemIndex = systemCount;
    }

    private void removeSystem() {
        EditorModel model = context.getModel();
        SpinModel spinModel = model.getSpinModel();
        assert spinModel != null;
        int systemCount = spinModel.getSystemCount();
        assert systemIndex != -1;
        // At least one system has to remain after the removal.
        assert systemCount > 1;
        assert systemIndex < systemCount : "no spinsystem to remove";
        model.setSelectedDefinition(-1);
        model.setSelectedSystem(0);
        spinModel.removeSystem(systemIndex);
    }

    @Override
    public Undoable createInverse() {
        assert systemIndex != -1;
        return new AddSpinSystemAction(context, systemIndex, !isUndo(), false);
    }
}
