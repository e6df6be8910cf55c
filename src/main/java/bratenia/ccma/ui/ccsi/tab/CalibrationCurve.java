package bratenia.ccma.ui.ccsi.tab;

import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.Calibration;
import bratenia.ccma.core.units.PH;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.core.units.YScale;
import bratenia.ccma.workload.Curve;

/**
 * The peak of the custom CSI being edited, in chart points: a Lorentzian at the calibration's
 * center, with its width (Hz) and height (SI) on the current spectrum's axis.
 */
final class CalibrationCurve implements Curve {

    private final double center;
    private final double halfWidth;
    private final double height;

    CalibrationCurve(final CcsiModule module) {
        final SpectralAxis axis = module.getHost().getProcessorSettings().getSpectralAxis();
        final Calibration calibration = (Calibration) module.getTarget();
        if (axis == null) {
            center = 0;
            halfWidth = 0;
            height = 0;
        } else {
            final double freq = axis.getFrequency();
            center = axis.convertAxisUnit(Unit.PPM, Unit.PTS, calibration.getPosition(freq));
            final double widthHz = calibration.widthFor(PH.DEFAULT, freq);
            halfWidth = Math.abs(axis.convertAxisUnit(Unit.HZ, Unit.PTS, widthHz) - axis.convertAxisUnit(Unit.HZ, Unit.PTS, 0)) / 2;
            height = axis.convertSizeUnit(YScale.SI, YScale.PTS,
                calibration.heightFor(PH.DEFAULT, freq, calibration.getConcentration()));
        }
    }

    @Override
    public boolean isEmpty() {
        return !(halfWidth > 0) || !Double.isFinite(height);
    }

    @Override
    public double evaluate(final double x) {
        if (isEmpty()) return 0;
        final double d = (x - center) / halfWidth;
        return height / (1 + d * d);
    }

    /** The curve's extremes in [start, end]: the peak (or the end nearer to it) and the end farther from it. */
    @Override
    public void findExtrema(final double start, final double end, final double[] x, final double[] y) {
        final double peak = Math.max(start, Math.min(end, center));
        final double far = Math.abs(start - center) > Math.abs(end - center) ? start : end;
        x[0] = Math.min(peak, far);
        x[1] = Math.max(peak, far);
        y[0] = evaluate(x[0]);
        y[1] = evaluate(x[1]);
    }
}
