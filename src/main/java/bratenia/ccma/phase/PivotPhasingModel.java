/*
 * Runs the pivot phasing tool. It holds the Phasing being edited, which is the axis effect at
 * modelIndex or a new one when the index is negative, and a PhaseCurve built from the axis data.
 * The constructor builds the curve first, then creates the plot controller, the PhaseTab and the
 * PivotHandle in a background task, each given this model. When the target changes,
 * onTargetChanged rebuilds the curve and refreshes the tab, the curve function, the handle, the
 * legend line and the graph overview in that order. Accepting records an AddPhasingEffectCommand
 * as the undo action.
 */
package bratenia.ccma.phase;

import bratenia.ccma.legend.LegendModel;
import bratenia.ccma.legend.BaseGraphModel;
import bratenia.ccma.effect.Phasing;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.common.ComplexArrays;
import bratenia.ccma.effectcommand.AddPhasingEffectCommand;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.item.SpectrumItem;
import bratenia.ccma.modulet.IndexedModulet;
import bratenia.ccma.modulet.BroadeningView;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor.LineId;
import bratenia.utils.events.BackgroundTask;
import bratenia.utils.events.FxThreads;
import bratenia.utils.math.DataPoint;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.function.Predicate;

import javafx.scene.paint.Color;

public class PivotPhasingModel extends IndexedModulet<Phasing>
{
    private final ProcessorController chartContext;
    private final PhaseTab phaseTab;
    private final PhasePlotController pivotLines;
    private final PivotHandle pivotHandle;
    private PhaseCurve state;
    /**
     * Index of the edited effect in the axis effect list, negative for a new phasing; passed to
     * AddPhasingEffectCommand on accept.
     */
    private int modelIndex;

    public PivotPhasingModel(ProcessorController chartContext, int modelIndex)
    {
        super(chartContext, createModel(chartContext.getProcessorSettings().getSpectralAxis(), modelIndex), ProcessorMessages.moduletPhasingModelName$, modelIndex);
        Preconditions.checkNotNull(chartContext);
        Preconditions.checkNotNull(chartContext.getProcessorSettings().getSpectralAxis());

        this.chartContext = chartContext;
        this.modelIndex = modelIndex;

        // For an existing effect the curve comes from the axis that buildPreview returns for that
        // index, not from the current axis.
        SpectralAxis xFilter = modelIndex >= 0
            ? buildPreview(chartContext.getProcessorSettings().getSpectralAxis(), modelIndex)
            : chartContext.getProcessorSettings().getSpectralAxis();
        assert modelIndex < 0 || getTarget() != null;
        // state is set before the UI objects are created, so any of them that calls getPhaseCurve
        // while being built finds a curve.
        state = createState(xFilter, getTarget());

        final ProcessorController controller = chartContext;

        // execute returns the array that create builds, and the casts below rely on its order:
        // plot controller, tab, handle.
        Object[] ui = new BackgroundTask<Object[]>()
        {
            @Override
            public Object[] create()
            {
                return new Object[] { new PhasePlotController(controller, PivotPhasingModel.this), new PhaseTab(PivotPhasingModel.this), //
                        new PivotHandle(PivotPhasingModel.this), };
            }
        }.execute();

        pivotLines = (PhasePlotController) ui[0];
        phaseTab = (PhaseTab) ui[1];
        pivotHandle = (PivotHandle) ui[2];
    }

    private static Phasing createModel(SpectralAxis xFilter, int effectIndex)
    {
        // A negative index yields a default Phasing; otherwise the effect at that index is cast to
        // Phasing.
        return effectIndex >= 0 ? (Phasing) xFilter.getEffects().get(effectIndex) : new Phasing();
    }

    /** @return the phasing being edited */
    public Phasing getValue()
    {
        return getTarget();
    }

    /** Makes the phasing the target, as a new undo step when forward is set. */
    public void setValue(final Phasing value, final boolean forward)
    {
        pushUndo(value, forward);
    }

