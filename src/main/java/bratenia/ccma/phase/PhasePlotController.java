package bratenia.ccma.phase;

import bratenia.ccma.workload.Curve;
import bratenia.ccma.chart.pathoverlay.ExtremaPathRenderer;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

/** Draws phased spectral traces on the chart.
 */
final class PhasePlotController extends ExtremaPathRenderer {
    
    /** Our model for the data of interest. */
    private final PivotPhasingModel phasePanel;
    
    /** The curve function drawn by this chart. */
    private PhaseCurveFunction curveFunction;
    
    /**
     * Constructs a new phase chart object which operates on the given
     * core and draws the given model's phase curve.
     * 
     * @param core Core instance for which information will be retrieved.
     * @param phasePanel The panel that we are supposed to be viewing.  Cannot be null.
     */
    PhasePlotController(ProcessorController core, PivotPhasingModel phasePanel) {
        super(core);
        // A null model is rejected here, so initCurveFunction() can use it without checks.
        Preconditions.checkArgument(phasePanel != null);
        this.phasePanel = phasePanel;
        
        // The fixed widget index sets where this renderer sits among the chart widgets.
        WidgetPane.setWidgetIndex(this, 30);
        setLineId(OverlayLinesProcessor.LineId.SPEC_LINE_ID);
        
        // The curve function must exist before the first getCurve() call, which asserts it is set.
        initCurveFunction();
    }

    @Override
    public void activate() {
        super.activate();
    }
    
    @Override
    public Curve getExtrema(Range range) {
        assert(curveFunction != null);
        // The range is ignored; the whole curve function is returned every time.
        return curveFunction;
    }
    
    /**
     * Builds the curve function from the model's phase curve and redraws.
     */
    void initCurveFunction() {
        // Building a new function from the restored curve and redrawing makes the chart show the
        // model's current data.
        PhaseCurve curve = phasePanel.getPhaseCurve();
        
        curveFunction = new PhaseCurveFunction(curve);
        redraw();
    }
}
