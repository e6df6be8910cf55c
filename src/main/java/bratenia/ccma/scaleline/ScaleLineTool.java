package bratenia.ccma.scaleline;

import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.effect.ShimCorrection;
import bratenia.ccma.shimcorrection.ShimCorrectionReference;
import bratenia.ccma.chart.input.KeyboardNudger;
import bratenia.ccma.legend.BaseGraphModel;
import bratenia.ccma.legend.LegendModel;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.effectcommand.AddRdEffectCommand;
import bratenia.ccma.modulet.BroadeningView;
import bratenia.ccma.modulet.IndexedModulet;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor.LineId;
import bratenia.utils.events.BackgroundTask;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Set;

import javafx.scene.paint.Color;

/**
 * Tool for editing a single shim correction on the processor chart.
 */
public final class ScaleLineTool extends IndexedModulet {


    /// =========================================================================================================
    /// Instance variables. 

    private final SpectrumCalibTab calibTab;
    private final LineDragHandle lineHandle;
    private final AxisTriangles triangleHandle;
    private final WidthTriangleOverlay bandHandle;
    private final RangeHandleNode rangeHandles;
    
    private int index;
    
    /** @return the processor the tool is installed on */
    public ProcessorController getController() {
        return getHost();
    }

    /// =========================================================================================================
    /// Constructors
    
    /**
     * @param host Processor that the tool is being enabled on. Not null.
     * @param i index of the correction to edit, or a negative value to edit a new one
     */
    public ScaleLineTool(ProcessorController host, int i) {
        // The correction is found before the host checks below run, so a null host or axis fails
        // inside initialCorrection first.
        super(host, initialCorrection(host.getProcessorSettings().getSpectralAxis(), i), ProcessorMessages.moduletShimCorModelName$,i);
        Preconditions.checkNotNull(host);
        Preconditions.checkNotNull(host.getProcessorSettings().getSpectralAxis());
        this.index = i;

        // Creates the handles of the tool.
        Object[] components = (Object[]) new BackgroundTask() {
            public Object[] buildHandles() {
                return new Object[] {
                new LineDragHandle(ScaleLineTool.this),
                        new SpectrumCalibTab(ScaleLineTool.this),
                        new AxisTriangles(ScaleLineTool.this),
                        new WidthTriangleOverlay(ScaleLineTool.this),
                        new RangeHandleNode(ScaleLineTool.this),
                };
            }
            
            @Override
            public Object compute() {
                return buildHandles();
            } 
        }.execute();
        lineHandle = (LineDragHandle) components[0];
        calibTab = (SpectrumCalibTab) components[1];
        triangleHandle = (AxisTriangles) components[2];
        bandHandle = (WidthTriangleOverlay) components[3];
        rangeHandles = (RangeHandleNode) components[4];
    }
       
    /// =========================================================================================================
    /// Implementation of Modulet.
    
    @Override
    protected void resetState() {
        lineHandle.reset();
        calibTab.reset();
        triangleHandle.reset();
        bandHandle.reset();
        rangeHandles.reset();
        // Handles are reset before the base state.
        super.resetState();        
    }

    @Override
    protected Set createItems() {
        HashSet items = Sets.newHashSet();
        // The calibration tab is not part of the item set; it serves as the selection view instead.
        items.add(lineHandle);
        items.add(triangleHandle);
        items.add(bandHandle);
        items.add(rangeHandles);
        return items;
    }

    protected SpectrumCalibTab getCalibTab() {
        return calibTab;
    }
    
    @Override
    protected void onAccepted (String command) {
        ShimCorrection sc = (ShimCorrection) getTarget();
        super.onAccepted(sc.describe());
        // Undoing an accepted edit uses the index, which is negative for a new correction.
        setUndoAction(new AddRdEffectCommand(getHost(), sc, this.index));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Keyboard nudging is active only between onStart and onFinish.
        KeyboardNudger.install(getHost(), getHost().getProcessingPanel(), (i,key)->new NudgeKeyHandler(this,key));
        // Adds the tool line to the legend and makes it the active line.
        setLegendEntry(false);        
    }

    @Override
    protected void onFinish() {
        // Removes the tool line from the legend before the nudger is uninstalled.
        setLegendEntry(true);
        KeyboardNudger.uninstall(getHost().getProcessingPanel());
        super.onFinish();
    }

    @Override
    protected Iterable getZoomPoints() {
        // Zooming centres on the correction's center.
        return ImmutableList.<Double>of(((ShimCorrection)getTarget()).getCenter());
    }

    /**
     * Adds the tool's line to the legend if it is missing, or removes it
     * if it is present and {@code remove} is true.
     */
    private void setLegendEntry(boolean remove) {
        LegendModel glm = getHost().getProcessorSettings().getLegendModel();
        LineId lid = LineId.PROC_TOOL_LINE_ID; // unique ID of the entry that we are referencing. 
        if (remove) {
            // The entry is removed only when present, and the active line is cleared with it.
            if (glm.containsLine(lid)) {
                glm.removeLine(lid);
                getHost().getProcessorSettings().setActiveLine((Object) null);
            }
        } else {
            // The entry is added only when missing, so repeated target changes create no
            // duplicate.
            if (!glm.containsLine(lid)) {
                glm.addLine(
                        lid, BaseGraphModel.TOOL_LINE, 
                        ProcessorMessages.legendSCLineLabelText$, 
                        ProcessorMessages.legendSCLineDescText$, Color.BLACK, null);
                getHost().getProcessorSettings().setActiveLine(LineId.PROC_TOOL_LINE_ID);
            }
        }
    }

    @Override
    protected void onTargetChanged() {
        // Refresh all handles for the new target.
        calibTab.refreshFromState();
        lineHandle.refreshLine();
        triangleHandle.updateFromLegend();
        bandHandle.updateGeometry();
        rangeHandles.updateRange();

        setLegendEntry(false);
        // Each target change clears the tool's modified flag.
        getHost().getProcessorSettings().setModified(false);
    }
    
    @Override
    protected BroadeningView createSelection() {
        return getCalibTab();
    }



    /**
     * @param axis the spectral axis where the correction is to be shown
     * @param i index of the correction on the axis, or a negative value
     * @return the correction at the given index of the axis,
     * or a new one if the index is negative
     */
    private static ShimCorrection initialCorrection(SpectralAxis axis, int i) {
        ShimCorrection result; 
        if (i>=0) {
            // A non-negative index must be within the axis correction list.
            result = (ShimCorrection)axis.getCorrections().get(i); 
        }else {
            result = ShimCorrectionReference.createReference(axis, false);
        }
        return result; 
    }
}
