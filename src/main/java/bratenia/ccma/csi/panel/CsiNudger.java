package bratenia.ccma.csi.panel;

import bratenia.ccma.chart.input.KeyboardNudger;

import javafx.geometry.Point2D;
import javafx.scene.input.KeyCodeCombination;

/**
 * Applies keyboard nudges to the CSI peak: horizontal nudges move its center, vertical nudges
 * change its height. A run of nudges undoes as one step.
 */
final class CsiNudger extends KeyboardNudger {

    private final CsiTab tab;

    CsiNudger(CsiTab tab, KeyCodeCombination combination) {
        super(tab.getHost(), combination);
        this.tab = tab;
    }

    @Override
    protected void shiftX(double delta) {
        tab.pushUndo(CsiEditor.withDrag(tab, new Point2D(0.0, Double.NaN), new Point2D(delta, Double.NaN)),
            !wasRecentlyNudged());
    }

    @Override
    protected void shiftY(double delta) {
        tab.pushUndo(CsiEditor.withSpan(tab, delta), !wasRecentlyNudged());
    }
}
