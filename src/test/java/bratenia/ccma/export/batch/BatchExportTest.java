/*
 * Writes two converted spectra, each saved with a profile that gives one library compound a
 * concentration. It fills the export settings on the FX thread, runs the export and reads the CSV
 * back. The expected file has four lines: one ending with the compound's name, one ending with its
 * CCID, and one row per sample with the file name, pH and concentration. Samples come in natural
 * order, s2 before s10, where plain string order would put s10 first.
 */
package bratenia.ccma.export.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.analysis.io.cnx.CnxFile;
import bratenia.ccma.analysis.io.cnx.CnxFileIo;
import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.export.cache.ExportRunner;
import bratenia.ccma.legacyuuid.TestProfile;
import bratenia.ccma.profiler.ProfilerTestApp;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.utils.events.FxThreads;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Batch export of profiles: the settings the export wizard fills in, run as PDataExport runs them. */
class BatchExportTest {

    /** A converted spectrum saved with a profile that gives the compound the concentration. */
    private static Path profile(final String name, final Path dir, final Compound compound, final double mM) throws Exception {
        final Path file = ProfilerTestApp.cnx(name, dir);
        final CnxFile cnx = CnxFileIo.readCnx(file);
        final ChannelMap map = new ChannelMap();
        map.setConcentration(compound, Concentration.of(mM));
        // The file is rewritten with its own details and spectrum and a new channel map, so only
        // the concentration changes. writeCnx reports success as a boolean.
        assertTrue(CnxFileIo.writeCnx(file, new CnxFile(cnx.getDetails(), cnx.getSpectrum(), map)));
        return file;
    }

    @Test
    void exportWritesOneRowPerSampleWithCompoundAndSpectrumInfo() throws Exception {
        TestProfile.start();
        Preferences.initialize();
        final Path dir = Files.createTempDirectory("batch-export");
        final Compound citrate = ProfilerTestApp.libraryCompound("Citrate", 100123L, dir);
        final Path[] files = { profile("s2", dir, citrate, 2.5), profile("s10", dir, citrate, 0.75) };
        final Path target = dir.resolve("profiles.csv");
        final BatchExportSettings settings = new BatchExportSettings();
        // The setters are called on the FX thread.
        FxThreads.runAndWait(() -> {
            settings.setExportFiles(files);
            settings.setTargetFile(target);
            settings.setExportType(BatchExportSettings.ExportType.CONCENTRATIONS_MM);
            settings.setExtraCompInfo(List.of(BatchExportSettings.CompoundInfo.CCID));
            settings.setExtraSpecInfo(List.of(BatchExportSettings.SpectrumInfo.PH));
        });
        // FX runs posted tasks in order, so waiting for this empty task lets the tasks the setters
        // posted finish before the export reads the settings.
        FxThreads.runAndWait(() -> { }); // the setters apply their values on a later FX turn
        // The export is expected to return an empty list for this run.
        assertEquals(0, ExportRunner.runExport(settings, DelayedWindow.EMPTY).size());
        final List<String> lines = Files.readAllLines(target);
        assertEquals(4, lines.size(), String.join("\n", lines));
        assertTrue(lines.get(0).endsWith("Citrate"), lines.get(0));
        assertTrue(lines.get(1).endsWith("100123"), "the compound's CCID: " + lines.get(1));
        // samples in natural order, each with its pH and concentration
        assertEquals("s2.cnx,7.00,2.5000", lines.get(2));
        assertEquals("s10.cnx,7.00,0.7500", lines.get(3));
    }
}
