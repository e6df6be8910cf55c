package bratenia.ccma.batch;

import bratenia.ccma.analysis.io.cnx.CnxFile;
import bratenia.ccma.analysis.io.cnx.CnxFileIo;
import bratenia.ccma.core.processing.conversion.ConversionEntry;
import bratenia.ccma.conversion.ConversionResult;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.ConverterSettingsProvider;
import bratenia.ccma.conversion.NmrConverter;
import bratenia.ccma.core.processing.conversion.OutputStatus;
import bratenia.ccma.conversion.view.ConversionFormat;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.dialog.TextViewerDialog;
import bratenia.ccma.graph.control.ApplicationContext;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.ui.step.BaseProcessor;
import bratenia.ccma.ui.step.BaseSettings;
import bratenia.ccma.ui.step.Wizard;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.ccma.wizard.steps.ConversionModel;
import bratenia.ccma.wizard.steps.ConversionWizard;
import bratenia.ccma.application.activation.AppContext;
import bratenia.utils.files.FileUtils;
import bratenia.utils.gauge.BoundedCounter;
import bratenia.utils.gauge.CancelToken;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Converts a batch of NMR files to CNX, then shows a summary and, on request, saves a log of
 * per-file issues.
 */
public final class BatchConvertAction extends BaseProcessor {

    // when a source file is skipped, this marker is added to the map
    private static final Set skippedMarker = new TreeSet();
    // when a source file is succeeded, but failed to write CNX, this marker is added to the map
    private static final Set failedMarker = new TreeSet();

    public BatchConvertAction(ProcessorController context) {
        super(context);
    }
    
    protected ProcessorController getSession() {
        return (ProcessorController) super.getParentContext();
    }

    @Override
    protected boolean isAvailable() {
        return AppContext.getInstance().isActivated();
    }
    
    @Override
    protected Wizard createWorker() {
        return new ConversionWizard(getSession());
    }
    
    @Override
    protected DelayedWindow createProgressDialog() {
        return DelayedWindow.create(
                ProcessorMessages.singular(
                    ProcessorMessages.batchConvertConvertingDelayDialogText$), 
                getSession().getWindow(),
                DelayedWindow.CloseMode.STOP,
                true);
    }
    
    protected void convertBatch(ConversionModel model, DelayedWindow progressWindow) {
        Preconditions.checkNotNull(model);
        Preconditions.checkNotNull(progressWindow);
        
        final ConversionFormat format = model.getFormat();
        final ConversionSettings settings = model.getSettings();
        // Only the files listed for the chosen format are converted. A missing list for that
        // format fails here before the check below.
        final Path[] sources = (Path[]) ((List) model.getSourceFiles().get(format)).toArray(new Path[0]);
        if (format == null || settings == null || sources == null || sources.length == 0) {
            throw new IllegalStateException();
        }

        PathMapper mapper;
        if (model.isSameDirectory()) {
            mapper = new SameDirectoryMapper();
        } else {
            // Built before conversion starts, so name clashes that cannot be resolved throw before
            // any file is written.
            mapper = new DistinctNameMapper(ImmutableSet.copyOf(sources), model.getOutputDirectory());
        }
        final SortedMap results = convertFiles(sources, settings, mapper, progressWindow);
        progressWindow.close();

        // The log is written only when the user picks the second option, which only appears when
        // there are issues.
        final boolean showlog = confirmSummary(sources.length, results);
        if (showlog) {
            writeLogFile(sources.length, results);
        }
    }
    
