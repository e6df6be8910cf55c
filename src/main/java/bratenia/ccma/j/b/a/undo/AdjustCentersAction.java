/*
 * Undoable edit that moves the centers of one or more spin definitions in one spin system. The new
 * centers are either given values or, for a pointer drag, a ppm shift applied to wherever the
 * centers are when the action runs. run reads the current centers as the old ones, derives the new
 * ones from the shift when one is set, clamps them to the allowed ppm range and writes only those
 * that differ. If none differ, it flags itself a no-op. merge takes over the other action's old
 * centers when that action continues an edit on the same system and definitions, so the inverse
 * restores those centers.
 */
package bratenia.ccma.j.b.a.undo;

import bratenia.ccma.application.Limits;
import bratenia.ccma.convert.Spectrum;
import bratenia.ccma.core.data.spin.SpinModel;
import bratenia.ccma.core.engine.fit.edit.PointerEditAction;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.editor.EditorContext;
import bratenia.ccma.simulator.Messages;
import bratenia.ccma.editor.model.EditorModel;
import bratenia.utils.events.FxThreads;
import bratenia.utils.log.Log;
import bratenia.utils.range.Range;
import bratenia.utils.undo.Undoable;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;

public final class AdjustCentersAction extends PointerEditAction {
    private EditorContext context;
    private int systemIndex;
    /**
     * Parallel arrays: entry i of newCenters and oldCenters belongs to definitionIndices[i].
     */
    private int[] definitionIndices;
    private double[] newCenters;
    private double[] oldCenters;
    private boolean startsNewEdit;
    /** The ppm a drag step moves the centers by, from where they are when it runs; NaN when the centers are given. */
    private double shift = Double.NaN;

    public static AdjustCentersAction fromDrag(EditorContext context, Point2D from, Point2D to, boolean startsNewEdit) {
        Preconditions.checkNotNull(from);
        Preconditions.checkNotNull(to);
        Preconditions.checkNotNull(context);
        EditorModel model = context.getModel();
        Spectrum spectrum = model.getSpectrum();
        SpinModel spinModel = model.getSpinModel();
        int systemIndex = model.getSelectedSystem();
        List<Integer> selected = new ArrayList<>(model.getSelectedDefinitions());
        // Requires a spectrum, a spin model, a selected system and at least one selected
        // definition; otherwise it throws IllegalStateException.
        if (spectrum != null && spinModel != null && systemIndex >= 0 && selected.size() != 0) {
            double shift = getShift(from, to);
            // The pointer shift is in points and is converted to a ppm delta; it is subtracted
            // from each center when the step runs.
            double ppmShift = spectrum.convertDelta(Unit.PTS, Unit.PPM, shift);
            // centers stays zero-filled here; run overwrites each entry from the shift before it
            // is written to the model.
            int size = selected.size();
            int[] indices = new int[size];
            double[] centers = new double[size];
            for (int i = 0; i < size; i++) {
                int definitionIndex = selected.get(i);
                indices[i] = definitionIndex;
            }
            AdjustCentersAction action = new AdjustCentersAction(context, systemIndex, indices, centers, startsNewEdit, false);
            action.shift = ppmShift;
            return action;
        }
        throw new IllegalStateException();
    }

    public static AdjustCentersAction forDefinition(EditorContext context, int systemIndex, int definitionIndex, double center) {
        Preconditions.checkNotNull(context);
        // A fixed single-definition edit starts a new edit, so merge rejects it when it is passed
        // as the other action.
        return new AdjustCentersAction(context, systemIndex, new int[]{definitionIndex}, new double[]{center}, true, false);
    }

    private AdjustCentersAction(EditorContext context, int systemIndex, int[] definitionIndices, double[] newCenters, boolean startsNewEdit, boolean undo) {
        super(true, true, undo);
        Preconditions.checkNotNull(context);
        boolean plural = newCenters.length > 1;
        setUndoName(Messages.pluralize(Messages.adjustCentersUndoMenuName$, plural));
        setRedoName(Messages.pluralize(Messages.adjustCentersRedoMenuName$, plural));
        this.context = context;
        this.systemIndex = systemIndex;
        this.definitionIndices = definitionIndices;
        this.newCenters = newCenters;
        // Zero until run fills it from the model.
        oldCenters = new double[newCenters.length];
        this.startsNewEdit = startsNewEdit;
    }

    @Override
    public boolean merge(Undoable other) {
        boolean merged = false;
        if (other instanceof AdjustCentersAction) {
            AdjustCentersAction action = (AdjustCentersAction) other;
            // The other action qualifies only if it continues an edit, targets the same system and
            // lists the same definition indices in the same order; a mismatch at any position is
            // logged and ends the merge.
            if (!action.startsNewEdit && systemIndex == action.systemIndex && definitionIndices.length == action.definitionIndices.length) {
                boolean sameDefinitions = true;
                for (int i = 0; i < definitionIndices.length && sameDefinitions; i++) {
                    if (definitionIndices[i] != action.definitionIndices[i]) {
                        Log.warn("spin def index " + definitionIndices[i] + " != " + action.definitionIndices[i]);
                        sameDefinitions = false;
                    }
                }
                if (sameDefinitions) {
                    // Only the old centers are taken over; this action's new centers and shift
                    // stay as they are.
                    oldCenters = action.oldCenters;
                    merged = true;
                }
            }
        }
        return merged;
    }

    @Override
    public Undoable createInverse() {
        // The inverse sets the recorded old centers as fixed values, and its shift stays NaN.
        return new AdjustCentersAction(context, systemIndex, definitionIndices, oldCenters, startsNewEdit, !isUndo());
    }

    @Override
    public void run() {
        super.run();
        FxThreads.checkFxThread(true);
        EditorModel model = context.getModel();
        SpinModel spinModel = model.getSpinModel();
        assert spinModel != null;
        for (int i = 0; i < definitionIndices.length; i++) {
            // Read on every run, so each drag step continues from the steps before it; e.g. a
            // center at 3.50 ppm with a shift of 0.02 becomes 3.48.
            oldCenters[i] = spinModel.getCenter(systemIndex, definitionIndices[i]);
            if (!Double.isNaN(shift))
                newCenters[i] = oldCenters[i] - shift; // a drag step moves on from the steps run before it
        }
        // Keep the new centers inside the allowed ppm range
        Range range = Limits.PPM_RANGE;
        for (int i = 0; i < newCenters.length; i++) {
            Double clamped = range.clamp(newCenters[i]);
            assert clamped != null;
            if (newCenters[i] != clamped.doubleValue()) {
                newCenters[i] = clamped;
            }
        }
        boolean changed = false;
        for (int i = 0; i < definitionIndices.length; i++) {
            // Double.compare treats NaN as equal to NaN and tells 0.0 from -0.0, unlike ==.
            if (Double.compare(oldCenters[i], newCenters[i]) != 0) {
                spinModel.setCenter(systemIndex, definitionIndices[i], newCenters[i]);
                changed = true;
            }
        }
        if (changed) {
            model.setModified(true);
        } else {
            // No center changed, so the document is left unmodified and the action is flagged a
            // no-op.
            setNoOp(true);
        }
    }
}
