/*
 * Builds one table from many CNX files and writes it to the target file. runExport reads each file
 * into a ProfilerExportTable, records files that cannot be read, and sorts the rest by path in
 * natural order. writeTable then lays out a grid of strings: a header row, one row per extra
 * compound attribute, and one row per sample. The grid is written, transposed if asked, in the
 * format the target's extension picks. Cancellation is checked between files and between written
 * rows, and a cancelled or failed run deletes the target and returns null.
 */
package bratenia.ccma.export.cache;

import bratenia.ccma.analysis.io.cnx.CnxFile;
import bratenia.ccma.analysis.io.cnx.CnxFileIo;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.export.batch.BatchExportSettings;
import bratenia.ccma.export.batch.BatchExportSettings.CompoundInfo;
import bratenia.ccma.export.batch.BatchExportSettings.SpectrumInfo;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.utils.StringUtils2;
import bratenia.utils.events.BackgroundTask;
import bratenia.utils.export.TableWriter;
import bratenia.utils.export.TableWriter.Format2;
import bratenia.utils.files.FileUtils;
import bratenia.utils.gauge.BoundedCounter;
import bratenia.utils.gauge.CancelToken;
import bratenia.utils.gauge.ScaledGauge;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Runs a batch export of profile data: reads each CNX file, builds its export table and writes one
 * table with a row per sample and a column per compound (or the transpose), with the chosen extra
 * compound and spectrum information.
 */
public final class ExportRunner {

    private ExportRunner() {
    }

    /**
     * Runs the export off the FX thread, reporting progress and honouring cancellation through the
     * given window.
     *
     * @return the files that could not be exported, or null when nothing could be written.
     */
    public static ImmutableSet<Path> runExport(BatchExportSettings config, DelayedWindow delayed) {
        Preconditions.checkNotNull(config);
        Preconditions.checkNotNull(delayed);
        final CancelToken cancel = delayed.getCancelToken();
        final Path target = config.getTargetFile();
        final Path[] files = config.getExportFiles();
        // Ordered by natural comparison of the path strings, so the returned set lists failures
        // that way, and a path listed twice is kept once.
        final Set<Path> failed = Sets.newTreeSet((a, b) -> StringUtils2.compareNatural(a.toString(), b.toString()));
        final List<ProfilerExportTable> tables = Lists.newArrayList();

        // Reading the files fills 90% of the gauge, one step per file; the remaining 10% is set at
        // once after writing.
        final BoundedCounter counter = new BoundedCounter(new ScaledGauge(delayed.getGauge(), 0.9), files.length);
        for (Path file : files) {
            if (cancel.isCancelled()) {
                break;
            }
            ProfilerExportTable table = readTable(file, config);
            if (table == null) {
                // An unreadable file does not stop the export; it is reported in the result and
                // left out of the table.
                failed.add(file);
            } else {
                tables.add(table);
            }
            counter.increment();
        }

        ImmutableSet<Path> result = null;
        // Nothing is written if the run was cancelled, every file failed, or no target was chosen;
        // result then stays null.
        if (!cancel.isCancelled() && !tables.isEmpty() && target != null) {
            // Natural order puts a sample named "s2" before "s10", so rows follow the numbering a
            // user expects.
            Collections.sort(tables, (a, b) -> StringUtils2.compareNatural(a.getPath().toString(), b.getPath().toString()));
            if (writeTable(target, config, tables, cancel)) {
                result = ImmutableSet.copyOf(failed);
            }
        }
        delayed.getGauge().setValue(1.0);
        // Whenever null is returned, the target is deleted so that no partial table is left
        // behind.
        if (result == null && target != null) {
            FileUtils.deleteFile(target);
        }
        return result;
    }

    private static ProfilerExportTable readTable(Path file, BatchExportSettings config) {
        ProfilerExportTable table = null;
        try {
            CnxFile cnx = CnxFileIo.readCnx(file);
            if (cnx != null) {
                SpectralAxis axis = new SpectralAxis(cnx.getSpectrum());
                // A null result from readCnx or a runtime exception both yield null, which
                // runExport counts as a failure.
                axis.configure(false, true);
                table = new ProfilerExportTable(file, config.getExportType(), config.isZeroHandling(), axis,
                        cnx.getChannelMap());
            }
        } catch (RuntimeException e) {
            Log.logWithCause("ERROR: unable to export " + file, e);
        }
        return table;
    }

    /**
     * The compounds of a library compound set, or an empty set when there is none.
     */
    private static Set<UUID> compoundSetIds(final UUID setId, final CancelToken cancel) {
        // A null set id, a set the library cannot load, or a null compound result all give an
        // empty set, which callers treat as no set.
        final Set<UUID> ids = Sets.newHashSet();
        if (setId != null) {
            // The library lookup runs through BackgroundTask.execute and passes on the cancel
            // token.
            Set<bratenia.ccma.compound.Compound> compounds = new BackgroundTask<Set<bratenia.ccma.compound.Compound>>() {
                @Override
                public Set<bratenia.ccma.compound.Compound> compute() {
                    CompoundSet set = LibraryDatabase.getInstance().loadCompoundSet(setId);
                    return set == null ? null : LibraryDatabase.getInstance().compoundsOf(set, cancel, null);
                }
            }.execute();
            if (compounds != null) {
                for (bratenia.ccma.compound.Compound compound : compounds) {
                    ids.add(compound.getUuid());
                }
            }
        }
        return ids;
    }

