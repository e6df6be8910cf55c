package bratenia.ccma.b.commands.peaks;

import bratenia.ccma.common.PhaseUtils;
import bratenia.ccma.chart.input.KeyboardNudger;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;

import java.util.Set;

import javafx.geometry.Point2D;
import javafx.scene.input.KeyCodeCombination;

/**
 * Keyboard shortcut to shift the currently selected peaks left/right/up/down.
 */
public final class PeakShiftShortcut extends KeyboardNudger
{

    /**
     * Document used when modifying peaks.
     */
    final MainWindow document;


    /**
     * Prepare a shortcut for shifting peaks.
     *
     * @param doc the document to work with
     * @param combo the combination that will trigger the nudge
     */
    public PeakShiftShortcut(MainWindow doc, KeyCodeCombination combo)
    {
        super(doc, combo);
        document = doc;
    }

    /**
     * Called by the base class when the Y axis needs to be changed.
     *
     * @param amount amount to shift
     */
    @Override
    protected void shiftY(double amount)
    {
        OverlayLinesCustomizer lc = document.getOverlayLinesCustomizer();
        Compound p = lc.getCompound();
        Set <ClusterIndex> peaks = lc.getSelectedPeaks();
        // With no compound or no selection, the nudge does nothing.
        if ((p == null) || peaks.isEmpty())
        {
            return;
        }
        
        PhaseUtils.PeakWeightMap wm = PhaseUtils.normalizedWeights(p, peaks);
        // A nudge that is not recent starts a new command. Repeated nudges in quick succession
        // merge into a single undo step.
        AdjustPeakHeightsCommand cmd = AdjustPeakHeightsCommand.fromWeights(document, wm, amount, !wasRecentlyNudged());
        
        document.executeCommand(cmd);
    }

    /**
     * Called by the base class when the X axis needs to be shifted.
     *
     * @param amount amount to shift
     */
    @Override
    protected void shiftX(double amount)
    {
        OverlayLinesCustomizer lc = document.getOverlayLinesCustomizer();
        Compound p = lc.getCompound();
        Set <ClusterIndex> peaks = lc.getSelectedPeaks();
        
        // Only the X component matters, since fromDrag reads the horizontal delta. The Y value is
        // never used.
        Point2D startPt = new Point2D(0, Double.NaN);
        Point2D endPt = new Point2D(amount, Double.NaN);

        if (!peaks.isEmpty() && (p != null))
        {
            AdjustPeakCenters action = AdjustPeakCenters.fromDrag(document, peaks, startPt, endPt, !wasRecentlyNudged());
            document.executeCommand(action);
        }
    }
}
