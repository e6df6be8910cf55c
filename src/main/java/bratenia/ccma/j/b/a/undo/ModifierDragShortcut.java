/*
 * Turns keyboard nudges into undoable simulator commands: a vertical shift becomes an
 * AdjustScalingFactorCommand and a horizontal shift becomes an AdjustCentersAction built as a
 * drag. Each is executed through the document only when an axis, a simulation, a selected layer
 * and at least one selected spin definition exist.
 */
package bratenia.ccma.j.b.a.undo;

import bratenia.ccma.chart.input.KeyboardNudger;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.model.Simulation;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.input.KeyCodeCombination;

public class ModifierDragShortcut extends KeyboardNudger
{
    /**
     * Same tool handed to the superclass; both shift methods read its store and execute their
     * commands on it.
     */
    final SimulatorTool document;
    
    
    
    
    public ModifierDragShortcut(SimulatorTool document, KeyCodeCombination keyCodeCombination)
    {
        super(document, keyCodeCombination);
        this.document = document;
    }

    
    
    
    @Override
    protected void shiftY(double amount)
    {
        OverlayLinesSettings m = document.getStore();
        SpectralAxis currentAxis = m.getAxis();
        Simulation currentSimulation = m.getSpinSystem();
        int currentLayer = m.getSelectedSpinSystem();
        List<Integer> currentSelectedSpinDefs = new ArrayList<Integer>(m.getSelectedSpinDefs()); // Take a snapshot of the selection
        
        // Ensure there is work to do
        if ( currentAxis != null && 
                            currentSimulation != null && 
                            currentLayer >= 0 && 
                            currentSelectedSpinDefs.size() > 0)
        {
            // Capture of the before state is requested only when wasRecentlyNudged() returns
            // false, so a press that closely follows another nudge does not ask for a new starting
            // state.
            boolean captureBeforeState = !wasRecentlyNudged();

            // Create and execute the command   
            AdjustScalingFactorCommand command = AdjustScalingFactorCommand.createForShift(document, amount, captureBeforeState);
            // Runs only after the guard passes; with no axis, no simulation, a negative layer or
            // an empty selection the key press does nothing.
            document.execute(command);
        }
    }

    @Override
    protected void shiftX(double amount)
    {
        OverlayLinesSettings m = document.getStore();

        // Ensure there is work to do
        SpectralAxis currentAxis = m.getAxis();
        Simulation currentSimulation = m.getSpinSystem();
        int currentLayer = m.getSelectedSpinSystem();
        List<Integer> currentSelectedSpinDefs = new ArrayList<Integer>(m.getSelectedSpinDefs()); // Take a snapshot of the selection

        if ( currentAxis != null && 
                            currentSimulation != null && 
                            currentLayer >= 0 && 
                            currentSelectedSpinDefs.size() > 0) 
        {
            
            // Nudge the selected peaks
            boolean isRecording = !wasRecentlyNudged();
            // The drag goes from x 0 to x amount, so the horizontal delta equals amount (amount
            // 0.5 gives a 0.5 shift); y is NaN on both points since only x carries the nudge.
            Point2D startPoint = new Point2D(0, Double.NaN);
            Point2D endPoint = new Point2D(amount, Double.NaN); 
            AdjustCentersAction command = AdjustCentersAction.fromDrag(document, startPoint, endPoint, isRecording);
            document.execute(command);
        }
    }

}