    private SortedMap convertFiles(
            Path[] sources, 
            ConversionSettings pendingSettings, 
            PathMapper mapper, 
            DelayedWindow progressWindow) {
        Preconditions.checkNotNull(sources);
        Preconditions.checkArgument(sources.length > 0);
        Preconditions.checkNotNull(pendingSettings);
        Preconditions.checkNotNull(mapper);
        
        // Each source advances the counter twice, after converting and after carrying settings on,
        // so the bound is twice the file count; for 3 files it is 6.
        final BoundedCounter progressCounter = new BoundedCounter(
                progressWindow.getGauge(), sources.length * 2);  // 2x the number of source files
        final CancelToken cancelToken = progressWindow.getCancelToken();
        
        int convertCtr = 0;
        ConversionSettings settings = pendingSettings;
        SortedMap progresslog = new TreeMap();
        
        for (Path src : sources) {
            if (src == null) {
                throw new IllegalArgumentException("null source file recieved!");
            }
            
            // After cancelling, every remaining source is still recorded as skipped, so the log
            // keeps one key per source.
            if (cancelToken.isCancelled()) {
                setCancelled(true);
                progresslog.put(src, skippedMarker);
                continue;
            }

            convertCtr++;
            progressWindow.setMessage(ProcessorMessages.printf(
                            ProcessorMessages.plural(
                                ProcessorMessages.batchConvertConvertingDelayDialogText$), 
                            convertCtr, 
                            sources.length));
            
            // 2x the progress counter
            ConversionResult result = NmrConverter.convert(src, settings);
            progressCounter.increment();
            
            final CnxFile file = result.getCnxFile();
            final Set entries = result.getEntries();
            if (!entries.isEmpty()) {
                // A file with no entries gets no log key unless its write fails below.
                progresslog.put(src, entries);
            }
            
            boolean written = OutputStatus.isWritten(entries);
            Path output = mapper.map(src);
            if (written) {
                // A write is attempted only when the entries report output; a null CNX file counts
                // as a failure. The failed marker replaces the entry set in the log.
                written &= file != null && CnxFileIo.writeCnx(output, file);
                if (!written) {
                    progresslog.put(src, failedMarker);
                }
            }
            
            // carry the height points over to the next NMR file. 2x the progress counter
            settings = addHeightPoints(result);
            progressCounter.increment();

            // final log
            if (written) {
                Log.log("Converted and saved: " + output);
            } else {
                Log.log("Failed to convert: " + src);
            }
        }
        
        return progresslog;
    }
    
    private boolean confirmSummary(int totalScanned, Map progressLog) {
        Preconditions.checkArgument(totalScanned >= 0);

        final Map results = progressLog == null ? Collections.emptyMap() : progressLog;
        
        // The failed filter matches the failed marker and entry sets that report no output.
        long successCtr = totalScanned
            - results.values().stream().filter(e -> e == failedMarker || !OutputStatus.isWritten((Set) e)).count()
            - results.values().stream().filter(e -> e == skippedMarker).count();
        String summary = "";
        if (totalScanned == 1) {
            summary = ProcessorMessages.singular(
                ProcessorMessages.batchConvertResultsDialogCompletedText$);
        } else if (totalScanned != 1) {
            summary = ProcessorMessages.printf(
                    ProcessorMessages.plural(
                        ProcessorMessages.batchConvertResultsDialogCompletedText$),
                    successCtr, totalScanned);
        }
        // Counts every logged file that was not skipped: failed writes, plus files that produced
        // any entries, including purely informational ones.
        final long issueCtr = results.values().stream()
                .filter(e -> e != skippedMarker).count();
        final boolean hasIssues = issueCtr > 0;
        if (hasIssues) {
            summary += (summary.isEmpty() ? "" : "\n\n") + ProcessorMessages.printf(
                ProcessorMessages.pluralize(
                    ProcessorMessages.batchConvertResultsDialogIssuesText$, issueCtr > 1),
                issueCtr);
            summary += " " + ProcessorMessages.batchConvertResultsDialogSaveLogText$;
        }
        final String ok = ProcessorMessages.batchConvertResultsDialogOKOption$;
        final String cancel = ProcessorMessages.batchConvertResultsDialogCancelOption$;
        final String[] options = hasIssues ? 
                new String[] { ok, cancel } : 
                new String[] { ok };
        
        final String result = MessageDialog.showDialog(
            getSession().getWindow(),
            summary,
            ProcessorMessages.batchConvertResultsDialogTitle$,
            hasIssues ? MessageDialog.WARNING_ICON : MessageDialog.INFO_ICON,
            true,
            options);
        // Compared by identity, which relies on the dialog returning the very option string it was
        // given.
        return cancel == result;
    }
    
