/*
 * Lets the user fit pH curves in a dialog and rewrites the compound's clusters from the accepted
 * fit as one undoable edit. A forward run shows the dialog, keeps the peak data in before and
 * applies the result on the FX thread. A run with restore data just puts that data back. copy()
 * turns the snapshot into the restore of the reverse edit, so undo and redo swap whole peak data.
 */
package bratenia.ccma.customizer.ui.commands.cluster;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.sensitivity.OptimizationResult;
import bratenia.ccma.sensitivity.SensitivityDialog;
import bratenia.utils.events.FxThreads;
import bratenia.utils.expr.Expression;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Fits pH curves to the positions of the compound's clusters in the dialog, and on accept makes
 * the clusters pH sensitive: each peak's center follows its cluster's curve, keeping its offset
 * from the cluster center, and the transform window follows the curves of its edges. Undo restores
 * the clusters as they were.
 */
public final class PhSensitivitiesAction extends AbstractTask
{
    private final MainWindow window;
    /**
     * When not null, run installs this peak data instead of showing the dialog.
     */
    private final List<?> restore;
    /**
     * Peak data from just before the last change, handed on by copy().
     */
    private List<Object> before;

    public PhSensitivitiesAction(final MainWindow window)
    {
        this(window, null, false);
    }

    private PhSensitivitiesAction(final MainWindow window, final List<?> restore, final boolean undoing)
    {
        super(false, true, undoing);
        this.window = Preconditions.checkNotNull(window);
        this.restore = restore;
        setUndoName(Messages.phSensitivitiesActionName$);
        setRedoName(Messages.phSensitivitiesActionName$);
    }

    @Override
    public void run()
    {
        super.run();
        final OverlayLinesCustomizer customizer = window.getCustomizer();
        final Compound compound = customizer.getCompound();
        if (compound == null)
        {
            setCancelled(true);
            return;
        }
        if (restore != null)
        {
            before = new ArrayList<>(compound.getPeakData());
            // The compound is changed on the FX thread, and runAndWait holds the task until that
            // is done.
            FxThreads.runAndWait(() -> compound.setPeakData(restore));
            return;
        }
        final AtomicReference<Object> accepted = new AtomicReference<>();
        accepted.set(new SensitivityDialog(window).show().getResult()); // shows and waits on the FX thread
        // Anything but an OptimizationResult, null included, cancels the edit with the compound
        // untouched.
        if (!(accepted.get() instanceof OptimizationResult))
        {
            setCancelled(true);
            return;
        }
        final OptimizationResult result = (OptimizationResult) accepted.get();
        // The snapshot is taken only once a result is accepted, so a cancelled run records nothing
        // for undo.
        before = new ArrayList<>(compound.getPeakData());
        FxThreads.runAndWait(() -> apply(compound, result));
        customizer.setModified(true);
    }

    private static void apply(final Compound compound, final OptimizationResult result)
    {
        // Only clusters present both in the fit and in the compound are changed, and a cluster
        // without a curve keeps its expressions.
        for (int c = 0; c < Math.min(result.size(), compound.getClusterCount()); c++)
        {
            final Expression curve = result.getCurve(c);
            if (curve == null)
            {
                continue;
            }
            // The center is read once, before any peak of the cluster is rewritten, so every
            // offset is taken against the same center. Example: center 2.0 and a peak at 2.5 give
            // offset 0.5 and the value expression "(curve) + 0.5".
            final double center = compound.getPeakCenter(c);
            for (int p = 0, n = compound.getPeakCount(c); p < n; p++)
            {
                final double offset = compound.getPpm(c, p) - center;
                compound.setValueExpression(c, p, Expression.of("(" + curve.getText() + ") + " + offset));
            }
            // Each window edge is replaced only when the fit has a curve for it.
            if (result.getLowerCurve(c) != null)
            {
                compound.setLowerBoundExpression(c, result.getLowerCurve(c));
            }
            if (result.getUpperCurve(c) != null)
            {
                compound.setUpperBoundExpression(c, result.getUpperCurve(c));
            }
        }
    }

    @Override
    public UndoableEdit copy()
    {
        return new PhSensitivitiesAction(window, before, !isUndoing());
    }
}
