/*
 * Undoable edit that pairs a center adjustment with a scaling-factor adjustment, both built from
 * the same pointer drag, and runs them as one step. run executes the centers part and then the
 * scaling part. The pair counts as a no-op only when both parts were no-ops. The inverse pairs the
 * two parts' inverses and keeps startsNewEdit, and merge hands each part to its counterpart's
 * merge.
 */
package bratenia.ccma.j.b.a.undo;

import bratenia.ccma.editor.EditorContext;
import bratenia.ccma.simulator.Messages;
import bratenia.utils.undo.AbstractUndoable;
import bratenia.utils.undo.Undoable;

import javafx.geometry.Point2D;

public class AdjustCentersAndScalingFactorAction extends AbstractUndoable {
    private final EditorContext context;
    private AdjustCentersAction centersAction;
    private AdjustScalingFactorAction scalingAction;
    private boolean startsNewEdit;

    public static AdjustCentersAndScalingFactorAction fromDrag(EditorContext context, Point2D from, Point2D to, boolean startsNewEdit) {
        // Both parts read the same two drag points; the centers builder throws
        // IllegalStateException when no spectrum, spin model, system or definition is selected.
        AdjustCentersAction centersAction = AdjustCentersAction.fromDrag(context, from, to, startsNewEdit);
        AdjustScalingFactorAction scalingAction = AdjustScalingFactorAction.fromDrag(context, from, to, startsNewEdit);
        return new AdjustCentersAndScalingFactorAction(context, centersAction, scalingAction, false, startsNewEdit);
    }

    private AdjustCentersAndScalingFactorAction(EditorContext context, AdjustCentersAction centersAction, AdjustScalingFactorAction scalingAction, boolean undo, boolean startsNewEdit) {
        super(true, true, undo);
        // All three are required; a null in any of them throws IllegalArgumentException.
        if (context != null && centersAction != null && scalingAction != null) {
            setUndoName(Messages.adjustCentersAndScalingFactorUndoMenuName$);
            setRedoName(Messages.adjustCentersAndScalingFactorRedoMenuName$);
            this.context = context;
            this.centersAction = centersAction;
            this.scalingAction = scalingAction;
            this.startsNewEdit = startsNewEdit;
            return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void run() {
        super.run();
        assert centersAction != null && scalingAction != null;
        centersAction.run();
        scalingAction.run();
        if (centersAction.isNoOp() && scalingAction.isNoOp()) {
            setNoOp(true);
        }
    }

    @Override
    public Undoable createInverse() {
        // The cast holds because AdjustCentersAction.createInverse returns an AdjustCentersAction.
        AdjustCentersAction centersInverse = (AdjustCentersAction) centersAction.createInverse();
        AdjustScalingFactorAction scalingInverse = (AdjustScalingFactorAction) scalingAction.createInverse();
        return new AdjustCentersAndScalingFactorAction(context, centersInverse, scalingInverse, !isUndo(), startsNewEdit);
    }

    @Override
    public boolean merge(Undoable other) {
        boolean merged = false;
        if (other instanceof AdjustCentersAndScalingFactorAction) {
            AdjustCentersAndScalingFactorAction action = (AdjustCentersAndScalingFactorAction) other;
            // A pair that starts a new edit is never merged. A part missing from the other pair
            // counts as merged, and a part missing here is taken from the other pair.
            if (!action.startsNewEdit) {
                boolean centersMerged;
                if (action.centersAction != null) {
                    if (centersAction != null) {
                        centersMerged = centersAction.merge(action.centersAction);
                    } else {
                        centersAction = action.centersAction;
                        centersMerged = true;
                    }
                } else {
                    centersMerged = true;
                }
                boolean scalingMerged;
                if (action.scalingAction != null) {
                    if (scalingAction != null) {
                        scalingMerged = scalingAction.merge(action.scalingAction);
                    } else {
                        scalingAction = action.scalingAction;
                        scalingMerged = true;
                    }
                } else {
                    scalingMerged = true;
                }
                // Both parts are expected to agree; the result follows the centers part.
                assert centersMerged == scalingMerged;
                merged = centersMerged;
            }
        }
        return merged;
    }
}
