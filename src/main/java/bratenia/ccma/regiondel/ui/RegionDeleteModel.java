/*
 * Runs the region-deletion tool. It holds the RegionDeletion being edited, which is taken from the
 * axis effect list at modelIndex or, for a negative index, seeded from
 * SignalBounds.findSignalBounds. A background task builds the RegionDeleteEditor and
 * RegionRectsNode, and both push edits through this model's undo stack. While the tool runs, chart
 * selection and interaction are off and a tool line is in the legend; onFinish reverses this. Each
 * target change updates the editor text, rebuilds the rectangles, re-adds the legend line if
 * needed and refreshes the overview.
 */
package bratenia.ccma.regiondel.ui;

import bratenia.ccma.legend.LegendModel;
import bratenia.ccma.legend.BaseGraphModel;
import bratenia.ccma.effect.RegionDeletion;
import bratenia.ccma.baseline.SignalBounds;
import bratenia.ccma.effectcommand.AddRegionDeletionEffectCommand;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.modulet.IndexedModulet;
import bratenia.ccma.modulet.BroadeningView;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor.LineId;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.units.Unit;
import bratenia.utils.range.Range;
import bratenia.utils.events.BackgroundTask;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javafx.scene.paint.Color;

public class RegionDeleteModel extends IndexedModulet<RegionDeletion>
{
    private final ProcessorController chartContext;
    private final RegionDeleteEditor editor;
    private final RegionRectsNode rects;

    public RegionDeleteModel(ProcessorController context, int modelIndex)
    {
        super(context, createModel(context.getProcessorSettings().getSpectralAxis(), modelIndex), ProcessorMessages.moduletRegionDelModelName$, modelIndex);
        chartContext = context;
        Preconditions.checkNotNull(context.getProcessorSettings().getSpectralAxis());

        // Both UI objects read the target in their constructors, so they are built after super has
        // set it; the casts rely on the order editor, rects.
        Object[] ui = new BackgroundTask<Object[]>()
        {
            @Override
            public Object[] create()
            {
                return new Object[] { new RegionDeleteEditor(RegionDeleteModel.this), //
                        new RegionRectsNode(RegionDeleteModel.this), };
            }
        }.execute();

        editor = (RegionDeleteEditor) ui[0];
        rects = (RegionRectsNode) ui[1];
    }

    private static RegionDeletion createModel(SpectralAxis xFilter, int effectIndex)
    {
        return effectIndex >= 0 ? (RegionDeletion) xFilter.getEffects().get(effectIndex)
                : new RegionDeletion(SignalBounds.findSignalBounds(xFilter, !xFilter.getSource().getMetadata().isDerived()));
    }

    @Override
    protected void resetState()
    {
        rects.reset();
        editor.dispose();
        super.resetState();
    }

    protected RegionDeleteEditor getEditor()
    {
        return editor;
    }

    @Override
    protected Set createItems()
    {
        // Only the rectangles go on the chart; the editor is returned from createSelection
        // instead.
        return ImmutableSet.of(rects);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Selection is switched off and emptied, and chart interaction is disabled, for as long as
        // the tool runs.
        chartContext.getProcessorSettings().setSelectionEnabled(false);
        chartContext.getProcessorSettings().setSelection((Range) null, (Unit) null);
        chartContext.getProcessorSettings().setInteractionEnabled(false);
        setLineVisible(false);
    }

    @Override
    protected void onFinish()
    {
        // Reverses onStart, removing the legend line before the chart settings change back.
        setLineVisible(true);
        chartContext.getProcessorSettings().setInteractionEnabled(true);
        // Interaction and selection are both turned back on here.
        chartContext.getProcessorSettings().setSelectionEnabled(true);
        super.onFinish();
    }

    @Override
    protected void onAccepted(String id)
    {
        RegionDeletion model = getTarget();
        // Only non-complex region deletions are expected here; the check runs only with assertions
        // enabled.
        assert !model.isComplex();
        super.onAccepted(model.describe());
        // finish() is evaluated as an argument, so it runs after super.onAccepted, and its result
        // goes into the command.
        setUndoAction(new AddRegionDeletionEffectCommand(chartContext, model, finish()));
    }

    @Override
    protected Iterable getZoomPoints()
    {
        RegionDeletion model = getTarget();
        // Midpoint of the region in its stored units: a start of 100 and an end of 300 give a zoom
        // point of 200.0.
        Double center = (model.getRegion().getStart() + model.getRegion().getEnd()) / 2;
        return ImmutableList.of(center);
    }

    private void setLineVisible(boolean show)
    {
        LegendModel legend = getHost().getProcessorSettings().getLegend();
        LineId rdLineId = LineId.PROC_TOOL_LINE_ID;
        if (show)
        {
            if (legend.containsLine(rdLineId))
            {
                legend.removeLine(rdLineId);
            }
        }
        else if (!legend.containsLine(rdLineId))
        {
            // Unlike the phasing tool, this adds the line without making it active or setting its
            // visibility; false adds, true removes.
            legend.addLine(rdLineId, BaseGraphModel.OVERLAY_LINE, ProcessorMessages.legendRDLineLabelText$, ProcessorMessages.legendRDLineDescText$, Color.BLACK,
                    null);
        }
    }

    @Override
    protected void onTargetChanged()
    {
        editor.applyRange();
        rects.rebuildRects();
        setLineVisible(false);
        chartContext.getGraphOverview().refresh(false);
    }

    @Override
    protected BroadeningView createSelection()
    {
        return getEditor();
    }
}