    private void writeLogFile(int totalScanned, Map progressLog) {
        Preconditions.checkNotNull(progressLog);
        
        final Map log = progressLog == null ? Collections.emptyMap() : progressLog;
        final long failed = log.values().stream().filter(e -> e == failedMarker || !OutputStatus.isWritten((Set) e)).count();
        final long skipped = log.values().stream().filter(e -> e == skippedMarker).count();
        final long converted = totalScanned - failed - skipped;
        final String tab = "    ";
        
        // header
        final DateFormat format = new SimpleDateFormat(ProcessorMessages.batchConvertLogFileDateFormat$);
        final StringBuffer buf = new StringBuffer();
        buf.append(ProcessorMessages.printf(ProcessorMessages.batchConvertLogFileTitle$, 
                format.format(new Date())));
        buf.append('\n');
        buf.append('\n');
        buf.append(ProcessorMessages.printf(ProcessorMessages.batchConvertLogFileHeader$,
                converted, totalScanned, log.size() - skipped));
        buf.append('\n');
        buf.append('\n');

        // content
        for (Object oFile : log.keySet()) {
            final Path file = (Path) oFile;
            final Set entries = (Set) log.get(file);
            if (entries == skippedMarker) {
                continue;
            } else {
                // first log the filename
                buf.append(file.toAbsolutePath().toString());
                buf.append('\n');
            }
            // next, append the tab to each conversion entry
            if (entries == failedMarker) {
                buf.append(tab);
                buf.append(ProcessorMessages.batchConvertLogFileFailedCNXDesc$);
                buf.append('\n');
            } else {
                for (Object oEntry : entries) {
                    final ConversionEntry entry = (ConversionEntry) oEntry; 
                    buf.append(tab);
                    buf.append(entry.getDescription());
                    buf.append('\n');
                }
                // if processed but not successfully written, report this
                if (!OutputStatus.isWritten(entries)) {
                    buf.append(tab);
                    buf.append(ProcessorMessages.batchConvertLogFileNoCNXWrittenDesc$);
                    buf.append('\n');
                }
            }
            buf.append('\n');
        }
        // some of these may be designed for a text editor, so make sure it is a valid OS EOL. 
        // this is not a file path, so correct for OS anyway
        final String contents = buf.toString().replaceAll("\n", FileUtils.LINE_SEPARATOR);
        
        TextViewerDialog.saveText(getSession().getWindow(), contents, 
                FileUtils.timestampedName(ProcessorMessages.batchConvertLogFileFilename$), 
                ProcessorMessages.batchConvertLogFileViewerTitle$, 
                getSession().getUserDirectories(), 
                true, 
                false);
    }
    
    /** set the csi height points as calculated. */
    private ConversionSettings addHeightPoints(ConversionResult result) {
        Preconditions.checkNotNull(result);
        
        ConversionSettings settings = result.getSettings();
        
        final ConversionSettings cnx = result.getSettings();
        final boolean isCSI = OutputStatus.isWritten(result.getEntries()) && cnx.getNucleus().isImaginary();
        // The height count is added only for imaginary CSI output that was written, and only if the
        // settings do not already carry it, so the first such file sets it for all files after it.
        return isCSI && !cnx.getExtras().containsKey("bratenia.imaginary.csi.height.pts") ?
            settings.withExtra("bratenia.imaginary.csi.height.pts", 
                    Double.toString(result.getCnxFile().getSpectrum().getHeightDimension().getSize())) :
            settings;
    }

    @Override
    protected void process(BaseSettings s, DelayedWindow window) {
        convertBatch(((ConversionModel) s), window);
    }

    
    @Override
    protected ApplicationContext getParentContext() {
        return getSession();
    }
    
    
    
