package bratenia.ccma.scaleline;

import bratenia.ccma.effect.ShimCorrection;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.workload.AcwrValue;
import bratenia.ccma.workload.PeakShapes;

import com.google.common.base.Preconditions;

/**
 * The peak shapes of the current shim correction: the main peak and,
 * when the correction has sidebands, one shape on each side of it.
 */
final class HandleShapeSet extends PeakShapes {

    /**
     * Creates the shapes of the given correction for the given chart.
     */
    public HandleShapeSet(SpectrumPlotCanvas chart, ShimCorrection sc) {
        super(createHandleShapes(chart, sc));
    }

    private static AcwrValue[] createHandleShapes(SpectrumPlotCanvas chart, ShimCorrection sc) {
        Preconditions.checkNotNull(sc);
        Preconditions.checkNotNull(chart);
        double max_y = sc.getAmplitude();
        double center = sc.getCenter();
        double width = sc.getPeakWidth();
        AcwrValue[] shapes = null;
        // With sidebands, index 1 is the main peak and indexes 0 and 2 lie one offset below and
        // above it.
        if (sc.hasSidebands()) {
            shapes = new AcwrValue[3];
            shapes[1] = AcwrValue.ofCapped(max_y, center, width, chart);
            if (sc.hasSidebands()) {
                double sb_amplitude = sc.getSideAmplitude();
                shapes[0] = AcwrValue.ofCapped(sb_amplitude, center - sc.getOffset(), width, chart);
                shapes[2] = AcwrValue.ofCapped(sb_amplitude, center + sc.getOffset(), width, chart);
            }
        } else {
            // Without sidebands the set holds only the main peak.
            shapes = new AcwrValue[1];
            shapes[0] = AcwrValue.ofCapped(max_y, center, width, chart);
        }
        return shapes;
    }

    /** @return the summed height of the shapes at x */
    double maxValueAt(double x) {
        return evaluate(x);
    }

}
