/*
 * Builds undoable commands that set one spin system's scale factor from a vertical drag or a typed
 * shift, and applies them. createForShift turns a shift into two points and passes them to
 * createForPoints. createForPoints measures the drag against a FitFunction over the selected
 * spins, built by buildFitter and read by measure or measureSpan, then builds the command. run
 * writes the rounded value and records the previous one, which createEdit uses for the reverse
 * edit, and mergeWith folds the later steps of a drag into one edit.
 */
package bratenia.ccma.j.b.a.undo;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.core.units.YScale;
import bratenia.ccma.chart.input.UndoableCommand;
import bratenia.ccma.core.common.peaks.PeakSet;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.model.Simulation;
import bratenia.ccma.simulator.Messages;
import bratenia.ccma.simulator.Settings;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.overlay.LineCache;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.ccma.workload.FitFunction;
import bratenia.utils.undo.UndoableEdit;
import bratenia.utils.events.FxThreads;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javafx.geometry.Point2D;

/**
 * Undo-able command to adjust the scaling factor for a spin system.
 *
 */
public final class AdjustScalingFactorCommand extends UndoableCommand
{
    private SimulatorTool project;
    /**
     * Index of the spin system whose scale is changed; the constructor rejects negative values.
     */
    private final int index;
    private double newValue;
    /**
     * Scale read from the model in run just before it is overwritten; it stays zero until run, and
     * mergeWith may replace it with an absorbed edit's value.
     */
    private double oldValue;
    /**
     * True for the first command of a drag; mergeWith never absorbs such a command.
     */
    private boolean initial;

    
    
    public static AdjustScalingFactorCommand createForPoints(
            SimulatorTool tool, Point2D p1_pts, Point2D p2_pts, boolean isInitial)
    {
        checkNotNull(tool);
        checkNotNull(p1_pts);
        checkNotNull(p2_pts);
        
        
        OverlayLinesSettings store = tool.getStore();
        SpectralAxis spectralAxis = store.getSpectralAxis();
        Simulation model = store.getSpinSystem();
        int spinSysIndex = store.getSelectedSpinSystem();
        List<Integer> indexes = new ArrayList<>(store.getSelectedSpinDefs());
        // An absent axis or model, no selected system or an empty spin selection aborts with
        // IllegalStateException instead of building a command.
        if (spectralAxis == null || model == null || spinSysIndex < 0 || indexes.size() == 0)
        {
            throw new IllegalStateException();
        }

        double newScale;
        // A non-positive scale cannot be multiplied by a ratio, so the scale is derived outright
        // from the unscaled fit: a drag ending at y 30 over lines of height 10 gives 3, and an SI
        // width of 2 turns that into 1.5.
        if (model.getScale(spinSysIndex) <= 0d)
        {
            // If the scale is currently zero, the new scale comes from the unscaled span.
            double width_pts = measureSpan(
                    AdjustScalingFactorCommand.buildFitter(tool, false), p1_pts, p2_pts);
            double width_si = spectralAxis.getSiWidth();
            newScale = width_pts / width_si;
        }
        else
        {
            // Measure with the scaled fitter and multiply by the current scale.
            double scale = model.getScale(spinSysIndex);
            // With a fitter height of 50 and a drag from y 100 to y 120, measure gives 70 / 50 =
            // 1.4, so a current scale of 2 becomes 2.8.
            double width_pts = measure(
                    AdjustScalingFactorCommand.buildFitter(tool, true), p1_pts, p2_pts);
            double width_si = width_pts;
            newScale = width_si * scale;
        }
        
        return new AdjustScalingFactorCommand(tool, spinSysIndex, newScale, isInitial, false);
    }
    
    
    
    public static AdjustScalingFactorCommand createForShift(
            SimulatorTool tool, double shift_pts, boolean isInitial)
    {
        checkNotNull(tool);

        OverlayLinesSettings store = tool.getStore();
        Simulation model = store.getSpinSystem();
        int spinSysIndex = store.getSelectedSpinSystem();

        double p1Y, p2Y;
        // With no positive scale the points run from 0 to shift_pts, so measureSpan in
        // createForPoints reads shift_pts as the end height.
        if (model.getScale(spinSysIndex) <= 0d)
        {
            // If the scale is currently zero, we just set the scale
            p1Y = 0d;
            p2Y = shift_pts;
        }
        else
        {
            SpectralAxis specAxis = store.getSpectralAxis();
            assert specAxis != null;

            List<Integer> indexes = new ArrayList<>(store.getSelectedSpinDefs());
            assert indexes.size() > 0;
            
            LineCache lineCache = store.getLineCache();
            assert lineCache != null;
            
            PeakSet peakSet = lineCache.getLine(spinSysIndex);
            assert peakSet != null;

            int[] handleSpins = model.getPeakIndices(spinSysIndex, new TreeSet<>(indexes));
            // The current scale is converted from SI to point units before the fitter uses it.
            double scale = specAxis.convertSizeDelta(YScale.SI, YScale.PTS, model.getScale(spinSysIndex));
            
            FitFunction fitFunc = new FitFunction(peakSet, handleSpins, scale, tool.getSimulatorPane());
            
            double[] xBounds = new double[2];
            double[] yBounds = new double[2];
            // Bounds are taken over the whole point range, and the larger y bound becomes the
            // baseline that the shift is added to.
            fitFunc.computeBounds(0d, specAxis.getPointCount() - 1, xBounds, yBounds);
            double baseLine = Math.max(yBounds[0], yBounds[1]);
            p1Y = baseLine;
            p2Y = baseLine + shift_pts;
        }
        
        // The x coordinates are NaN because measure and measureSpan read only the y values.
        Point2D p1_pts = new Point2D(Double.NaN, p1Y);
        Point2D p2_pts = new Point2D(Double.NaN, p2Y);
        return createForPoints(tool, p1_pts, p2_pts, isInitial);
    }

    
    
