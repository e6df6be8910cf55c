/*
 * Scans the chosen source paths in a background task and fills the wizard model with what they
 * hold. Each path is typed by ImportFileType, and an extensionless file is tried as a pack. Packs
 * add their entries, name and fingerprint, XCPD files add one compound each, and CNX analyses or
 * libraries add their compound maps. Results gather in local sets and counters and go to the model
 * only after the loop, so no listener sees a half-finished scan.
 */
package bratenia.ccma.compsetimport;

import bratenia.ccma.analysis.io.CnxReader;
import bratenia.ccma.cnxreader.AnalysisData;
import bratenia.ccma.cnxreader.LegacyMapLoader;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.io.xcpd.CompExporter;
import bratenia.ccma.legacyuuid.CompoundImporter;
import bratenia.ccma.legacyuuid.CompoundImporter.ImportFileType;
import bratenia.ccma.legacyuuid.LegacyUuidInfo;
import bratenia.ccma.legacyuuid.LegacyUuids;
import bratenia.ccma.pack.PackFile;
import bratenia.ccma.pack.PackHeader;
import bratenia.utils.files.FileUtils;
import bratenia.utils.log.Log;
import bratenia.utils.task.AbstractTask;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Reads the files chosen in the first step of the Add compounds wizard, off the FX thread, and puts
 * what they hold into the wizard's model: the compounds, the pack names and fingerprints, and how
 * many packs, legacy sources and loose compound files there are. Nothing enters the library yet.
 */
final class ImportFilesTask extends AbstractTask {
    private final ChooseFilesStep step;
    private final Path[] files;

    ImportFilesTask(ChooseFilesStep step, Path[] files) {
        super(false, false);
        this.step = step;
        // The array is cloned so later changes to the caller's array cannot alter the paths this
        // task reads.
        this.files = files.clone();
    }

    @Override
    public void run() {
        super.run();
        final ImportWizardModel model = (ImportWizardModel) step.getWizard().getResult();
        final Set<Compound> compounds = new LinkedHashSet<>();
        final Set<String> packNames = new LinkedHashSet<>();
        final Set<UUID> prints = new HashSet<>();
        boolean unknownSealed = false;
        int packs = 0;
        int legacy = 0;
        int xcpd = 0;
        for (final Path path : CompoundImporter.withFolderContents(Arrays.asList(files))) {
            ImportFileType type = ImportFileType.detectFileType(path);
            // A file with no extension that no type detects is tried as a pack file, and the pack
            // reader decides; a null header then skips it.
            if (type == null && FileUtils.getExtension(path).isEmpty()) {
                type = ImportFileType.PACKFILE;
            }
            if (type == null) {
                Log.log("WARNING: not an importable file: " + path);
                continue;
            }
            switch (type) {
                case PACKFILE: {
                    final PackHeader header = PackFile.readPackFile(path);
                    final List<Compound> entries = header == null ? null : PackFile.listPackEntries(path);
                    // A null header short-circuits to null entries, so an unreadable pack is
                    // skipped without being counted, and header is non-null below.
                    if (entries == null) {
                        continue;
                    }
                    final UUID print = LegacyUuids.uuidForPackPath(path);
                    // Stays true once any sealed pack has no fingerprint or one that
                    // LegacyUuidInfo does not know. For example, a sealed unknown pack followed by
                    // an unsealed one leaves it true.
                    unknownSealed |= header.getSeal() != null && (print == null || LegacyUuidInfo.fromUuid(print) == null);
                    if (print != null) {
                        prints.add(print);
                    }
                    packNames.add(header.getName());
                    compounds.addAll(entries);
                    packs++;
                    break;
                }
                case XCPDFILE: {
                    final Object compound = new CompExporter().read(path);
                    // Only a read that yields a Compound counts as a loose XCPD file.
                    if (compound instanceof Compound) {
                        compounds.add((Compound) compound);
                        xcpd++;
                    }
                    break;
                }
                default: {
                    // Every other type lands here: CNX files are read as analyses and mapped to
                    // compounds, CNXLIB files are read as libraries, and any other type finds
                    // nothing.
                    final AnalysisData data = type == ImportFileType.CNXFILE ? CnxReader.readAnalysis(path) : null;
                    // a library (.cnxlib) is read as CompoundImporter imports it
                    final Map<Long, Compound> found = data != null ? LegacyMapLoader.buildCompoundMap(data)
                            : type == ImportFileType.CNXLIB ? LegacyMapLoader.compoundsFromLibrary(path) : null;
                    if (found != null) {
                        compounds.addAll(found.values());
                    }
                    // Counted even when nothing was found, so this counts the legacy sources
                    // tried, not the ones that gave compounds.
                    legacy++;
                    break;
                }
            }
        }
        // The compounds are set last, so listeners of CHOSEN_FILES find the summary, prints and
        // sealed flag already updated.
        model.setSourceSummary(packNames, packs, legacy, xcpd);
        model.setPackPrints(prints);
        model.setUnknownSealedPack(unknownSealed);
        model.setCompounds(compounds);
    }
}
