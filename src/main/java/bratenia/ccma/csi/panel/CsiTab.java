package bratenia.ccma.csi.panel;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.legend.BaseGraphModel;
import bratenia.ccma.legend.LegendModel;
import bratenia.ccma.chart.input.KeyboardNudger;
import bratenia.ccma.convert.CalibrationEditor;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.Calibration;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.processor.history.edit.spectrum.csi.CsiAction;
import bratenia.ccma.modulet.BroadeningView;
import bratenia.ccma.modulet.Modulet;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor.LineId;
import bratenia.utils.Equality;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.text.NumberFormat;
import java.util.Set;

import javafx.scene.paint.Color;

/**
 * Implements the tab that arises in the current spectrum modulet, allowing the user to adjust the "CSI Editor" and
 * to see the updated curve appear in that modulet.
 */
public class CsiTab extends Modulet<CalibrationEditor> {

    private final NumberFormat numberFormat = AppDefaults.numberFormat.create();
    private final CsiControlPane controls;
    private CsiLineSeries line;
    private CsiSelectionOverlay selectionOverlay;
    private CsiWidthTriangles widthTriangles;
    private CsiAxisTriangles axisTriangles;

    private CalibrationEditor savedCalibration = null;
    private Calibration lastCalibration;

    public CsiTab(ProcessorController controller) {
        super(controller, controller.getProcessorSettings().getSpectrum().getCalibration(), ProcessorMessages.moduletCSIModelName$);

        // The spectrum's calibration at start is kept so restoreCalibration can hand it back on
        // finish, accept or cancel.
        savedCalibration = controller.getProcessorSettings().getSpectrum().getCalibration();
        lastCalibration = savedCalibration.getCalibration();

        controls = new CsiControlPane(this);

        line = new CsiLineSeries(this);
        selectionOverlay = new CsiSelectionOverlay(this);
        widthTriangles = new CsiWidthTriangles(this);
        axisTriangles = new CsiAxisTriangles(this);

        // Runs once at construction so the line, fields, legend and spectrum calibration match the
        // initial target.
        onTargetChanged();
    }

    @Override
    protected void resetState() {
        controls.finish();

        line.finish();
        selectionOverlay.finish();
        widthTriangles.finish();
        axisTriangles.finish();
        
        super.resetState();
    }
    
    @Override
    protected Set createItems() {
        Set items = Sets.newHashSet();
        items.add(line);
        items.add(selectionOverlay);
        items.add(widthTriangles);
        items.add(axisTriangles);
        return items;
    }
    
    @Override
    protected BroadeningView createSelection() {
        return getControls();
    }

    /** @return the processor the tab calibrates the spectrum of */
    ProcessorController getChartContext() {
        return getHost();
    }

    protected CsiControlPane getControls() {
        return controls;
    }

    @Override
    protected void onTargetChanged() {
        // The curve is invalidated first so every later step sees a line that will rebuild from
        // the new target.
        line.invalidate();

        // notify the other graph and field widgets, which update themselves accordingly:
        controls.updateFields();
        
        selectionOverlay.refreshNodes();
        widthTriangles.refreshHandles();
        axisTriangles.refreshMarkers();
        
        updateLegend(false);
        
        // Switch the spectrum calibration to the edited target:
        getHost().getProcessorSettings().getSpectrum().setCalibration( getTarget());
        
        // Zoom follows only a change of the chosen calibration, not edits to width or
        // concentration, which would otherwise re-zoom on every nudge.
        if (!Equality.areEqual(lastCalibration, getTarget().getCalibration())) {
            lastCalibration = getTarget().getCalibration();
            autoZoom();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        KeyboardNudger.install( getHost(), getHost().getProcessingPanel(),
                (selection, button) -> new CsiNudger( CsiTab.this, button));

        updateLegend(false);
    }

    @Override
    protected void onFinish() {
        // The original calibration is restored before the legend is cleared, so the spectrum no
        // longer shows the edit.
        restoreCalibration();
        updateLegend(true);

        KeyboardNudger.uninstall( getHost().getProcessingPanel());

        super.onFinish();
    }
    
    private void restoreCalibration() {
        // give the spectrum back its original calibration, if we still hold it:
        if (savedCalibration != null) {
            SpectralAxis specAxis = getHost().getProcessorSettings().getSpectrum();
            if (specAxis != null) {
                specAxis.setCalibration( savedCalibration);
            }
            savedCalibration = null;
        }
    }

    @Override
    protected void onAccepted(String message) {
        restoreCalibration();
        
        // accept under the name of the edited target:
        CalibrationEditor applied = getTarget();
        super.onAccepted(applied.getName());
        // Accepting is expected only when the target differs from the initial one.
        assert !getInitialTarget().equals( applied);
        
        // and register the undo action for it:
        setUndoAction(new CsiAction(getHost(), applied));
    }

    @Override
    protected void onCancelled() {
        restoreCalibration();
        
        super.onCancelled();
    }

    @Override
    protected Iterable getZoomPoints() {
        CalibrationEditor edit = getTarget();
        // An imaginary calibration gives no zoom points; otherwise the only point is the target
        // width.
        return edit.getCalibration().isImaginary() ? null : ImmutableList.of(edit.getWidth());
    }

    private void updateLegend(boolean temporarily) {
        LegendModel legend = getHost().getProcessorSettings().getLegendModel();
        LineId lineId = LineId.CSI_LINE_ID;

        CalibrationEditor edit = getTarget();
        boolean imaginary = edit.getCalibration().isImaginary();

        // The line is shown in the legend only for a non-imaginary calibration and when the tab is
        // not finishing.
        boolean showInLegend = !imaginary && !temporarily;

        if (showInLegend) {
            // add the CSI line to the legend and select it, if it isn't there yet:
            if (!legend.containsLine( lineId)) {
                legend.addLine(lineId, BaseGraphModel.DEFAULT_LINE_TYPE, ProcessorMessages.legendCSILineLabelText$, "", Color.BLACK, null);

                getHost().getProcessorSettings().setSelectedLine( LineId.CSI_LINE_ID);
            }

            // set the csi description from the concentration and the CSI name:
            String percell = numberFormat.format(getTarget().getConcentration().getValue());
            String csiname = getTarget().getCalibration().getName();

            String csiLabel = ProcessorMessages.printf(ProcessorMessages.legendCSILineDescText$, percell, csiname);
            legend.setDescription( LineId.CSI_LINE_ID, csiLabel);
        } else {
            // remove us from legend if we are in it:
            if (legend.containsLine( lineId)) {
                legend.removeLine( lineId);
                // The selected line is cleared along with the removed legend entry.
                getHost().getProcessorSettings().setSelectedLine( null);
            }
        }
    }
}
