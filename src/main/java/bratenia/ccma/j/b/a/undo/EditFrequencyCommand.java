/*
 * Sets the magnet frequency in the simulator's store to the value given at construction. It
 * refuses when the store has no spectral axis, and it wraps the change in a begin/end pair keyed
 * by the class name.
 */
package bratenia.ccma.j.b.a.undo;

import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.simulator.Messages;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.events.FxThreads;

/**
 * Undo-able command for editing the magnet frequency.
 *
 */
public final class EditFrequencyCommand extends AbstractTask
{
    private SimulatorTool project;
    private final double frequency;
    
    public EditFrequencyCommand(SimulatorTool in_project, double in_frequency)
    {
        super(true, false);
        checkNotNull(in_project);

        setUndoName(Messages.editFrequencyUndoMenuName$);
        setRedoName(Messages.editFrequencyRedoMenuName$);
        
        project   = in_project;
        frequency = in_frequency;
    }

    
    
    @Override
    public void run()
    {
        super.run();

        FxThreads.setBusy(true);
        OverlayLinesSettings store = project.getStore();
        SpectralAxis spectralAxis  = store.getSpectralAxis();
        if (spectralAxis == null)
        {
            // A store without a spectral axis cannot take the change, so run fails with
            // IllegalStateException.
            throw new IllegalStateException("can't do this when spectrum is null");
        }

        String key = this.getClass().getName();
        try
        {
            // begin and end use the same key, and end sits in finally so it runs even when
            // setMagnetFreq throws.
            store.begin(key);
            store.setMagnetFreq(frequency);
        } 
        finally
        {
            store.end(key);
        }
    }
}
