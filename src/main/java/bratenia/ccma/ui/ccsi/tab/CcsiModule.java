/*
 * Processing module whose undoable target is a Calibration, built at construction from the
 * registered default or from the current spectrum. It owns a settings tab and three chart
 * overlays, and refreshes all of them whenever the target changes. Start installs keyboard nudging
 * and shows a dedicated tool line in the legend; finish removes both. Acceptance records an add
 * edit for calibrations other than the default and confirms the save in a dialog shown from a
 * task.
 */
package bratenia.ccma.ui.ccsi.tab;

import bratenia.ccma.legend.LegendModel;
import bratenia.ccma.legend.BaseGraphModel;
import bratenia.ccma.chart.input.KeyboardNudger;
import bratenia.ccma.common.MessagesBase;
import bratenia.ccma.core.model.Calibration;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.model.CsiReferenceTypes;
import bratenia.ccma.core.units.YScale;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorLimits;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.processor.history.edit.library.csi.AddCsiEdit;
import bratenia.ccma.modulet.BroadeningView;
import bratenia.ccma.modulet.Modulet;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor.LineId;
import bratenia.utils.ObjectUtils;
import bratenia.utils.StringUtils2;
import bratenia.utils.expr.Expression;
import bratenia.utils.task.AbstractTask;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.text.NumberFormat;
import java.util.Set;

import javafx.scene.paint.Color;

public class CcsiModule extends Modulet
{
    /**
     * Formats the calibration's concentration for the legend line description.
     */
    private final NumberFormat numberFormat = ProcessorLimits.CALIBRANT_VALUE.newFormat();

    /**
     * Each tool is created during construction with this module, after the superclass constructor
     * has set the initial target.
     */
    private final CcsiTab panelTool = new CcsiTab(this);
    private final LineTool lineTool = new LineTool(this);
    private final RangeTool rangeTool = new RangeTool(this);
    private final AxisTriangleTool triangleTool = new AxisTriangleTool(this);

    public CcsiModule(final ProcessorController controller)
    {
        // The initial target is computed statically because instance fields do not exist before
        // the super call.
        super(controller, defaultCalibration(controller.getProcessorSettings().getSpectrum()), ProcessorMessages.moduletCCSIModelName$);
    }

    private static Calibration defaultCalibration(final SpectralAxis axis)
    {
        Calibration calibration;
        calibration = CsiReferenceTypes.getDefault();

        // With no registered default, a calibration is built from the current spectrum instead.
        if (calibration == null)
        {
            // The peak is set to the axis centre; for example, a 1024-point axis gives point 512
            // converted to PPM. The scale is half the header size converted from points to SI, and
            // the width expression is 2.
            final double x0 = axis.convertAxisUnit(Unit.PTS, Unit.PPM, axis.getLength() / 2.0); // center, in PPM
            final double scale = axis.convertSizeUnit(YScale.PTS, YScale.SI, axis.getHeader().getSize().doubleValue() / 2.0);

            calibration = CsiReferenceTypes.create(ProcessorMessages.ccsiTabDefaultCcsiName$, Concentration.of(1.0),
                Expression.of(x0), Expression.of(scale), Expression.of(2));
        }
        return calibration;
    }

    @Override
    protected void resetState()
    {
        // All four tools, the tab included, are disposed before the superclass resets its state.
        this.panelTool.dispose();
        this.lineTool.dispose();
        this.triangleTool.dispose();
        this.rangeTool.dispose();

        super.resetState();
    }

    @Override
    protected Set createItems()
    {
        // Only the three chart overlays are returned here; the tab is provided through
        // createSelection.
        final Set tools = Sets.newHashSet();

        tools.add(this.lineTool);
        tools.add(this.rangeTool);
        tools.add(this.triangleTool);

        return tools;
    }

    protected CcsiTab getTab()
    {
        return this.panelTool;
    }

