/*
 * Exports the one overlaid CNX spectrum with the simulated lines subtracted, written to a CNX file
 * the user picks. The run method goes through three stages, and each is skipped once the task is
 * cancelled: check the inputs, ask for a destination, then read, subtract and write. The check
 * needs exactly one overlay with a path and a spin system in the store. While the file is read,
 * changed in place by writeSubtractedSpectrum and written out, the overlay store is locked and a
 * wait window is shown. The store is unlocked in a finally block.
 */
package bratenia.ccma.jcoupling.export;

import bratenia.ccma.common.ComplexArrays;
import bratenia.ccma.core.data.fit.FitConfig;
import bratenia.ccma.workload.Curve;
import bratenia.ccma.workload.FitFunction;
import bratenia.ccma.overlay.OverlayModel;
import bratenia.ccma.analysis.io.cnx.CnxFile;
import bratenia.ccma.analysis.io.cnx.CnxFileIo;
import bratenia.ccma.convert.Fid;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.effect.EffectHistory;
import bratenia.ccma.model.Simulation;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.overlay.LineCache;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.utils.math.DataPoint;
import bratenia.utils.files.FileUtils;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.nio.file.Path;
import java.util.Map;

public final class SubtractionLineExport extends AbstractTask {

    private final SimulatorTool project;

    public SubtractionLineExport(SimulatorTool project) {
        super(false, false);

        Preconditions.checkNotNull(project);

        this.project = project;
    }

    @Override
    public void run() {
        super.run();

        OverlayLinesSettings overlayStore = project.getStore();

        // Bullet-proof
        Path origCnxPath = null;
        Path exportPath = null;
        if (!isCancelled()) {
            OverlayModel overlayModel = overlayStore.getOverlayModel();
            // With zero overlays or with two or more, origCnxPath stays null and the next check
            // cancels the task.
            if (overlayModel.getOverlayCount() == 1) {
                origCnxPath = overlayModel.getPath(overlayModel.getOverlays().first());
            }

            if ((origCnxPath == null) || (overlayStore.getSpinSystem() == null)) {
                setCancelled(true);
            }
        }

        // Get filename
        if (!isCancelled()) {
            // A null path from the chooser cancels the export before the store is locked.
            exportPath = createExportPath();
            if (exportPath == null) {
                setCancelled(true);
            }
        }

        // Perform export
        if (!isCancelled()) {
            // Lock and unlock use the same key, the simple class name. The unlock sits in the
            // finally block, so the store is released even when reading or writing the CNX file
            // throws.
            overlayStore.lock(getClass().getSimpleName());

            DelayedWindow waitWindow = DelayedWindow.create("Exporting...", project.getWindow());
            try {
                // Read origCnx and subtract the simulated lines from its spectrum
                CnxFile cnx = CnxFileIo.readCnx(origCnxPath);
                // The subtraction changes the CnxFile object in place, so it must run before
                // writeCnx.
                writeSubtractedSpectrum(cnx);

                // Write export
                CnxFileIo.writeCnx(exportPath, cnx);
            } finally {
                waitWindow.close();

                overlayStore.unlock(getClass().getSimpleName());
            }
        }
    }

    /**
     * Replaces the file's FID with the spectrum minus the summed simulated lines and clears its
     * effect history.
     */
    private void writeSubtractedSpectrum(CnxFile file) {
        Preconditions.checkNotNull(file);

        OverlayLinesSettings overlayStore = project.getStore();

        // Gather data
        Simulation simulationModel = overlayStore.getSpinSystem();
        LineCache cache = overlayStore.getLineCache();
        // The line cache's spin count sets how many per-spin line models are summed.
        final int spinCount = cache.getSpinCount();

        // Intensity model
        SpectralAxis spectralAxis = new SpectralAxis(file.getData());
        spectralAxis.configure(false, true);

        // Map each line to its intensity for the total intensity model
        Map states = Maps.newHashMap();
        for (int i = 0; i < spinCount; i++) {
            // On the spectrum's own axis (the cached lines are on the graph's), as the model is
            // evaluated at its points below.
            Object fit = simulationModel.computeLines(i, spectralAxis);
            // The intensity is scaled by the axis width; for example, 2.0 times 0.5 gives a weight
            // of 1.0.
            final double intensity = simulationModel.getIntensity(i) * spectralAxis.getSiWidth();
            states.put(fit, intensity);
        }

        // Build model curve
        Curve modelCurve = new FitFunction(states, (FitConfig) null);

        // Make subtraction
        double[] spectrumPoints = spectralAxis.getIntensities();
        for (int i = 0; i < spectrumPoints.length; i++) {
            // The model is evaluated at the point index i, not at a spectral axis value, so it
            // must use the same point numbering as the intensity array.
            spectrumPoints[i] = spectrumPoints[i] - modelCurve.valueAt(i);
        }

        // Update CnxFile
        DataPoint[] dataPoints = ComplexArrays.toDataPoints(spectrumPoints);
        // The subtracted points become the file's new FID.
        file.getData().setFid(Fid.fromPoints(dataPoints));
        // The effect history is set to null once the FID has been replaced.
        file.getData().setEffectHistory((EffectHistory) null);
    }

    /**
     * Builds a suggested file name and returns the save path the user picks, which may be null.
     */
    private Path createExportPath() {
        // Build initial filename
        DocumentState.DocumentFile source = project.getStore().getSource();
        // With no source document, the untitled default name is used.
        String filename = source == null ? CommonMessages.cnxPathSuggesterUntitledFilename$ : FileUtils.getFileName(source.getPath()).toString();
        // Characters that the file name cannot hold are replaced with '_'.
        filename = FileUtils.sanitize(filename, '_');
        // The suggested name is the simulation's file name with its XSS extension replaced by the
        // CNX one, the format written.
        filename = FileUtils.replaceExtension(filename, FileType.CNX.getExtension(), FileType.XSS.getExtension());

        // Build FileChooser
        FileChooserHelper helper = new FileChooserHelper(project.getUserDirectories(), filename);
        helper.setTitle("Export Subtraction Line");

        // Have user choose file
        Path result = helper.chooseSaveFile(project.getWindow());

        return result;
    }
}
