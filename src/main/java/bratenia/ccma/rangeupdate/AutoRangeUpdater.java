/*
 * Rebuilds the editor model's displayed spectrum when the simulation, the magnet frequency, the
 * spectrum files or the overlays change. With no file loaded, it builds a default axis for the
 * magnet frequency, sized and scaled from the spin model's line shapes once per document. With one
 * file loaded, it shows that file's spectrum. The constructor registers four listeners and
 * schedules a first update on the FX thread, and dispose removes those four. updateDepth counts
 * nested updates, so the property listener can assert that the spectrum changes only from inside
 * one.
 */
package bratenia.ccma.rangeupdate;

import bratenia.ccma.core.model.events.PropertyListener;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.convert.Spectrum;
import bratenia.ccma.core.data.spin.SpinModel;
import bratenia.ccma.core.engine.events.DocumentAdapter;
import bratenia.ccma.core.engine.events.DocumentEvent;
import bratenia.ccma.core.engine.events.DocumentListener;
import bratenia.ccma.core.engine.files.SpectrumFile;
import bratenia.ccma.core.engine.files.SpectrumFileAdapter;
import bratenia.ccma.core.engine.files.SpectrumFileList;
import bratenia.ccma.core.engine.files.SpectrumFileListener;
import bratenia.ccma.core.engine.fit.FitModel;
import bratenia.ccma.core.engine.fit.FitOptions;
import bratenia.ccma.core.engine.fit.sum.LineShapeSum;
import bratenia.ccma.core.simulation.lineshape.LineShape;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.editor.EditorContext;
import bratenia.ccma.editor.model.EditorModel;
import bratenia.ccma.editor.rangeupdate.actions.spin.MagnetFrequencyAction;
import bratenia.ccma.overlay.Overlay;
import bratenia.ccma.overlay.OverlayListener;
import bratenia.ccma.overlay.OverlayModel;
import bratenia.ccma.overlay.OverlayModelAdapter;
import bratenia.utils.events.FxThreads;
import bratenia.utils.math.ArrayStats;
import bratenia.utils.range.IntRange;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the displayed spectrum in step with the simulation settings and the loaded spectrum files.
 */
public final class AutoRangeUpdater {
    private final EditorContext context;
    /**
     * Set together by the first update with an empty spectrum in a document and cleared by
     * documentChanged; null means recompute.
     */
    private Double scale = null;
    private Range range = null;
    // Greater than zero while this updater is replacing the spectrum itself
    private int updateDepth = 0;
    private SpectrumFileListener fileListener;
    private PropertyListener propertyListener;
    private DocumentListener documentListener;
    private OverlayListener overlayListener;

    public AutoRangeUpdater(EditorContext context) {
        Preconditions.checkNotNull(context);
        this.context = context;
        addListeners();
        FxThreads.runOnFxThread(this::update);
    }

    public void dispose() {
        removeListeners();
    }

    private void addListeners() {
        EditorModel model = context.getModel();
        propertyListener = property -> {
            // Simulation and magnet frequency changes rebuild the spectrum; a spectrum change is
            // expected only from this updater's own update, checked through updateDepth.
            if (EditorModel.Property.SIMULATION != property && EditorModel.Property.SIM_MAGNET_FREQ != property) {
                if (FitModel.Property.SPECTRUM == property) {
                    assert updateDepth > 0 : "bad party changed spectrum";
                }
            } else {
                update();
            }
        };
        model.addPropertyListener(propertyListener, EditorModel.Property.SIMULATION, FitModel.Property.SPECTRUM, EditorModel.Property.SIM_MAGNET_FREQ);
        fileListener = new SpectrumFileAdapter() {
            @Override
            public void fileLoaded(SpectrumFile file, String name, Spectrum spectrum, Path path) {
                AutoRangeUpdater.this.update();
            }

            @Override
            public void fileRemoved(SpectrumFile file) {
                AutoRangeUpdater.this.update();
            }
        };
        context.getModel().getSpectrumFiles().addListener(fileListener);
        documentListener = new DocumentAdapter() {
            @Override
            public void documentChanged(DocumentEvent.Kind kind) {
                // A different document needs its own scale and range
                AutoRangeUpdater.this.scale = null;
                AutoRangeUpdater.this.range = null;
            }
        };
        context.addDocumentListener(documentListener);
        overlayListener = new OverlayModelAdapter() {
            @Override
            public void onOverlayLoaded(Overlay overlay, String name, SpectralAxis spectrum, Path path) {
                AutoRangeUpdater.this.update();
            }
        };
        model.getOverlays().addListener(overlayListener);
    }

    private void removeListeners() {
        EditorModel model = context.getModel();
        model.removePropertyListener(propertyListener);
        model.getSpectrumFiles().removeListener(fileListener);
        context.removeDocumentListener(documentListener);
        model.getOverlays().removeListener(overlayListener);
    }

    private void update() {
        // Decremented in finally, so an exception from doUpdate cannot leave the counter raised.
        updateDepth++;
        try {
            doUpdate();
        } finally {
            updateDepth--;
        }
    }

