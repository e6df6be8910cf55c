/*
 * Turns keyboard nudges into synthetic drags passed to ScaleMath, so nudges get the same clamping
 * as mouse drags of the handles. A run of nudges close together becomes one undo step, because
 * pushUndo is told that a new step begins only when no nudge came just before.
 */
package bratenia.ccma.scaleline;

import bratenia.ccma.effect.ShimCorrection;
import bratenia.ccma.chart.input.KeyboardNudger;

import javafx.geometry.Point2D;
import javafx.scene.input.KeyCodeCombination;

/**
 * Applies keyboard nudges to the shim correction: vertical nudges scale its amplitude,
 * horizontal nudges move its center.
 */
class NudgeKeyHandler extends KeyboardNudger {

    private final ScaleLineTool tool;

    public NudgeKeyHandler(ScaleLineTool tool, KeyCodeCombination keyCodeCombination) {
        super(tool.getHost(), keyCodeCombination);
        this.tool = tool;
    }

    @Override
    protected void shiftY(double delta) {
        double eff_y = ((ShimCorrection) tool.getTarget()).getAmplitude();
        double actual_y = eff_y + delta;
        // The drag goes from the current amplitude to that amplitude plus delta, in y only.
        Point2D drag = new Point2D(Double.NaN, eff_y);
        Point2D drop = new Point2D(Double.NaN, actual_y);
        tool.pushUndo(ScaleMath.scaleVertically(tool, drag, drop), !wasRecentlyNudged());
    }

    @Override
    protected void shiftX(double delta) {
        // The drag has length delta along x and starts at 0.
        Point2D drag = new Point2D(0.0, Double.NaN);
        Point2D drop = new Point2D(delta, Double.NaN);
        tool.pushUndo(ScaleMath.moveHorizontally(tool, drag, drop), !wasRecentlyNudged());
    }

}
