/*
 * Turns the inherited keyboard nudger's horizontal and vertical shifts into profile edits that the
 * host runs. A horizontal shift builds a selection drag over the selected clusters plus the
 * hovered one. A vertical shift builds a delta for the single compound. Both are skipped while the
 * overlay reports no single compound, and both pass the negation of wasRecentlyNudged as their
 * last argument.
 */
package bratenia.ccma.profiler.model.action.key;

import bratenia.ccma.chart.input.KeyboardNudger;
import bratenia.ccma.core.data.compound.ref.Cluster;
import bratenia.ccma.core.data.compound.ref.CompoundId;
import bratenia.ccma.overlaylines.OverlayLines;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.profiler.cache.command.drag.DragDelta;
import bratenia.ccma.profiler.cache.command.drag.SelectionDrag;

import java.util.Set;
import java.util.TreeSet;

import javafx.geometry.Point2D;
import javafx.scene.input.KeyCodeCombination;

/**
 * Arrow keys in the Profiler's graph: left and right move the selected (or hovered) clusters of the
 * selected compound, up and down change its concentration. Quick repeats merge into one undo step.
 */
public final class KeyboardNudgeAction extends KeyboardNudger {
    private final ProfilerApplication host;

    public KeyboardNudgeAction(ProfilerApplication host, KeyCodeCombination combination) {
        super(host, combination);
        this.host = host;
    }

    @Override
    protected void shiftX(double amount) {
        OverlayLines lines = host.getOverlayLines();
        // Copies the selection into a sorted set, so adding the hovered cluster leaves the
        // overlay's own selection untouched and a hovered cluster that is already selected is not
        // added twice.
        Set<Cluster> clusters = new TreeSet<>(lines.getSelectedClusters());
        if (lines.getHoveredCluster() != null) {
            clusters.add(lines.getHoveredCluster());
        }
        if (lines.getSingleCompound() != null && !clusters.isEmpty()) {
            // The start point (0, NaN) and end point (amount, NaN) differ only in x, so the drag
            // offset is the amount itself; a shift of -2.0 gives an offset of -2.0.
            host.execute(SelectionDrag.create(host, clusters, new Point2D(0.0, Double.NaN),
                    new Point2D(amount, Double.NaN), !wasRecentlyNudged()));
        }
    }

    @Override
    protected void shiftY(double amount) {
        CompoundId compound = host.getOverlayLines().getSingleCompound();
        if (compound != null) {
            host.execute(DragDelta.create(host, compound, amount, !wasRecentlyNudged()));
        }
    }
}