    private void doUpdate() {
        FxThreads.checkFxThread(true);
        EditorModel model = context.getModel();
        SpinModel spinModel = model.getSpinModel();
        double frequency = model.getMagnetFrequency();
        // While a spectrum is overlaid, the magnet frequency is the overlay's (its field is locked),
        // so that the simulation, the overlay and their difference share one axis
        OverlayModel overlays = model.getOverlays();
        // Compared with the first overlay's frequency; when they differ, the model's frequency is
        // set to it and this pass stops early.
        if (overlays.count() > 0 && overlays.getSpectrum(overlays.getOverlays().first()).getFrequency() != frequency) {
            // Its change runs this update again
            model.setMagnetFrequency(overlays.getSpectrum(overlays.getOverlays().first()).getFrequency());
            return;
        }
        if (spinModel == null) {
            model.setSpectrum(null);
        } else {
            SpectrumFileList files = model.getSpectrumFiles();
            int fileCount = files.size();
            SpectralAxis spectrum;
            if (fileCount == 0) {
                // No file loaded: show an empty spectrum fitted to the simulation
                spectrum = SpectralAxis.createDefault(frequency);
                // Both are computed if either is missing, so a new document gets a fresh scale and
                // range.
                if (scale == null || range == null) {
                    scale = computeScale(spinModel, spectrum);
                    range = computeRange(spinModel, spectrum);
                }
                if (range != null) {
                    spectrum = SpectralAxis.create(frequency, range);
                }
                if (scale != null) {
                    spectrum.setView(spectrum.getView().withScale(scale.doubleValue()));
                }
            } else {
                // A loaded file means the editor is not in simulation mode and holds exactly one
                // file.
                assert !model.isSimulationMode();
                assert fileCount == 1;
                SpectrumFile file = (SpectrumFile) files.getFiles().first();
                spectrum = new SpectralAxis(files.getSpectrum(file));
            }
            Spectrum previous = model.getSpectrum();
            model.setSpectrum(spectrum);
            // True only when there was no non-empty spectrum before and the new one is non-empty;
            // e.g. previous null with a non-empty file spectrum gives true, while a non-empty
            // previous spectrum gives false.
            boolean spectrumAppeared = !(previous != null && !previous.isEmpty() || spectrum.isEmpty());
            boolean frequencyChanged = frequency != spectrum.getFrequency();
            // Only in that case is the magnet frequency switched to the spectrum's, through an
            // action executed in the context.
            if (spectrumAppeared && frequencyChanged) {
                MagnetFrequencyAction action = new MagnetFrequencyAction(context, spectrum.getFrequency());
                context.execute(action);
            }
        }
    }

    private Range computeRange(SpinModel spinModel, SpectralAxis spectrum) {
        Preconditions.checkNotNull(spectrum);
        Preconditions.checkNotNull(spinModel);
        int systemCount = spinModel.getSystemCount();
        Map<LineShape, Double> lineShapes = new HashMap<>();
        for (int i = 0; i < systemCount; i++) {
            lineShapes.put(spinModel.getLineShape(i, spectrum), spinModel.getScale(i) * spectrum.getIntensityFactor());
        }
        // Starting both bounds at 0 keeps point 0 inside the range even when every peak position
        // lies on one side of it.
        double min = 0.0;
        double max = 0.0;
        for (LineShape lineShape : lineShapes.keySet()) {
            int peakCount = lineShape.getPeakCount();
            for (int i = 0; i < peakCount; i++) {
                int pointCount = lineShape.getPointCount(i);
                for (int j = 0; j < pointCount; j++) {
                    double position = lineShape.getPosition(i, j);
                    if (position < min) {
                        min = position;
                    }
                    if (position > max) {
                        max = position;
                    }
                }
            }
        }
        // Add a ten percent margin on both sides, but never show less than the spectrum's points
        double margin = (max - min) * 0.1;
        double lower = min - margin;
        double upper = max + margin;
        IntRange pointRange = spectrum.getPointRange();
        double start = Math.min(lower, pointRange.getLower().intValue());
        double end = Math.max(upper, pointRange.getUpper().intValue());
        // The point bounds are converted to ppm, as SpectralAxis.create expects.
        return new Range(spectrum.convertUnit(Unit.PTS, Unit.PPM, start), spectrum.convertUnit(Unit.PTS, Unit.PPM, end));
    }

    private Double computeScale(SpinModel spinModel, SpectralAxis spectrum) {
        Preconditions.checkNotNull(spectrum);
        Preconditions.checkNotNull(spinModel);
        int systemCount = spinModel.getSystemCount();
        Map<LineShape, Double> lineShapes = new HashMap<>();
        for (int i = 0; i < systemCount; i++) {
            lineShapes.put(spinModel.getLineShape(i, spectrum), spinModel.getScale(i) * spectrum.getIntensityFactor());
        }
        // Sum of the line shapes, each weighted by its system's scale times the spectrum's
        // intensity factor, built without fit options.
        LineShapeSum sum = new LineShapeSum(lineShapes, (FitOptions) null);
        // Picks the scale at which the simulated maximum reaches 60% of the data maximum at the
        // current view scale; e.g. view scale 1, data maximum 10 and sum maximum 50 give 1 × 0.6 ×
        // 10 / 50 = 0.12.
        double newScale = spectrum.getView().getScale() * 0.6 * ArrayStats.range(spectrum.getData()).getMax() / sum.getMaximum();
        // Fall back to the current scale when the simulation gives no usable maximum
        return newScale > 0.0 && !Double.isInfinite(newScale) && !Double.isNaN(newScale) ? newScale : spectrum.getView().getScale();
    }
}
