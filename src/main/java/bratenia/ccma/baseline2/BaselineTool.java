/*
 * Runs a baseline-correction editing session on the processor's spectrum. The constructor resolves
 * or builds the target correction and computes a signal mask. It then creates the area fill,
 * breakpoint markers, tab and point tool inside a BackgroundTask. createItems exposes the fill,
 * markers and point tool, while createSelection returns the tab. onStart hides decorations and
 * adds the legend line, and onFinish undoes both. onTargetChanged refreshes the tab buttons, fill,
 * markers and graph overview on the FX thread. onAccepted labels the result with the correction's
 * description and sets an AddBcEffectCommand as undo action, and resetState disposes all four
 * parts.
 */
package bratenia.ccma.baseline2;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.legend.BaseGraphModel;
import bratenia.ccma.legend.LegendModel;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.baseline.SignalMapper;
import bratenia.ccma.effect.BaselineCorrection;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.modulet.BroadeningView;
import bratenia.ccma.modulet.IndexedModulet;
import bratenia.ccma.effectcommand.AddBcEffectCommand;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;
import bratenia.utils.events.BackgroundTask;
import bratenia.utils.events.FxThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import javafx.geometry.Point2D;
import javafx.scene.paint.Color;

/**
 * The {@code BaselineTool} edits a baseline correction effect. It shows the filled correction line, the
 * breakpoint handles and a tool for adding points.
 */
public class BaselineTool extends IndexedModulet
{
    private final ProcessorController controller;
    private final BaselineTab broadening;
    private final BaselineAreaPath areaFill;
    private final BreakpointMarkers markers;
    private final BaselinePointTool pointTool;

    public BaselineTool(ProcessorController controller, int index)
    {
        // The target is built before any field is set, which is why createBaseline is static and
        // takes the axis directly.
        super(controller,
              createBaseline(controller.getProcessorSettings().getSpectralAxis(), index),
              ProcessorMessages.moduletBaselineModelName$,
              index);
        this.controller = controller;

        // mask of spectrum points used by the point tool
        final SpectralAxis spectrum = controller.getProcessorSettings().getSpectralAxis();
        Preconditions.checkNotNull(spectrum);
        // Built with both flags true; BaselinePointTool requires its length to equal the spectrum
        // point count.
        final boolean[] pointMask = SignalMapper.buildSignalMap(spectrum, true, true);

        // The array order is fixed: the casts below read parts by position 0 to 3, so reordering
        // here breaks them.
        Object[] parts = new BackgroundTask<Object[]>() {
            @Override
            public Object[] createParts()
            {
                return new Object[] { new BaselineAreaPath(BaselineTool.this),
                                      new BreakpointMarkers(BaselineTool.this),
                                      new BaselineTab(BaselineTool.this),
                                      new BaselinePointTool(BaselineTool.this, pointMask) };
            }
        }.execute();

        areaFill = (BaselineAreaPath) parts[0];
        markers = (BreakpointMarkers) parts[1];
        broadening = (BaselineTab) parts[2];
        pointTool = (BaselinePointTool) parts[3];
    }

    /**
     * Returns the baseline effect at the given index, or, for a negative index, builds a new baseline spectral
     * effect from the preferences defining the baseline type and its settings, spanning the whole spectrum.
     */
    private static BaselineCorrection createBaseline(SpectralAxis spectrum, int index)
    {
        BaselineCorrection result;

        // A non-negative index edits an existing effect from the spectrum's effect list, and a
        // negative one creates a new correction.
        if (index >= 0) {
            Preconditions.checkNotNull(spectrum);
            result = (BaselineCorrection) spectrum.getEffects().getEffect(index);
        } else {
            // read baseline preferences
            ConversionSettings.BaselineType type = ConversionSettings.BaselineType.fromKey(
                    Preferences.getString("processor.baseline.correction.bctype"));
            // Parses the stored settings string for the chosen type into a raw Map.
            Map settings = bratenia.ccma.baseline.BaselineCorrection.readParameters(type,
                                                          Preferences.getString("processor.baseline.correction.bcsettings"));
            ConversionSettings.BaselineSettings bcSettings = new ConversionSettings.BaselineSettings(type, settings);
            double[] points = spectrum.getPoints();
            // The new correction spans X from 0 to the point count at Y 0, e.g. 1024 points give
            // (0, 0) to (1024, 0).
            result = new BaselineCorrection(bcSettings, new Point2D(0, 0), new Point2D(points.length, 0));
            assert result.isComplex();
        }

        return result;
    }

    @Override
    protected void resetState()
    {
        // The parts are final fields created once in the constructor, so after disposal they are
        // not rebuilt here.
        super.resetState();
        areaFill.dispose();
        markers.dispose();
        broadening.dispose();
        pointTool.dispose();
    }

    protected BaselineTab getBroadeningTool()
    {
        return broadening;
    }

    @Override
    protected BroadeningView createSelection()
    {
        return getBroadeningTool();
    }

    @Override
    protected Set createItems()
    {
        // The tab is left out here because it is supplied through createSelection.
        Set items = Sets.newHashSet();
        items.add(areaFill);
        items.add(markers);
        items.add(pointTool);

        return items;
    }

    /**
     * Defines the correction effect undo/redo command.
     *
     * @see IndexedModulet#onAccepted(String)
     */
    @Override
    protected void onAccepted(String label)
    {
        final BaselineCorrection correction = (BaselineCorrection) getTarget();
        // The incoming label is ignored; the correction's own description is passed on instead.
        super.onAccepted(correction.describe());
        setUndoAction(new AddBcEffectCommand(controller, correction, getIndex()));
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Decorations stay hidden for the whole session; onFinish restores them before calling the
        // base onFinish.
        controller.getProcessorSettings().setDecorationsVisible(false);
        updateBaselineLine(false);
    }

    @Override
    protected void onFinish()
    {
        controller.getProcessorSettings().setDecorationsVisible(true);

        updateBaselineLine(true);

        super.onFinish();
    }

    /**
     * Adds the baseline correction line to the legend, or removes it from the legend.
     * @param remove if true, remove the baseline correction line from the legend; if false, add it when missing.
     */
    private void updateBaselineLine(boolean remove)
    {
        LegendModel legend = getHost().getProcessorSettings().getLegend();

        // The contains checks make both directions repeatable: adding twice or removing twice
        // leaves at most one entry.
        if (remove) {
            if (legend.containsLine(OverlayLinesProcessor.PROC_TOOL_LINE_ID)) {
                legend.removeLine(OverlayLinesProcessor.PROC_TOOL_LINE_ID);
            }
        } else {
            if (! legend.containsLine(OverlayLinesProcessor.PROC_TOOL_LINE_ID)) {
                // The entry uses the same line id as the tool's nodes, with black as the color and
                // null as the last argument.
                legend.addLine(OverlayLinesProcessor.PROC_TOOL_LINE_ID, BaseGraphModel.OVERLAY_LINE,
                               ProcessorMessages.legendBCLineLabelText$, ProcessorMessages.legendBCLineDescText$,
                               Color.BLACK, null);
            }
        }
    }

    @Override
    protected void onTargetChanged()
    {
        // Must run on the FX thread, since it updates scene nodes.
        FxThreads.checkFxThread(true);
        broadening.refreshButtons();
        areaFill.refresh();
        markers.refresh();
        controller.getGraphOverview().refresh(false);
    }
}
