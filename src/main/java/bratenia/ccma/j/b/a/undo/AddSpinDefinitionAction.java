/*
 * Undoable edit that adds a spin definition to the end of a spin system in the editor's spin
 * model. Its inverse removes the last definition of that system again. The public constructor
 * takes a snapshot of what to insert, and run either adds or removes depending on the undo flag.
 * On removal, run first replaces the stored snapshot with the values read back from the model, so
 * createInverse gives the next action the definition it has to restore. The selected definitions
 * are cleared before each change, and a newly added definition is selected on a later FX pulse.
 */
package bratenia.ccma.j.b.a.undo;

import bratenia.ccma.core.data.spin.SpinModel;
import bratenia.ccma.editor.EditorContext;
import bratenia.ccma.simulator.Messages;
import bratenia.ccma.editor.model.EditorModel;
import bratenia.utils.events.FxThreads;
import bratenia.utils.undo.AbstractUndoable;
import bratenia.utils.undo.Undoable;

import com.google.common.base.Preconditions;

public final class AddSpinDefinitionAction extends AbstractUndoable {
    private EditorContext context;
    private final boolean select;
    /**
     * Set by removeDefinition to the values of the definition it removes, so the next inverse
     * re-inserts exactly those.
     */
    private SpinDefinition definition;

    public AddSpinDefinitionAction(EditorContext context, double center) {
        // A new action adds (undo false) and selects the added definition, while the inverses
        // built by createInverse pass select false and leave the selection alone.
        this(context, SpinDefinition.create(context, center), false, true);
    }

    private AddSpinDefinitionAction(EditorContext context, SpinDefinition definition, boolean undo, boolean select) {
        super(true, true, undo);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(definition);
        setUndoName(Messages.addSpinDefinitionUndoMenuName$);
        setRedoName(Messages.addSpinDefinitionRedoMenuName$);
        this.context = context;
        this.definition = definition;
        this.select = select;
    }

    @Override
    public void run() {
        super.run();
        FxThreads.checkFxThread(true);
        EditorModel model = context.getModel();
        if (isUndo()) {
            removeDefinition();
        } else {
            addDefinition();
        }
        // The model is marked modified only when the action is not flagged a no-op; this class
        // reads that flag but never sets it.
        if (!isNoOp()) {
            model.setModified(true);
        }
    }

    private void addDefinition() {
        EditorModel model = context.getModel();
        SpinModel spinModel = model.getSpinModel();
        assert spinModel != null;
        model.setSelectedDefinitions(null);
        assert definition != null;
        apply(spinModel, definition);
        if (select) {
            // Deferred to a later pulse; the indices are those from SpinDefinition.create, which
            // is the end of the selected system's list.
            FxThreads.runLater(() -> {
                model.setSelectedSystem(definition.systemIndex);
                model.setSelectedDefinition(definition.definitionIndex);
            });
        }
    }

    private void removeDefinition() {
        EditorModel model = context.getModel();
        SpinModel spinModel = model.getSpinModel();
        int systemIndex = this.definition.systemIndex;
        assert spinModel != null;
        assert systemIndex != -1;
        // The removed definition is always the last one, matching create, which inserts at index
        // definitionCount; e.g. with 3 definitions the add inserted at index 2, and removal reads
        // and removes index 2.
        int definitionIndex = spinModel.getDefinitionCount(systemIndex) - 1;
        assert definitionIndex >= 0;
        int spinCount = spinModel.getSpinCount(systemIndex, definitionIndex);
        double center = spinModel.getCenter(systemIndex, definitionIndex);
        // The width read here is stored in the weight slot and becomes the weight argument of
        // insertDefinition on redo.
        double weight = spinModel.getWidth(systemIndex, definitionIndex);
        // Remember the removed definition so that the inverse action restores it
        SpinDefinition previous = this.definition;
        this.definition = new SpinDefinition(systemIndex, definitionIndex, spinCount, center, weight);
        model.setSelectedDefinitions(null);
        // Only previous.systemIndex matters here, because apply in undo mode removes the last
        // definition of that system.
        apply(spinModel, previous);
    }

    private final void apply(SpinModel spinModel, SpinDefinition definition) {
        if (isUndo()) {
            int lastIndex = spinModel.getDefinitionCount(definition.systemIndex) - 1;
            assert lastIndex >= 0;
            spinModel.removeDefinition(definition.systemIndex, lastIndex);
        } else {
            spinModel.insertDefinition(definition.systemIndex, definition.definitionIndex, definition.spinCount, definition.center, definition.weight);
        }
    }

    @Override
    public Undoable createInverse() {
        // Flipping the undo flag turns an add into its removal and back, and the snapshot passed
        // on is the one refreshed by the latest removal.
        return new AddSpinDefinitionAction(context, definition, !isUndo(), false);
    }

    private static class SpinDefinition {
        private final int systemIndex;
        private final int definitionIndex;
        private final int spinCount;
        private final double center;
        private final double weight;

        private SpinDefinition(int systemIndex, int definitionIndex, int spinCount, double center, double weight) {
            this.systemIndex = systemIndex;
            this.definitionIndex = definitionIndex;
            this.spinCount = spinCount;
            this.center = center;
            this.weight = weight;
        }

        /**
         * A new definition goes at the end of the selected system with one spin and weight 1.0;
         * e.g. a system with 4 definitions gets index 4.
         */
        public static SpinDefinition create(EditorContext context, double center) {
            EditorModel model = context.getModel();
            SpinModel spinModel = model.getSpinModel();
            assert spinModel != null;
            int systemIndex = model.getSelectedSystem();
            int definitionCount = spinModel.getDefinitionCount(systemIndex);
            return new SpinDefinition(systemIndex, definitionCount, 1, center, 1.0);
        }
    }
}
