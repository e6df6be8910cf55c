/*
 * Turns arrow-key nudges from KeyboardNudger into new custom CSI calibrations. shiftX converts the
 * point delta to ppm and adds it to the center, shiftY converts it to SI and adds it to the
 * height, and both hand the result to the module's undo stack.
 */
package bratenia.ccma.ui.ccsi.tab;

import bratenia.ccma.chart.input.KeyboardNudger;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.Calibration;
import bratenia.ccma.core.model.CsiReferenceTypes;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.core.units.YScale;
import bratenia.utils.expr.Expression;

import javafx.scene.input.KeyCodeCombination;

/**
 * Moves the custom CSI being edited with the arrow keys: left and right shift its center, up and
 * down change its height. Nudges in quick succession merge into one undo step.
 */
final class CalibrationNudge extends KeyboardNudger {

    private final CcsiModule module;

    CalibrationNudge(final CcsiModule module, final KeyCodeCombination combination) {
        super(module.getHost(), combination);
        this.module = module;
    }

    @Override
    protected void shiftX(final double delta) {
        final SpectralAxis axis = module.getHost().getProcessorSettings().getSpectralAxis();
        // Without a spectral axis there is no scale to convert with, so the key press is ignored.
        if (axis == null) return;
        // A difference of two conversions cancels the axis offset and keeps only the scale: if
        // points map to ppm as a + b·p, the result is b·delta.
        final double deltaPpm = axis.convertAxisUnit(Unit.PTS, Unit.PPM, delta) - axis.convertAxisUnit(Unit.PTS, Unit.PPM, 0);
        final Calibration c = (Calibration) module.getTarget();
        push(CsiReferenceTypes.create(c.getName(), c.getConcentration(), shifted(c.getCenter(), deltaPpm), c.getHeight(), c.getWidth()));
    }

    @Override
    protected void shiftY(final double delta) {
        final SpectralAxis axis = module.getHost().getProcessorSettings().getSpectralAxis();
        if (axis == null) return;
        // Same offset-cancelling difference as in shiftX, here from point-scale to SI intensity.
        final double deltaSi = axis.convertSizeUnit(YScale.PTS, YScale.SI, delta) - axis.convertSizeUnit(YScale.PTS, YScale.SI, 0);
        final Calibration c = (Calibration) module.getTarget();
        push(CsiReferenceTypes.create(c.getName(), c.getConcentration(), c.getCenter(), shifted(c.getHeight(), deltaSi), c.getWidth()));
    }

    private void push(final Calibration calibration) {
        // pushUndo gets true only when no nudge came shortly before.
        module.pushUndo(calibration, !wasRecentlyNudged());
    }

    /** The expression plus the amount; a constant stays a constant. */
    private static Expression shifted(final Expression e, final double amount) {
        // A constant is folded into a new constant, e.g. 4.2 shifted by 0.1 gives 4.3.
        if (e.isConstant()) return Expression.of(e.getValue() + amount);
        // A non-constant expression keeps its text and has the amount appended as a sum.
        final Expression sum = Expression.parse("(" + e.getText() + ")+" + amount);
        // If the combined text does not parse, the expression is returned unchanged, so that part
        // of the CSI does not move.
        return sum == null ? e : sum;
    }
}
