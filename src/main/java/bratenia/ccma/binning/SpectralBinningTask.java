package bratenia.ccma.binning;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.binning.file.BinFiles;
import bratenia.ccma.core.file.binning.ConfigFile;
import bratenia.ccma.analysis.io.cnx.CnxFile;
import bratenia.ccma.analysis.io.cnx.CnxFileIo;
import bratenia.ccma.graph.control.ApplicationContext;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.library.compound.key.CompoundKey;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.legacyuuid.LegacyUuids;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.ui.step.BaseProcessor;
import bratenia.ccma.ui.step.BaseSettings;
import bratenia.ccma.ui.step.Wizard;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.app.ui.markup.format.NumberFormatter;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.binning2.Bin;
import bratenia.ccma.binning2.BinBuilder;
import bratenia.ccma.binning2.SpectrumBinner;
import bratenia.ccma.binning.wizard.BinningConfig;
import bratenia.ccma.binning.wizard.BinningWizard;
import bratenia.utils.StopWatch;
import bratenia.utils.StringUtils2;
import bratenia.utils.events.FxThreads;
import bratenia.utils.export.TableWriter;
import bratenia.utils.export.XlsxWriter;
import bratenia.utils.files.FileUtils;
import bratenia.utils.gauge.BoundedCounter;
import bratenia.utils.gauge.CancelToken;
import bratenia.utils.gauge.Gauge;
import bratenia.utils.gauge.ScaledGauge;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public final class SpectralBinningTask extends BaseProcessor
{


    // Inialize local copy with access order enabled to behave as an LRU cache.
    private final LinkedHashMap compoundCache =
        new LinkedHashMap(16, 0.75F, true)
        {
            // Override to ensure cache never exceeds maximum capacity.
            @Override
            protected boolean removeEldestEntry(Map.Entry eldest)
            {
                return size() > MAX_CACHE_SIZE;
            }
        };
    
    /************************************************************************
     * Creates a binning task with the given parent application context.
     * 
     * @param application The enclosing ProfilerApplication.
     */
    public SpectralBinningTask(ProfilerApplication application)
    {
        super(application);
    }
 
    /************************************************************************
     * Returns the enclosing application.
     */
    protected ProfilerApplication getHost()
    {
        return (ProfilerApplication)super.getTaskContext();
    }
    
    /************************************************************************
     * @see bratenia.ccma.ui.step.BaseProcessor#isAvailable()
     */
    @Override
    protected boolean isAvailable()
    {
        return AppContext.getInstance().isEnabled();
    }
    
    /************************************************************************
     * @see bratenia.ccma.ui.step.BaseProcessor#createCalculator()
     */
    @Override
    protected Wizard createCalculator()
    {
        return new BinningWizard(getHost());
    }
    
    /************************************************************************
     * @see bratenia.ccma.ui.step.BaseProcessor#createProgressDialog()
     */
    @Override
    protected DelayedWindow createProgressDialog()
    {
        return DelayedWindow.create(Messages.spectralBinningCreatingDelayDialogText$,
            getHost().getWindow(), DelayedWindow.CloseMode.CANCEL, true);
    }
    
    @Override
    protected void process(BaseSettings settings, DelayedWindow progress)
    {
        runBinning((BinningConfig) settings, progress);
    }

    /************************************************************************
     * Performs the requested binning. This 
     * task runs in 3 phases:
     *      Phase 1. Creation of bins from config. 
     *      Phase 2. Binning of all the given spectra with the selected bins.
     *      Phase 3. Writing of the bin definitions file and config file.
     * 
     * @param config the binning config from the wizard
     * @param progress the progress window used by the task
     */
    protected void runBinning(BinningConfig config, DelayedWindow progress)
    {
        ProfilerWindow window = getHost().getWindow();
        List<Path> outputFiles = Lists.newArrayList();
        List bins = null;
        
        // Phase 1. Either use the custom bins or create them from the config. Use the
        // progress window for any long operations and handle cancellation if it occurs.
        if(!isCancelled())
        {  
            if(config.getMethod() != BinningConfig.BinningMethod.CUSTOM)
            {
                // This replaces the progress window passed in, so the later title, gauge and close
                // calls all act on this new window.
                progress = 
                    DelayedWindow.create(Messages.spectralBinningCreatingDelayDialogText$,
                        window, DelayedWindow.CloseMode.CANCEL, true);
                bins = BinBuilder.binFromConfig(config, progress.getCancelToken(), progress.getGauge());
                setCancelled(isCancelled() || progress.getCancelToken().isCancelled());
            }
            else
            {
                bins = config.getCustomBins();
                // Custom bins must be non-empty. With assertions disabled, an empty list still
                // reaches the no-bins dialog below.
                assert (bins != null) && bins.isEmpty() == false;
            }
        }
        
        // Failure case, occurs when no bins are available.
        if(isCancelled() == false && (bins == null || bins.isEmpty()))
        {
            setCancelled(true);
            progress.close();
            MessageDialog.showInfo(window, Messages.spectralBinningNoBinsDialogText$,
                                   Messages.spectralBinningNoBinsDialogTitle$, true);
        }

        if (isCancelled() == false) 
        {
            boolean success = true;
            Path outputDir = config.getOutputDir();

            try
            {
                Files.createDirectories(outputDir);
            }
            catch (IOException ex)
            {
                Log.logWithCause("Unable to create binning output directory!", ex);
                success = false;
            }
            // Configuration and failures file may not be created on successful binning, but is added by
            // default so all files of interest will be deleted later if canceled or errored out.
            Path resultsPath = outputDir.resolve(Messages.spectralBinningResultsFileName$);
            Path definitionsPath = outputDir.resolve(Messages.spectralBinningDefinitionsFileName$);
            Path configPath = outputDir.resolve(Messages.spectralBinningConfigurationFileName$);
            Path failuresPath = outputDir.resolve(Messages.spectralBinningFailuresFileName$);
            
            outputFiles.add(resultsPath);
            outputFiles.add(FileUtils.replaceExtension(resultsPath, FileType.TSV.getExtension(), FileType.XLSX.getExtension()));
            outputFiles.add(definitionsPath);
            outputFiles.add(configPath);
            outputFiles.add(failuresPath);
            
            // Ensure any possible existing output files are deleted prior to binning.
            for (Path file : outputFiles)
                FileUtils.deleteFile(file);
            
            Map statuses = null;
            boolean xlsxSkipped = false;
            
            // Phase 2. Binning of source data for selected sources. Writes results to the results file incrementally.
            progress.getGauge().setValue(0);
            if(success)
            {
                // Index 0 is the status map, null on a write error; index 1 is the Boolean "XLSX
                // skipped" flag.
                Object[] statusAndXlsxSkipped = binAllSpectra(config, bins, resultsPath, progress);
                statuses = (Map) statusAndXlsxSkipped[0];
                xlsxSkipped = (boolean) statusAndXlsxSkipped[1];
                success = (statuses != null);
            }

            // Phase 3. Write the bin definition file to disk.
            if(success && isCancelled() == false)
            {
                progress.setTitle(Messages.spectralBinningWritingDelayDialogText$);
                Log.log("Writing bin definition file: " + definitionsPath);

                Gauge executor = progress.getGauge();
                // The definitions writer gets only 70% of the remaining gauge span. Phase 3 then
                // sets the gauge to 1 when the config file is written.
                ScaledGauge scaled = new ScaledGauge(executor, 0.7);
                success = BinFiles.writeBinFile(definitionsPath, new ArrayList(bins), progress.getCancelToken(), scaled);
                setCancelled(progress.getCancelToken().isCancelled());
            }

            // Finally write the configuration file so the settings used can be recalled.
            // Abort run and delete partial files if file can't be written.
            if (success && isCancelled() == false)
            {
                ConfigFile configFile = new ConfigFile();
                BinningConfig wizardConfig = config;
                // The settings file is written only after results and definitions succeed. Without
                // it the run cannot be recalled, so its failure deletes every output.
                success = configFile.write(wizardConfig.buildSettings(), configPath);
                progress.getGauge().setValue(1);
                setCancelled(progress.getCancelToken().isCancelled());
            }
            
            // If failures occured, write out a file listing the targets that failed.
            // Note that this automatically verifies that statuses is not null.
            if(success && isCancelled() == false)
                success = writeFailureLog(failuresPath, statuses);
            
            // All files to be written have been written. 
            progress.close();
            
            if(success && isCancelled() == false)
            {
                // Binning has successfully finished. Inform user of completion.
                getHost().getStatusBar().setStatus(Messages.spectralBinningSuccessStatusBarText$);
                MessageDialog.showOk(window, buildResultsMessage(statuses, outputDir, xlsxSkipped),
                    Messages.spectralBinningResultsDialogTitle$, xlsxSkipped ?
                        MessageDialog.WARNING_ICON : MessageDialog.INFO_ICON, true);
            }
            else if(success == false)
            {
                // Binning has stopped due to a fatal error. Inform user of the failure.
                getHost().getStatusBar().setStatus(Messages.spectralBinningFailureStatusBarText$);
                MessageDialog.showOk(window, Messages.spectralBinningFailsDialogText$,
                    Messages.spectralBinningFailsDialogTitle$, MessageDialog.WARNING_ICON, true);
            }
            
            // Files are deleted after the dialogs, so a cancel seen here also removes partial
            // results.
            if(success == false || isCancelled())
            {
                // Delete any files that may have been created in case of failure or cancel.
                for (Path file : outputFiles)
                    FileUtils.deleteFile(file);
            }
        }
        
        // Binning was canceled.
        if (isCancelled() == true)
            getHost().getStatusBar().setStatus(Messages.spectralBinningCancelledStatusBarText$);
    }
    
    /************************************************************************
     * Binning phase 2; bins all provided spectral data using the specified bins.
     * 
     * @param config the binning config from the wizard
     * @param bins the bins to use
     * @param resultsPath the (native OS) results file path
     * @param progress the progress window used by the task

     * @return Object[] containing statuses by path, and a flag set when the XLSX results file was skipped
     */
    private Object[] binAllSpectra(BinningConfig config, List bins, Path resultsPath, DelayedWindow progress) 
    {
        Map statuses = Maps.newHashMap();
        NumberFormatter numberFormatter = new NumberFormatter();
        numberFormatter.setDecimals(5);
        
        // Bins written to the results header, filtered by the dark regions.
        HashSet darkRegions = Sets.newHashSet(config.getDarkRegions());
        List validBins = SpectrumBinner.createBins(bins, darkRegions);
        
        // Output file will store bins in column space and spectral data files in row space.
    
        // Grab sources as a sorted set for deterministic ordering sorted by natural order of path.toString()
        // to ensure 1.2 is put before 1.11 and 1_spectrum.cnx before 8_spectrum.cnx in the result output.
        SortedSet<Path> cnxFiles = new TreeSet<>((first, second) -> StringUtils2.compareNatural(first.toString(), second.toString()));
        cnxFiles.addAll(config.getCnxFiles());
        // 16382 bin columns plus the label column stay within the 16,384-column limit of an XLSX
        // sheet. With more bins only the TSV results file is written, and the second returned flag
        // reports that.
        boolean canExcel = bins.size() <= 16382;
        
        // When canExcel is false, xlsxOut and xlsxWriter are null, which try-with-resources
        // allows, so every xlsxWriter use below is guarded. The TSV file is always written, at the
        // results path with its XLSX extension swapped for TSV.
        try (OutputStream xlsxOut = canExcel ? Files.newOutputStream(resultsPath) : null;
             OutputStream tsvOut = Files.newOutputStream(FileUtils.replaceExtension(resultsPath, FileType.TSV.getExtension(), FileType.XLSX.getExtension()));
             TableWriter xlsxWriter = canExcel ? TableWriter.create(xlsxOut, TableWriter.Format2.XLSX, false) : null;
             TableWriter tsvWriter = TableWriter.create(tsvOut, TableWriter.Format2.TSV, Preferences.getBoolean("platform.output.tabular.writebom")))
        {
            progress.setTitle(Messages.printf(Messages.spectralBinningBinningDelayDialogText$, 0, cnxFiles.size()));
            
            if(xlsxWriter != null)
                writeResultsHeader(xlsxWriter, validBins, config);
            writeResultsHeader(tsvWriter, validBins, config);
            
            int count = 0;
            // Full absolute paths label the rows only when the sources span several directories.
            // There, bare file names could collide.
            boolean write = FileUtils.inSameDirectory(cnxFiles) == false;
            // Each file gets an equal slice of the overall gauge. For example, 4 files give each
            // 0.25. An empty set gives an infinite scale, but the loop then never runs.
            double scale = 1.0 / cnxFiles.size();
            // Within a file's slice, reading takes a fixed share and values and writing take one
            // unit per bin each. For example, 1000 bins give 180000/182000 ≈ 0.989 for reading and
            // about 0.0055 each for the other two.
            ProgressWeights weights = new ProgressWeights(bins.size());

            for (Path cnxFile : cnxFiles)
            {
                if (progress.getCancelToken().isCancelled())
                    break;

                count++;
                Gauge fileGauge = new ScaledGauge(progress.getGauge(), scale);
                progress.setTitle(Messages.printf(Messages.spectralBinningBinningDelayDialogText$, count, cnxFiles.size()));
                BinningStatus status = BinningStatus.SUCCESSFUL;
                String fileLabel = null;
                LinkedHashMap binValues = Maps.newLinkedHashMap();

                try
                {
                    // Either write the full absolute path or just the file name.
                    fileLabel = write ? cnxFile.toAbsolutePath().toString() : FileUtils.getFileNameOrSelf(cnxFile).toString();
                    Gauge binningGauge = new ScaledGauge(fileGauge, weights.binningShare());
                            
                    CnxFile profile = null;
                    SpectralAxis axis = null;

                    // This is always true here. The check mirrors the later status gates.
                    if(status == BinningStatus.SUCCESSFUL)
                    {
                        profile = CnxFileIo.readCnx(cnxFile);

                        if(profile == null)
                            status = BinningStatus.FAILED_TO_OPEN;
                        else
                        {
                            axis = new SpectralAxis(profile.getSpectrum());
                            axis.configure(false, true);
                        }
                    }
                    // The read share completes even when opening failed, so the file's slice still
                    // reaches 1.
                    binningGauge.setValue(1.0);
                    
                    if(status == BinningStatus.SUCCESSFUL)
                    {
                        StopWatch stopWatch = new StopWatch();
                        Gauge valuesGauge = new ScaledGauge(fileGauge, weights.subtractionShare());

                        switch(config.getTargetLine())
                        {
                            case SPECTRUM:
                                binValues =
                                    SpectrumBinner.binSpectrum(
                                        config.getNormalization(),
                                        darkRegions,
                                        bins,
                                        axis,
                                        progress.getCancelToken(),
                                        valuesGauge);
                                break;
                                
                            case SUBTRACTION:
                                ChannelMap channels = profile.getChannelMap();
                                CancelToken token = progress.getCancelToken();
                                Set<Compound> compounds;
                                
                                if (channels.getConcentrationCount() == 0)
                                {
                                    // Subtraction needs fitted concentrations, so a file without
                                    // any is recorded as a failure, not an error.
                                    status = BinningStatus.SUBTRACTION_LINE_NO_CONC;
                                    break;
                                }

                                // Ensure legacy UUIDs are set for the frequency of the file being processed.
                                LegacyUuids.installForFrequency(axis.getFrequency(), token, null);
                                
                                channels.refresh();
                                compounds = loadSubtractionCompounds(channels, token);
                                
                                if (token.isCancelled() == false)
                                {
                                    // A null result means a compound is absent from the library.
                                    // Cancellation leaves compounds non-null but possibly empty,
                                    // and so is checked first.
                                    if (compounds == null)
                                    {
                                        status = BinningStatus.SUBTRACTION_LINE_MISSING_COMP;
                                    }
                                    else
                                    {
                                        // Attach the axis and the channel map to each compound.
                                        for (Compound compound : compounds)
                                        {
                                            compound.setAxis(axis);
                                            compound.setChannelMap(channels);
                                        }

                                        binValues =
                                            SpectrumBinner.binSpectrumResidual(
                                                config.getNormalization(),
                                                darkRegions,
                                                bins,
                                                axis,
                                                compounds,
                                                progress.getCancelToken(),
                                                valuesGauge);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        // This is also logged for subtraction failures, which break out of the
                        // switch early.
                        Log.logFormat("Binned %s in %.3fs.\n" , fileLabel, stopWatch.getElapsedSeconds());
                    }
                }
                catch (IOException ex)
                {
                    Log.logWithCause("Unexpected exception binning " + cnxFile + ": ", ex);
                    status = BinningStatus.UNKNOWN;
                }
                
                Gauge writingGauge = new ScaledGauge(fileGauge, weights.writingShare());

                if(status == BinningStatus.SUCCESSFUL && progress.getCancelToken().isCancelled() == false)
                {
                    // Write the row with all the bin values for this source.
                    BoundedCounter counter = new BoundedCounter(writingGauge, binValues.size());

                    if(xlsxWriter != null)
                    {
                        xlsxWriter.writeCell(fileLabel);
                    }
                    tsvWriter.writeCell(fileLabel);
                    
                    // Values are written in the map's iteration order. This has to match the bin
                    // column order written in the header for the rows to line up.
                    for (Object bin1 : binValues.keySet()) 
                    { //For each of our bins
                        // A cancel mid-row leaves a partial row. The whole output set is deleted
                        // afterwards anyway.
                        if (progress.getCancelToken().isCancelled())
                        {
                            break;
                        }
                        Bin bin = (Bin) bin1;
                        double doubleValue = (Double) binValues.get(bin);
                        
                        if(xlsxWriter != null)
                        {
                            xlsxWriter.writeCell(numberFormatter.format(doubleValue));
                        }
                        tsvWriter.writeCell(numberFormatter.format(doubleValue));
                        
                        counter.increment();
                    }
                    if(xlsxWriter != null)
                    {
                        xlsxWriter.newRow();
                    }
                    tsvWriter.newRow();
                }
                
                // Every processed file gets a status, even on failure. Files skipped by
                // cancellation get none.
                statuses.put(cnxFile, status);
                fileGauge.setValue(1.0);
            }
        }
        catch(Exception ex)
        {
            // Any exception while writing aborts the whole run. A null status map tells runBinning
            // to fail and delete every output file, including rows already written.
            statuses.clear();
            statuses = null;
            Log.logWithCause("WARNING: error encountered writing to binning results file: " + resultsPath, ex);
        }

        if(progress.getCancelToken().isCancelled())
            setCancelled(true);

        // On a write error the map is null but the skip flag is still returned.
        return new Object[]{statuses, canExcel == false};
    }
    
/************************************************************************
     * Loads all the compounds needed for subtraction-line binning in one batch.
     * For any compounds already in the cache, use cached values, and only load
     * those that are missing. Returns null if there was an error, but does NOT
     * indicate cancellation.
     * 
     * @param channels the compound channel map to load
     * @param cancel the cancellation token, may be <code>null</code>
     * 
     * @return the set of compounds, or <code>null</code> if there was an error
     */

    private Set loadSubtractionCompounds(ChannelMap channels, CancelToken cancel) throws IOException
    {
        CancelToken token = cancel == null ? CancelToken.NONE : cancel;
        
        Set loaded = Sets.newHashSet();
        Set<CompoundKey> missing = Sets.newHashSet();

        // The channel map is refreshed on the FX thread before its compound keys are read.
        FxThreads.runOnFxThread(channels::refresh);

        // Sift through the compounds to find those that don't exist in the cache.
        for(CompoundKey key : channels.getCompounds())
        {
            if(compoundCache.containsKey(key))
                loaded.add((Compound) compoundCache.get(key));
            else
                missing.add(key);
        }
        
        // Load the missing compounds in one database operation.
        LibraryDatabase database = LibraryDatabase.getInstance();
        boolean[] failed = new boolean[]{false};

        // The database is only entered when something is missing. The anonymous class fills
        // loaded, failed and the cache through captured finals, which is why failed is a
        // one-element array.
        if(missing.isEmpty() == false && database.perform(new LibraryDatabase.Performable() {@Override public boolean perform()
        {
            boolean error = false;
            
            for(CompoundKey pending : missing)
            {
                if(token.isCancelled())
                {
                    // On cancellation the partial set is cleared and the operation still reports
                    // success. The caller is expected to check the token itself.
                    loaded.clear();
                    break;
                }

                if(database.hasCompound(pending) == false)
                {
                    Log.log("Failed to load missing compound for subtraction binning: " + pending.getName());
                    // A compound absent from the library is reported by a null return, not an
                    // exception. The perform call then returns true.
                    failed[0] = true;
                    break;
                }
                
                Compound compound = database.loadCompound(pending); 
                
                if(compound == null)
                {
                    // A failed load, unlike an absent compound, makes perform return false, and
                    // that becomes an IOException.
                    error = true;
                    break;
                }
                
                loaded.add(compound);
                // Loaded compounds are cached by their own key, so the next file reuses them.
                compoundCache.put(compound.getKey(), compound);
            }
            
            return error == false;
        }}, true) == false)
            throw new IOException("couldn't load compounds.");
        
        // Return null if a compound was missing from the library, otherwise return fetched compounds.
        return failed[0] == true ? null : loaded;
    }
    
    /************************************************************************
     * Writes the header lines to the results file. That includes all the
     * comments and label rows written as the first column of the spreadsheet.
     * 
     * @param table configured writer
     * @param bins the bins the task is calculating.
     * @param config the binning config from the wizard
     *
     * @throws IOException 
     */
    private void writeResultsHeader(TableWriter table, List bins, BinningConfig config) throws IOException
    {
        // These form the lines of the comment at the beginning of the spectrum rows giving
        // the options used to calculate the numbers, the number of sources, and number of bins.
        DateFormat dateFormat = new SimpleDateFormat(CommonMessages.binningFilesDateFormat$);
        
        table.writeMergedRow(Messages.printf(Messages.spectralBinningResultsFileCommentLine1$, dateFormat.format(new Date())));
        table.writeMergedRow(Messages.printf(Messages.spectralBinningResultsFileCommentLine2$,
                                    Messages.pluralize(Messages.spectralBinningResultsFileLineText$,
                                        config.getTargetLine() == BinningConfig.TargetLine.SUBTRACTION),
                                    Messages.pluralize(Messages.spectralBinningResultsFileNormalizationText$,
                                        config.getNormalization() == BinningConfig.Normalization.TOTAL_AREA)));
        table.writeMergedRow(Messages.printf(Messages.spectralBinningResultsFileCommentLine3$, config.getCnxFiles().size(), bins.size()));
        table.newRow();
        
        // The first row contains the names of the bins. The first cell holds a header,
        // since the first column holds file names.
        table.writeCell(Messages.spectralBinningResultsBinLabelHeader$);
        // The header columns follow the list order of the bins. The value rows rely on this
        // matching the order of the binner's results.
        for(Bin bin : (List<Bin>)bins)
            table.writeCell(bin.getLabel());
        table.newRow();

        DecimalFormat df = new DecimalFormat();
        df.setMinimumFractionDigits(5);
        df.setMaximumFractionDigits(5);

        
        // Second row contains the start of the range for each bin.
        table.writeCell(Messages.spectralBinningResultsBinStartHeader$);
        for(Bin bin : (List<Bin>)bins)
            table.writeCell(df.format(bin.getRange().getLow()));
        table.newRow();
        
        // Third row contains the end of the range for each bin.
        table.writeCell(Messages.spectralBinningResultsBinEndHeader$);
        for(Bin bin : (List<Bin>)bins)
            table.writeCell(df.format(bin.getRange().getHigh()));
        table.newRow();
        
        // A blank row separates the header block from the per-file value rows.
        table.newRow();
        
        // Only the XLSX writer supports column widths. Index -1 is passed as the writer accepts
        // it, and column 0 holds the file labels.
        if (table instanceof XlsxWriter)
        {
            ((XlsxWriter) table).setColumnWidth(-1, 15);
            ((XlsxWriter) table).setColumnWidth(0, 30);
        }
    }
    
    /************************************************************************
     * Writes the failure log for failed sources to the log file, if any such files exist.
     * Returns true if everything was successful, false for an error.
     * 
     * @param path the path to write the failures to
     * @param statuses the status to use for each source in this run (returned by binAllSpectra())
     * 
     * @return true if writing was successful, false for any error
     */
    private boolean writeFailureLog(Path path, Map statuses)
    {
        // Callers must pass the map from a successful binAllSpectra run.
        Preconditions.checkArgument(statuses != null && statuses.isEmpty() == false);
        
        boolean ok = true;
        // The tree map sorts failures by key, so the log lists files in path order.
        Map failures = Maps.newTreeMap();
        
        // Build a list of all the failures, the keys for failure will be the paths for the sources,
        // values the reason for failure.
        for(Object file : statuses.keySet())
        {
            if(statuses.get(file) != BinningStatus.SUCCESSFUL)
                failures.put(file, statuses.get(file).toString());
        }
        
        // Open a Writer for the file and write each failure and reason.
        if(failures.isEmpty() == false)
        {
            try(Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8))
            {
                // Write a comment to the beginning of the file with a time/timestamp line and separator.
                Date now = new Date();
                String stamp = new SimpleDateFormat(CommonMessages.binningFilesDateFormat$).format(now);
                writer.write(Messages.printf(Messages.spectralBinningFailuresFileHeader$, stamp));
                writer.write(FileUtils.LINE_SEPARATOR);
                writer.write(FileUtils.LINE_SEPARATOR);
                
                for(Object file : failures.keySet())
                {
                    writer.write(Messages.printf(Messages.spectralBinningFailuresFileReason$, file.toString(), failures.get(file)));
                    writer.write(FileUtils.LINE_SEPARATOR);
                }
                
                ok = true;
                Log.log("Wrote binning failure log file: " + path);
            }
            catch(IOException ex)
            {
                ok = false;
                Log.log("WARNING: error encountered writing binning failure log: " + path);
            }
        }
        
        return ok;
    }
    
    /************************************************************************
     * Returns the message that appears when binning completes, giving the
     * number of sources that succeeded and failed, and notifying that a
     * failure log file was created, if applicable.
     * 
     * @param statuses the status to use for each source in this run (returned by binAllSpectra())
     * @param path the output directory used
     * @param xlsxSkipped whether only the TSV results file was written, which impacts file listing
     * 
     * @return the dialog text
     */
    private String buildResultsMessage(Map statuses, Path path, boolean xlsxSkipped)
    {
        int total = statuses.size();
        int successes = 0;
        
        for(BinningStatus status : (Collection<BinningStatus>)statuses.values())
        {
            if(status == BinningStatus.SUCCESSFUL)
                successes++;
        }
        String failureText = "";
        // Files that were never processed because of a cancel are not counted here. This method
        // runs only when the run was not cancelled.
        boolean anyFailures = successes < total;
        
        if(anyFailures)
            failureText += Messages.printf(Messages.spectralBinningResultsDialogFailureLog$, Messages.spectralBinningFailuresFileName$);
        
        String fileName = Messages.spectralBinningResultsFileName$;
        // The dialog names the file that was actually written. For example, with the XLSX skipped,
        // results.xlsx would be reported as results.tsv.
        String reportFileName = xlsxSkipped ?
            FileUtils.replaceExtension(fileName, FileType.TSV.getExtension(), FileType.XLSX.getExtension()) : fileName;
        String message = Messages.printf(Messages.spectralBinningResultsDialogText$, 
            successes, total, reportFileName, failureText,
            Messages.printf(Messages.pluralize(Messages.spectralBinningResultsDialogOutputDir$, anyFailures), path.toAbsolutePath().toUri().toString()));
        
        // Prepend the XLSX advice when only the TSV results file was written.
        if (xlsxSkipped)
        {
            message = Messages.spectralBinningResultsDialogCouldUseXLSXText$ + message;
        }

        return message;
    }
    
    /************************************************************************
     * @see bratenia.ccma.ui.step.BaseProcessor#execute(bratenia.ccma.ui.step.BaseSettings, bratenia.ccma.ui.window.DelayedWindow)
     */
    @Override
    protected void execute(BaseSettings settings, DelayedWindow execution)
    {
        runBinning((BinningConfig)settings, execution);
    }
    


    /************************************************************************
     * @see bratenia.ccma.ui.step.BaseProcessor#getTaskContext()
     */
    @Override
    protected ApplicationContext getTaskContext()
    {
        return getHost();
    }
        
  
    
    /** Describes the status of the last binning operation. */
    private static enum BinningStatus
    {
        SUCCESSFUL(Messages.spectralBinningSuccessfulStatus$),
        UNKNOWN(Messages.spectralBinningUnknownErrorStatus$),
        FAILED_TO_OPEN(Messages.spectralBinningFailedOpenStatus$),
        SUBTRACTION_LINE_NO_CONC(Messages.spectralBinningSublineNoConcs$),
        SUBTRACTION_LINE_MISSING_COMP(Messages.spectralBinningSublineMissingComp$);
        
        private String label;
        
        private BinningStatus(String text)
        {
            label = text;
        }
        
        @Override
        public String toString()
        {
            return label;
        }
    }
    
    /** Manages weights for the work done when binning the spectrum. */
    private static class ProgressWeights
    {
        /**
         * The reading share is fixed, so per-bin work only takes a visible share of progress for
         * very large bin counts.
         */
        private final int binCount;
        private final double total;
        
        private ProgressWeights(int binCount)
        {
            this.binCount = binCount;
            
            // A fixed share of 180000 for reading the spectrum, plus one unit per bin
            // for calculating the values and one unit per bin for writing them.
            total = 180000.0 + 2 * binCount;
        }
        
        private double binningShare()
        {
            return 180000.0 / total;
        }
        
        private double subtractionShare()
        {
            return binCount / total;
        }
        
        private double writingShare()
        {
            return binCount / total;
        }
    }
    
    // The maximum number of compounds to store in the local cache.
    private static final int MAX_CACHE_SIZE = 500;
}
