/*
 * Builds and applies undoable commands that set the width of one spin definition in the selected
 * spin system. createForPoints turns a handle drag into a new width through measureDistance, while
 * create takes a width directly. run rounds the target, records the previous width for the reverse
 * command from createEdit, and writes to the model only when the width really changes. mergeWith
 * folds the later steps of a drag into one edit.
 */
package bratenia.ccma.j.b.a.undo;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.chart.input.UndoableCommand;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.model.Simulation;
import bratenia.ccma.simulator.Messages;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.utils.undo.UndoableEdit;
import bratenia.utils.events.FxThreads;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;

/**
 * <p>Description: Class defining a task to adjust the width for a selected spin definition.</p>
 */
public final class AdjustWidthCommand extends UndoableCommand
{
    private SimulatorTool project;
    private final int index;
    /**
     * Index of the definition within the spin system given by index.
     */
    private int spinIndex;
    /**
     * Target width; run may replace it with its rounded form.
     */
    private double value;
    private double oldValue;
    /**
     * Marks the first command of a drag; mergeWith does not absorb such commands, and run cancels
     * them if they change nothing.
     */
    private boolean initial;
    
    public static AdjustWidthCommand createForPoints(
            SimulatorTool tool, Point2D p1Pts, Point2D p2Pts, boolean leftSide, boolean isInitial)
    {
        checkNotNull(tool);
        checkNotNull(p1Pts);
        checkNotNull(p2Pts);

        OverlayLinesSettings store = tool.getStore();
        SpectralAxis spectralAxis = store.getSpectralAxis();
        Simulation model = store.getSpinSystem();
        int spinSysIndex = store.getSelectedSpinSystem();
        List<Integer> selected = new ArrayList<>(store.getSelectedSpinDefs());

        int spinIndex = selected.get(0);
        
        checkNotNull(spectralAxis);
        checkNotNull(model);
        checkArgument(spinSysIndex >= 0);
        // Exactly one definition must be selected, and its width is the one changed.
        checkArgument(selected.size() == 1);
        
        double deltaPts = measureDistance(p1Pts, p2Pts, leftSide);
        double currentWidthHz = model.getWidth(spinSysIndex, spinIndex) * spectralAxis.getHzWidth();
        // The delta is added after scaling by getHzWidth, and the sum is divided back: a width of
        // 0.5 with HzWidth 4 and delta 2 gives (2 + 2) / 4 = 1.0.
        double newWidthPts = (currentWidthHz + deltaPts) / spectralAxis.getHzWidth();
        return new AdjustWidthCommand(tool, spinSysIndex, spinIndex, newWidthPts, isInitial, false);
    }
    
    
    
    public static AdjustWidthCommand create(
            SimulatorTool tool, int spinSysIndex, int selectedSpin, double newWidthPts)
    {
        // Marked initial, so this command stands on its own instead of being merged into a drag.
        return new AdjustWidthCommand(tool, spinSysIndex, selectedSpin, newWidthPts, true, false);
    }
    
    
    
    private AdjustWidthCommand(
            SimulatorTool in_project, int in_spinSysIndex, int in_defIndex, 
            double in_value, boolean isInitial, boolean in_useOriginal)
    {
        super(true, true, in_useOriginal);
        
        checkNotNull(in_project);
        // Only -1 is rejected here; other negative indices pass the check.
        checkArgument(in_spinSysIndex != -1);
        
        setUndoName(Messages.adjustWidthUndoMenuName$);
        setRedoName(Messages.adjustWidthRedoMenuName$);
        
        project   = in_project;
        index     = in_spinSysIndex;
        spinIndex = in_defIndex;
        value     = in_value;
        initial   = isInitial;
    }
    
    
    
    @Override
    public boolean mergeWith(UndoableEdit edit)
    {
        boolean canMerge = false;
        if (edit instanceof AdjustWidthCommand)
        {
            AdjustWidthCommand myEdit = (AdjustWidthCommand)edit;
            
            // Only merge if the incoming edit is not the first of a drag operation.
            if (! myEdit.initial)
            {
                // Takes the incoming edit's recorded old width, so the reverse edit built from
                // this one restores that width.
                oldValue = myEdit.oldValue;
                canMerge = true;
            }
        }
        return canMerge;
    }

    
    
    @Override
    public UndoableEdit createEdit()
    {
        // The reverse command targets the width that run recorded before changing the model.
        return new AdjustWidthCommand(project, index, spinIndex, oldValue, initial, !isUndoing());
    }

    
    @Override
    public void run()
    {
        super.run();

        FxThreads.setBusy(true);
        
        OverlayLinesSettings store = project.getStore();
        Simulation model = store.getSpinSystem();
        checkNotNull(model);

        // Read before any change so that the reverse edit can restore it.
        oldValue = model.getWidth(index, spinIndex);
        
        Double roundedValue = AppDefaults.Precision.round(value);
        assert roundedValue != null;
        if (roundedValue.doubleValue() != value)
        {
            // Storing the rounded value means the comparison below and the model see the same
            // figure.
            value = roundedValue;
        }

        // Double.compare treats two NaNs as equal and 0.0 and -0.0 as different, unlike ==.
        if (Double.compare(oldValue, value) == 0) 
        {
            /*
             * The width values are equal, so there is nothing to apply.
             */
            if (initial) 
            {
                // An unchanged width cancels only the first command of a drag; later steps that
                // change nothing are not cancelled.
                setCancelled(true);
            }
        }
        else 
        {
            model.setWidth(index, spinIndex, value);
            store.notifyChanged(true);
        }
    }

    /** How far a width handle was dragged outwards, in points; see stretchDelta. */
    private static double measureDistance(Point2D start, Point2D end, boolean leftSide)
    {
        return stretchDelta(start, end, leftSide);
    }
}
