package bratenia.ccma.j.b.a.undo;

import bratenia.ccma.core.data.spin.SpinModel;
import bratenia.ccma.core.engine.fit.edit.PointerEditAction;
import bratenia.ccma.editor.EditorContext;
import bratenia.ccma.editor.model.EditorModel;
import bratenia.ccma.model.Simulation;
import bratenia.ccma.simulator.Messages;
import bratenia.utils.events.FxThreads;
import bratenia.utils.undo.Undoable;

import com.google.common.base.Preconditions;

import javafx.geometry.Point2D;

/**
 * Undoable change of the scaling factor of the selected spin system by a vertical drag: the factor
 * grows with the ratio of the heights (in points) the pointer moved between. Consecutive drag steps
 * merge into one undo entry.
 */
public final class AdjustScalingFactorAction extends PointerEditAction
{
    private final EditorContext context;
    private final int systemIndex;
    private final double ratio;
    /** The factor to set, or NaN to take it from the ratio when run. */
    private double newScale;
    private double oldScale = Double.NaN;
    private final boolean startsNewEdit;

    public static AdjustScalingFactorAction fromDrag(final EditorContext context, final Point2D from, final Point2D to,
            final boolean startsNewEdit)
    {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(from);
        Preconditions.checkNotNull(to);
        final EditorModel model = context.getModel();
        final int system = model.getSelectedSystem();
        if (model.getSpinModel() == null || system < 0)
            throw new IllegalStateException();
        // Heights at or below the zero line leave the factor as it is.
        final double ratio = from.getY() > 0 && to.getY() > 0 ? to.getY() / from.getY() : 1.0;
        return new AdjustScalingFactorAction(context, system, ratio, Double.NaN, startsNewEdit, false);
    }

    private AdjustScalingFactorAction(final EditorContext context, final int systemIndex, final double ratio,
            final double newScale, final boolean startsNewEdit, final boolean undo)
    {
        super(true, true, undo);
        setUndoName(Messages.adjustScalingFactorUndoMenuName$);
        setRedoName(Messages.adjustScalingFactorRedoMenuName$);
        this.context = context;
        this.systemIndex = systemIndex;
        this.ratio = ratio;
        this.newScale = newScale;
        this.startsNewEdit = startsNewEdit;
    }

    @Override
    public void run()
    {
        super.run();
        FxThreads.checkFxThread(true);
        final EditorModel model = context.getModel();
        final SpinModel spinModel = model.getSpinModel();
        oldScale = spinModel.getScale(systemIndex);
        if (Double.isNaN(newScale))
            newScale = oldScale * ratio;
        if (Double.compare(oldScale, newScale) == 0)
        {
            setNoOp(true);
            return;
        }
        ((Simulation) spinModel).setScale(systemIndex, newScale);
        model.setModified(true);
    }

    @Override
    public Undoable createInverse()
    {
        return new AdjustScalingFactorAction(context, systemIndex, 1.0, oldScale, startsNewEdit, !isUndo());
    }

    @Override
    public boolean merge(final Undoable other)
    {
        if (other instanceof AdjustScalingFactorAction)
        {
            final AdjustScalingFactorAction action = (AdjustScalingFactorAction) other;
            if (!action.startsNewEdit && action.systemIndex == systemIndex)
            {
                // As AdjustCentersAction does: the merged entry keeps its own target factor and
                // takes the other's previous factor.
                oldScale = action.oldScale;
                return true;
            }
        }
        return false;
    }
}