    //
    // INNER CLASSES
    //
    
    public static interface PathMapper {
        public Path map(Path src);
    }
    
    
    /**
     * this mapper maps the source file to a CNX file in the same directory as the source file.
     */
    public static class SameDirectoryMapper implements PathMapper {
        
        /** default constructor. */
        public SameDirectoryMapper() {
            /** nothing to do */
        }
        
        @Override
        public Path map(Path src) {
            Preconditions.checkNotNull(src);
            Preconditions.checkArgument(Files.isRegularFile(src));

            final Path abs = src.toAbsolutePath().normalize();
            Path parent = null;
            final Path nc = ConverterSettingsProvider.toCnxFileName(abs);
            // The output sits beside the normalized absolute source; the source must be an
            // existing regular file.
            return abs.getParent().resolve(nc);
        }
        
    }    
    
    
    /**
     * this mapper will map a list of source files to an output directory insuring that
     * the files are uniquely identified. The algorithm will attempt to store the output using
     * the input file names as is, and only build names from the relative source paths when needed.
     * A {@link RuntimeException} is thrown at construction if the target paths cannot be made distinct.
     */
    public static class DistinctNameMapper implements PathMapper {
        
        /**
         * map the source file path to a CNX extension file and relative to the target directory.
         * it may return null for source files that are deemed too long
         */
        private Map targetPaths = new HashMap();
        
        /**
         * this will create a set of distinct paths based on the incoming list of source paths and 
         * the target parent directory. Target files are assumed to be CNX files, simply
         * based on the original source path. It will try to preserve the current input file name 
         * whenever possible. If that fails, it uses the common parent and the relative path 
         * of each source to resolve names.
         */
        public DistinctNameMapper(Collection sources, Path targetRoot) {
            Preconditions.checkNotNull(sources);
            Preconditions.checkNotNull(targetRoot);

            for (Object osrc : sources) {
                final Path src = (Path) osrc;
                final Path nc = ConverterSettingsProvider.toCnxFileName(src);
                targetPaths.put(src, targetRoot.resolve(nc));
            }
            
            // A clash is found when fewer distinct targets exist than sources, such as two sources
            // with the same file name in different folders.
            final int size = new HashSet(targetPaths.values()).size();
            if (size != sources.size()) {
                final Path parent = FileUtils.commonAncestor(sources);
                if (parent == null) {
                    throw new RuntimeException("error is finding a common parent");
                }
                for (Object osrc : sources) {
                    Path src = (Path) osrc;
                    final Path[] comp = ConverterSettingsProvider.splitPath(src);
                    // The part of the source's folder below the common ancestor becomes a prefix,
                    // with one underscore after each folder name, ahead of the base name from
                    // comp[0].
                    final Path rel = parent.relativize(comp[1]);
                    final StringBuffer buf = new StringBuffer();
                    for (Path p : rel) {
                        buf.append(p.toString());
                        buf.append('_');
                    }
                    buf.append(comp[0]);
                    
                    final Path target;
                    // Names longer than 255 characters map to null; a second null makes the final
                    // distinct check fail.
                    if (buf.length() <= 255) {  // FS restriction
                        target = targetRoot.resolve(buf.toString());
                    } else {
                        target = null;
                    }
                    targetPaths.put(src, target);
                }
            }
            
            // Recounted after the rename, so any clash that remains throws.
            if (! (sources.size() == new HashSet(targetPaths.values()).size())) {
                throw new RuntimeException("error making files distinct!");
            }
        }

        @Override
        public Path map(Path src) {
            Preconditions.checkNotNull(src);
            // Only sources given at construction can be mapped, and each must still be a regular
            // file.
            Preconditions.checkArgument(targetPaths.containsKey(src));
            Preconditions.checkArgument(Files.isRegularFile(src));
            return (Path) targetPaths.get(src);
        }
    }   
}