    private static final FitFunction buildFitter(SimulatorTool project, boolean scaled)
    {
        checkNotNull(project);

        OverlayLinesSettings store = project.getStore();
        Simulation model = store.getSpinSystem();
        assert model != null;
        LineCache lineCache = store.getLineCache();
        Set<Integer> selected = store.getSelectedSpinDefs();
        SpectralAxis spectralAxis = store.getSpectralAxis();
        int spinSysIndex = store.getSelectedSpinSystem();
        // Returns null when there is no spin selection, no selected system or no spectral axis.
        if (selected.isEmpty() || (spinSysIndex < 0) || (null == spectralAxis))
        {
            return null;
        }

        // FitFunction operates on subsets of spins in a model, so find the linked spins to do the fitting.
        int[] handleSpins = model.getPeakIndices(spinSysIndex, selected);
        
        // A scaled fitter uses the model scale times the SI width, while an unscaled one uses 1,
        // so its height is that of the bare lines.
        double scale = scaled ? model.getScale(spinSysIndex) * spectralAxis.getSiWidth() : 1d;

        PeakSet peakSet = lineCache.getLine(spinSysIndex);
        assert peakSet != null;
        return new FitFunction(
                peakSet, handleSpins, scale, project.getSimulatorPane());
    }
    
    
    
    private AdjustScalingFactorCommand(
            SimulatorTool in_project, int in_spinSysIndex, double in_newValue, 
            boolean isInitial, boolean in_useOriginal)
    {
        super(true, true, in_useOriginal);

        checkNotNull(in_project);
        checkArgument(in_spinSysIndex >= 0);
        
        setUndoName(Messages.adjustScalingFactorUndoMenuName$);
        setRedoName(Messages.adjustScalingFactorRedoMenuName$);
        
        project  = in_project;
        index    = in_spinSysIndex;
        newValue = in_newValue;
        initial  = isInitial;
    }

    
    
    @Override
    public boolean mergeWith(UndoableEdit edit)
    {
        
        boolean canMerge = false;
        if (edit instanceof AdjustScalingFactorCommand)
        {
            AdjustScalingFactorCommand myEdit = (AdjustScalingFactorCommand)edit;
            
            // Only merge if the incoming edit is not the first of a drag operation.
            if (! myEdit.initial)
            {
                // Takes over the incoming edit's recorded old scale, so the reverse edit built
                // from this one restores that value.
                oldValue = myEdit.oldValue;
                canMerge = true;
            }
        }
        return canMerge;
    }

    
    @Override
    public UndoableEdit createEdit()
    {
        // The reverse command targets oldValue, so it has to be built after run has recorded it;
        // the flag passed on is the opposite of isUndoing().
        return new AdjustScalingFactorCommand(project, index, oldValue, initial, !isUndoing());
    }

    
    @Override
    public void run()
    {
        super.run();

        FxThreads.setBusy(true);

        OverlayLinesSettings store = project.getStore();
        Simulation model = store.getSpinSystem();
        // Read before setScale so that the reverse edit restores the value being replaced.
        oldValue = model.getScale(index);
        // Only the stored value is rounded by Settings.precision; newValue keeps the unrounded
        // figure.
        model.setScale(index, Settings.precision.round(newValue));
        store.notifyChanged(true);
    }

    /** The factor by which the drag moves the top of the fitted lines: their height after over before. */
    private static double measure(FitFunction fitter, Point2D start, Point2D end)
    {
        // A zero or negative fitter height yields 0, and a drag that would push the height below
        // zero is clamped to 0.
        final double height = fitter.getHeight();
        return height <= 0d ? 0d : Math.max(0d, height + end.getY() - start.getY()) / height;
    }

    /** The factor that brings the top of the (unscaled) fitted lines to the height the drag ended at. */
    private static double measureSpan(FitFunction fitter, Point2D start, Point2D end)
    {
        final double height = fitter.getHeight();
        // Only the end y is used: an end y of 30 over a height of 10 gives 3, and a negative end y
        // gives 0.
        return height <= 0d ? 0d : Math.max(0d, end.getY()) / height;
    }
}