    /**
     * Records the accepted calibration and reports that it was saved.
     */
    @Override
    protected void onAccepted(final String name)
    {
        final Calibration calibration = (Calibration) this.getTarget();
        // The label passed on is built from the calibration's name inside the fixed "[Custom CSI
        // called '%s']" text.
        super.onAccepted(StringUtils2.format("[Custom CSI called '%s']", new Object[]
            { calibration.getName() }));

        // Accepting a calibration equal to the registered default records no AddCsiEdit.
        if (!ObjectUtils.equal(calibration, CsiReferenceTypes.getDefault()))
        {
            this.setUndoAction(new AddCsiEdit(this.getHost(), calibration));
        }

        // The confirmation dialog is shown from a task that the host executes, naming the accepted
        // calibration.
        this.getHost().execute(new AbstractTask(false, false)
        {
            @Override
            public void run()
            {
                super.run();
                MessageDialog.showOk(CcsiModule.this.getHost().getWindow(),
                    MessagesBase.printf(ProcessorMessages.ccsiTabSaveFinishedText$, calibration.getName()),
                    ProcessorMessages.ccsiTabSaveFinishedTitleText$, MessageDialog.INFO_ICON, true);
            }
        });
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // For each key combination, the nudger factory creates a CalibrationNudge bound to this
        // module; the same panel is passed to uninstall in onFinish.
        KeyboardNudger.install(this.getHost(), this.getHost().getProcessingPanel(),
            (chartContext, combination) ->
            {
                return (new CalibrationNudge(this, combination));
            });

        /* Hide the default line tool */
        this.setLineVisible(false);
    }

    @Override
    protected void onFinish()
    {
        /* Reset the default line tool */
        this.setLineVisible(true);
        // The tool line is removed from the legend before the nudger is uninstalled and the
        // superclass finishes.
        KeyboardNudger.uninstall(this.getHost().getProcessingPanel());
        super.onFinish();
    }

    /**
     * Refresh the tools when the target calibration changes.
     */
    @Override
    protected void onTargetChanged()
    {
        // Every overlay and the tab are rebuilt from the new target, and the legend description is
        // rewritten through setLineVisible(false).
        this.lineTool.refresh();
        this.panelTool.reload();
        this.rangeTool.refresh();
        this.triangleTool.refresh();
        this.setLineVisible(false);
        // Each target change turns off the host's interaction.
        this.getHost().getInteraction().setActive(false);
    }

    @Override
    protected BroadeningView createSelection()
    {
        return this.getTab();
    }

    @Override
    protected Iterable getZoomPoints()
    {
        final SpectralAxis axis = this.getHost().getProcessorSettings().getSpectrum();
        // The only zoom point is the calibration's peak, converted from PPM to points on the
        // current axis.
        return ImmutableList.of(axis.convertAxisUnit(Unit.PPM, Unit.PTS, ((Calibration) this.getTarget()).getPosition(axis.getFrequency())));
    }

    private void setLineVisible(final boolean visible)
    {
        final LegendModel legend = this.getHost().getProcessorSettings().getLegend();
        final LineId lineId = LineId.PROC_TOOL_LINE_ID;
        // Passing true removes the tool line and clears the active line only if the line exists;
        // passing false adds the line once and makes it active.
        if (visible)
        {
            if (legend.containsLine(lineId))
            {
                legend.removeLine(lineId);

                this.getHost().getProcessorSettings().setActiveLine(null);
            }
        }
        else
        {
            if (!legend.containsLine(lineId))
            {
                legend.addLine(lineId, BaseGraphModel.DEFAULT_LINE_TYPE, ProcessorMessages.legendCCSILineLabelText$, "", Color.BLACK, null);

                this.getHost().getProcessorSettings().setActiveLine(LineId.PROC_TOOL_LINE_ID);
            }

            final Calibration calibration = (Calibration) this.getTarget();
            // The description is rewritten on every false call, even when the line was already
            // present, so it follows the current target's concentration and name.
            legend.setDescription(lineId, ProcessorMessages.printf(ProcessorMessages.legendCCSILineDescText$,
                this.numberFormat.format(calibration.getConcentration().getValue()), calibration.getName()));
        }
    }
}