    /**
     * The compound columns: those found in the spectra, limited to the filter set when one is
     * chosen (whose compounds are all listed), less the exclude set, sorted by name.
     */
    static List<UUID> exportedCompounds(List<? extends SpectrumData> tables, Set<UUID> filter, Set<UUID> exclude,
            CompoundInfoCache info) {
        Set<UUID> ids = Sets.newHashSet();
        // An empty filter means no filter, and the columns are the union of the compounds found in
        // any table. A non-empty filter lists all its compounds, even ones no spectrum contains.
        // The exclude set is removed afterwards, so it wins over the filter.
        if (filter.isEmpty()) {
            for (SpectrumData table : tables) {
                ids.addAll(table.getCompoundIds());
            }
        } else {
            ids.addAll(filter);
        }
        ids.removeAll(exclude);
        List<UUID> sorted = Lists.newArrayList(ids);
        // Compounds are sorted by name in natural order, so "C2" comes before "C10". Equal names
        // fall back to UUID order, so the column order does not depend on the hash set's order.
        sorted.sort((a, b) -> {
            int order = StringUtils2.compareNatural(info.getName(a), info.getName(b));
            return order != 0 ? order : a.compareTo(b);
        });
        return sorted;
    }

    private static boolean writeTable(Path target, BatchExportSettings config, List<ProfilerExportTable> tables,
            CancelToken cancel) {
        final Set<UUID> filter = compoundSetIds(config.getCompoundSet(), cancel);
        final Set<UUID> exclude = compoundSetIds(config.getExcludeCompoundSet(), cancel);
        final CompoundInfoCache info = new CompoundInfoCache(tables, filter);
        final List<UUID> compounds = exportedCompounds(tables, filter, exclude, info);
        final List<CompoundInfo> compInfo = config.getExtraCompInfo();
        final List<SpectrumInfo> specInfo = config.getExtraSpecInfo();

        final List<Path> paths = Lists.newArrayList();
        for (ProfilerExportTable table : tables) {
            paths.add(table.getPath());
        }
        // Sample cells show absolute paths only when the files lie in more than one directory;
        // otherwise the bare file name is enough to tell them apart.
        final boolean absolute = !FileUtils.inSameDirectory(paths);

        // Rows of the sample-by-compound layout; transposed on output when asked.
        final List<List<String>> rows = Lists.newArrayList();
        List<String> header = Lists.newArrayList(Messages.exportPDataSampleCol$);
        for (SpectrumInfo si : specInfo) {
            header.add(si.getDescription());
        }
        for (UUID id : compounds) {
            header.add(info.getName(id));
        }
        rows.add(header);
        for (CompoundInfo ci : compInfo) {
            List<String> row = Lists.newArrayList(ci.getDescription());
            // Blank cells under the spectrum-info columns keep the compound attributes aligned
            // with their compound columns.
            row.addAll(Collections.nCopies(specInfo.size(), ""));
            for (UUID id : compounds) {
                row.add(info.getAttribute(id, ci));
            }
            rows.add(row);
        }
        for (ProfilerExportTable table : tables) {
            Path path = table.getPath();
            List<String> row = Lists.newArrayList(absolute ? path.toAbsolutePath().toString()
                    : FileUtils.getFileNameOrSelf(path).toString());
            for (SpectrumInfo si : specInfo) {
                row.add(table.getValue(si));
            }
            for (UUID id : compounds) {
                row.add(table.getText(id));
            }
            rows.add(row);
        }

        boolean success = false;
        Format2 format = formatOf(target);
        // A byte order mark is written only for the text formats, and only when the preference
        // asks for it.
        try (OutputStream out = Files.newOutputStream(target);
             TableWriter writer = TableWriter.create(out, format,
                     format != Format2.XLSX && Preferences.getBoolean("platform.output.tabular.writebom"))) {
            List<List<String>> output = config.isTransposeOutput() ? transpose(rows) : rows;
            for (List<String> row : output) {
                // A cancel stops output between rows. success is then false, so runExport deletes
                // the half-written file.
                if (cancel.isCancelled()) {
                    break;
                }
                for (String cell : row) {
                    writer.writeCell(cell);
                }
                writer.newRow();
            }
            success = !cancel.isCancelled();
        } catch (IOException | RuntimeException e) {
            Log.logWithCause("ERROR: unable to write export file " + target, e);
        }
        return success;
    }

    static Format2 formatOf(Path target) {
        String ext = FileUtils.getExtension(target);
        // Any other extension, including none, gives CSV.
        return ".xlsx".equals(ext) ? Format2.XLSX : ".tsv".equals(ext) ? Format2.TSV : Format2.CSV;
    }

    static List<List<String>> transpose(List<List<String>> rows) {
        List<List<String>> result = Lists.newArrayList();
        // Row i, column c becomes row c, column i. For example, 3 rows of 4 cells become 4 rows of
        // 3 cells, and no rows give an empty result.
        int width = rows.isEmpty() ? 0 : rows.get(0).size();
        for (int c = 0; c < width; c++) {
            List<String> column = Lists.newArrayList();
            for (List<String> row : rows) {
                column.add(row.get(c));
            }
            result.add(column);
        }
        return result;
    }
}