    public ProcessorController getController()
    {
        return getHost();
    }

    @Override
    protected void resetState()
    {
        // All three UI parts are released before the base reset runs.
        pivotLines.reset();
        phaseTab.dispose();
        pivotHandle.reset();

        // Clearing state makes any later getPhaseCurve call hit its assertion until a new curve
        // is built.
        state = null;
        super.resetState();
    }

    protected PhaseTab getPhaseTab()
    {
        return phaseTab;
    }

    @Override
    protected Predicate createFilter()
    {
        return (item) -> { return item instanceof SpectrumItem; };
    }

    @Override
    protected Set createItems()
    {
        // A hash set, so the two items carry no order.
        Set items = Sets.newHashSet();
        items.add(pivotLines);
        items.add(pivotHandle);
        return items;
    }

    @Override
    protected void onAccepted(String id)
    {
        Phasing phasing = getTarget();
        // The id argument is not used; the phasing's own description is passed on instead.
        super.onAccepted(phasing.describe());
        setUndoAction(new AddPhasingEffectCommand(chartContext, phasing, modelIndex));
    }

    PhaseCurve getPhaseCurve()
    {
        // The assert runs only with assertions enabled; otherwise null is returned here after
        // resetState.
        assert (state != null);
        return state;
    }

    private static PhaseCurve createState(SpectralAxis input, final Phasing target)
    {
        FxThreads.checkFxThread(false);
        Preconditions.checkNotNull(input);
        DataPoint[] values;
        if (input.getEffects().size() == 0)
        {
            // no effects applied yet: take the stored complex data as is
            values = input.getComplexData();
            assert (values != null);
        }
        else
        {
            // Once effects exist, the processed data from getData is converted to complex points
            // instead.
            values = ComplexArrays.toComplex(input.getData());
        }

        return new PhaseCurve(values, target);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // A false argument adds the tool line to the legend and makes it active; the true call in
        // onFinish removes it again.
        setLineVisible(false);
    }

    @Override
    protected void onFinish()
    {
        setLineVisible(true);
        super.onFinish();
    }

    private void setLineVisible(boolean show)
    {
        // Both branches check containsLine first, so repeated calls with the same flag add or
        // remove the line at most once.
        LegendModel legend = getHost().getProcessorSettings().getLegend();
        LineId pivotLineId = LineId.PROC_TOOL_LINE_ID;
        if (show)
        {
            if (legend.containsLine(pivotLineId))
            {
                legend.removeLine(pivotLineId);
                getHost().getProcessorSettings().setActiveLine((Object) null);
            }
        }
        else
        {
            if (!legend.containsLine(pivotLineId))
            {
                legend.addLine(pivotLineId, BaseGraphModel.OVERLAY_LINE, ProcessorMessages.legendPivotLineLabelText$,
                        ProcessorMessages.legendPivotLineDescText$, Color.BLACK, false);
                getHost().getProcessorSettings().setActiveLine(LineId.PROC_TOOL_LINE_ID);
            }
            // Runs on every false call, even when the line already exists, so the legend follows
            // whether the current target is pivoted.
            legend.setVisible(pivotLineId, getTarget().isPivoted());
        }
    }

    @Override
    protected void onTargetChanged()
    {
        // The new curve is derived from the previous state and the new target, and it is replaced
        // before the views below are refreshed.
        state = new PhaseCurve(state, getTarget());
        phaseTab.refresh();
        pivotLines.initCurveFunction();
        // Syncs the handle's hidden state and position with the new target.
        pivotHandle.syncWithTarget();
        // Re-evaluates the legend line's visibility for the new target's pivoted flag.
        setLineVisible(false);
        chartContext.getGraphOverview().refresh(false);
    }

    @Override
    protected BroadeningView createSelection()
    {
        return getPhaseTab();
    }

}
