package bratenia.ccma.editor.model;

import bratenia.ccma.convert.Spectrum;
import bratenia.ccma.core.data.spin.SpinModel;
import bratenia.ccma.core.engine.files.SpectrumFileList;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.overlay.OverlayModel;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;

import java.util.Set;
import java.util.SortedSet;

/**
 * The state the spin-system editing actions work on: the spin model and its selection (one spin
 * system, a set of its definitions), and the modified flag of the document.
 */
public interface EditorModel
{
    /** The properties a change is reported under: the change types the simulator's store fires. */
    interface Property { Object SIMULATION = OverlayLinesSettings.ChangeType.SIMULATION, SIM_MAGNET_FREQ = OverlayLinesSettings.ChangeType.SIM_MAGNET_FREQ, SELECTION = OverlayLinesSettings.ChangeType.SELECTED_SPINDEFS; }

    /** @return the spectrum the simulation is shown over (its axis), or null */
    Spectrum getSpectrum();

    /** Shows the spectrum (null: none). */
    void setSpectrum(Spectrum spectrum);

    /** @return the measured spectra loaded into the editor */
    SpectrumFileList getSpectrumFiles();

    /** @return the spectra overlaid on the simulation; while there are any, the magnet frequency is theirs */
    OverlayModel getOverlays();

    /** @return true while the spectrum shown is made for the simulation, no measured one being loaded */
    boolean isSimulationMode();

    /** @return the spin model, or null when there is no simulation */
    SpinModel getSpinModel();

    /** @return the selected spin system, or -1 */
    int getSelectedSystem();

    void setSelectedSystem(int system);

    /** @return the selected definitions of the selected spin system */
    SortedSet getSelectedDefinitions();

    /** Selects the definitions; null selects none. */
    void setSelectedDefinitions(Set definitions);

    /** Selects one definition; -1 selects none. */
    void setSelectedDefinition(int definition);

    /** @return the magnet frequency in MHz */
    double getMagnetFrequency();

    void setMagnetFrequency(double frequency);

    void setModified(boolean modified);

    /** Tells the listener of changes to the given properties. */
    void addPropertyListener(StateListener listener, Object... properties);

    void removePropertyListener(StateListener listener);
}
