package bratenia.ccma.analysis.io.cnx.document;

import bratenia.ccma.analysis.app.source.DataSource;
import bratenia.ccma.convert.CalibrationEditor;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.effect.EffectHistory;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.overlay.OverlayState;

/**
 * The spectrum model of a document: one spectrum for the document's whole life, which takes on the
 * content of each spectrum the document is given ({@link GraphState#setSpectrum}). Its listeners
 * (the {@link DataSource} of the document) and those who hold it keep it across file switches.
 */
public class OverlayModel extends SpectralAxis implements DataSource {
    private final GraphState owner;
    private final StateListener spectrumListener = what -> load();
    private boolean loaded;

    public OverlayModel(final GraphState owner) {
        this.owner = owner;
        owner.addListener(spectrumListener, GraphState.GraphProperty.SPECTRUM);
    }

    /** Takes on the content of the spectrum the owner was given; with none, drops the data. */
    private void load() {
        final SpectralAxis s = owner.getShownSpectrum();
        if (s == null || s == this) {
            loaded = false;
            setFreqData(null);
            setTimeData(null);
            return;
        }
        setMagnetFreq(s.getMagnetFreq());
        setSpectralWidth(s.getSpectralWidth());
        setFreqDomainSize(s.getFreqDomainSize());
        setCalibPeak(s.getCalibPeak());
        setAcquisitionDate(s.getAcquisitionDate());
        setConversionDate(s.getConversionDate());
        setPh(s.getPh());
        setPhUncertainty(s.getPhUncertainty());
        setComment(s.getComment());
        setPulseSequence(s.getPulseSequence());
        setNumTransients(s.getNumTransients());
        setTemperature(s.getTemperature());
        setFirstDelay(s.getFirstDelay());
        setSourceInfo(s.getSourceInfo());
        setEffectHistory(new EffectHistory(s.getEffectHistory()));
        setReadOnlyFid(s.getReadOnlyFid());
        setTimeData(s.getTimeData());
        setFreqData(s.getFreqData());
        setIntensityRange(s.getVerticalSweep());
        loaded = true;
    }

    /** Whether a spectrum was loaded into the model. */
    public boolean isLoaded() {
        return loaded;
    }

    public CalibrationEditor getCalibration() {
        return getCalibPeak();
    }

    /** Removes the spectra overlaid on the document's graph. */
    public void clearOverlays() {
        if (owner instanceof OverlayState) {
            ((OverlayState) owner).getOverlays().clear();
        }
    }

    /** Stops following the owner. */
    public void reset() {
        owner.removeListener(spectrumListener);
    }
}
