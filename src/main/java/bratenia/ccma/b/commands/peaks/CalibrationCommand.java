/*
 * Applies the peak values edited in the Edit Peaks dialog to the customizer's compound as one
 * undoable task. run records each touched peak's previous expression and then sets the new one,
 * for centers, widths and amplitudes in turn. copy builds the reverse command from those recorded
 * values, so it needs a completed run, and it flips the undoing flag. A null map leaves that kind
 * of value untouched in both directions.
 */
package bratenia.ccma.b.commands.peaks;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.expr.Expression;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

/**
 * Sets the centers, widths and amplitudes of peaks, as edited in the Edit Peaks dialog. A value is
 * a number or an expression; a missing map or entry leaves that value as it is. Undo sets back the
 * values the peaks had.
 */
final class CalibrationCommand extends AbstractTask
{
    private final MainWindow document;
    private final Map<ClusterIndex, ?> centers;
    private final Map<ClusterIndex, ?> widths;
    private final Map<ClusterIndex, ?> amplitudes;
    /**
     * Filled during run with the expressions the peaks had before; these maps stay empty until
     * then.
     */
    private final Map<ClusterIndex, Object> oldCenters = new HashMap<>();
    private final Map<ClusterIndex, Object> oldWidths = new HashMap<>();
    private final Map<ClusterIndex, Object> oldAmplitudes = new HashMap<>();

    private CalibrationCommand(final MainWindow document, final Map<ClusterIndex, ?> centers,
        final Map<ClusterIndex, ?> widths, final Map<ClusterIndex, ?> amplitudes, final boolean undoing)
    {
        super(true, true, undoing);
        this.document = Preconditions.checkNotNull(document);
        this.centers = centers;
        this.widths = widths;
        this.amplitudes = amplitudes;
        setUndoName(Messages.editPeaksActionName$);
        setRedoName(Messages.editPeaksActionName$);
    }

    /** The maps come in the order of the Edit Peaks dialog's result: centers, amplitudes, widths. */
    static CalibrationCommand create(final MainWindow document, final Map<ClusterIndex, ?> centers,
        final Map<ClusterIndex, ?> amplitudes, final Map<ClusterIndex, ?> widths)
    {
        // Reorders the dialog's amplitudes and widths into the constructor's order.
        return new CalibrationCommand(document, centers, widths, amplitudes, false);
    }

    @Override
    public void run()
    {
        super.run();
        final OverlayLinesCustomizer customizer = document.getCustomizer();
        final Compound compound = customizer.getCompound();
        if (compound == null)
        {
            // With no compound open, nothing is changed or recorded, and the task is marked
            // cancelled.
            setCancelled(true);
            return;
        }
        if (centers != null)
        {
            for (Map.Entry<ClusterIndex, ?> e : centers.entrySet())
            {
                // The previous expression is read before the set, so that the reverse command can
                // restore it.
                oldCenters.put(e.getKey(), compound.getValueExpression(e.getKey().getCluster(), e.getKey().getPeak()));
                compound.setClusterCenter(e.getKey(), toExpression(e.getValue()));
            }
        }
        if (widths != null)
        {
            for (Map.Entry<ClusterIndex, ?> e : widths.entrySet())
            {
                oldWidths.put(e.getKey(), compound.getWeightExpression(e.getKey().getCluster(), e.getKey().getPeak()));
                compound.setClusterWidth(e.getKey(), toExpression(e.getValue()));
            }
        }
        if (amplitudes != null)
        {
            for (Map.Entry<ClusterIndex, ?> e : amplitudes.entrySet())
            {
                oldAmplitudes.put(e.getKey(), compound.getErrorExpression(e.getKey().getCluster(), e.getKey().getPeak()));
                compound.setAmplitude(e.getKey(), toExpression(e.getValue()));
            }
        }
        // Marks the customizer modified once, after all the maps have been applied.
        customizer.setModified(true);
    }

    private static Expression toExpression(final Object value)
    {
        // A Number such as 4.25 becomes Expression.of(4.25). A value that is neither an Expression
        // nor a Number fails with a ClassCastException, and a null value fails with a
        // NullPointerException.
        return value instanceof Expression ? (Expression) value : Expression.of(((Number) value).doubleValue());
    }

    @Override
    public UndoableEdit copy()
    {
        // Passes null for each map that was null, so the reverse command skips the same kinds of
        // value. For example, a run with only centers gives a copy that sets back only the
        // recorded centers.
        return new CalibrationCommand(document, centers == null ? null : oldCenters, widths == null ? null : oldWidths,
            amplitudes == null ? null : oldAmplitudes, !isUndoing());
    }
}
