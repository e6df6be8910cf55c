package bratenia.ccma.batch;

import static bratenia.ccma.processor.ProcessorMessages.*;

import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.common.MessagesBase;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.graph.control.ApplicationContext;
import bratenia.ccma.analysis.io.cnx.CnxFile;
import bratenia.ccma.analysis.io.cnx.CnxFileIo;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.baseline.Autophaser;
import bratenia.ccma.baseline.BaselineEstimator;
import bratenia.ccma.baseline.PhFinder;
import bratenia.ccma.baseline.SignalBounds;
import bratenia.ccma.shimcorrection.ShimCorrectionReference;
import bratenia.ccma.effect.BaselineCorrection;
import bratenia.ccma.effect.EffectHistory;
import bratenia.ccma.effect.LineBroadening;
import bratenia.ccma.effect.Phasing;
import bratenia.ccma.effect.RegionDeletion;
import bratenia.ccma.effect.ReverseSpectrum;
import bratenia.ccma.effect.ShimCorrection;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.dialog.TextViewerDialog;
import bratenia.ccma.ui.step.BaseProcessor;
import bratenia.ccma.ui.step.BaseSettings;
import bratenia.ccma.ui.step.Wizard;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.PH;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.processor.EffectType;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.csi.panel.CsiEditor;
import bratenia.ccma.batch.wizard.summary.BatchWizard;
import bratenia.ccma.batch.wizard.summary.BatchSettings;
import bratenia.utils.ObjectUtils;
import bratenia.utils.files.FileUtils;
import bratenia.utils.gauge.BoundedCounter;
import bratenia.utils.gauge.CancelToken;
import bratenia.utils.log.Log;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;

import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * The Batch environment's processor.
 */
public final class BatchProcessor extends BaseProcessor {

    /* the marker set of errors for files that were skipped */
    private final static Set<BatchProcessor.BatchError> SKIPPED = new TreeSet<>();

    /**
     * Constructs a new Batch processor operating in the context of the specified Processor Controller.
     *
     * @param controller the parent controller of this Batch processor
     */
    public BatchProcessor(final ProcessorController controller) {
        super(controller);
    }

    /**
     * Retrieves this Batch processor's context.
     *
     * @return the parent controller of this Batch processor
     */
    protected ProcessorController getContext() {
        return (ProcessorController) super.getParentContext();
    }

    /**
     * Queries whether batch processing is available.
     *
     * @return {@code true} if batch processing is available; {@code false} otherwise
     */
    @Override
    protected boolean isAvailable() {
        return AppContext.getInstance().isBatchProcessingEnabled();
    }

    /**
     * Creates the Wizard instance for this Batch processor.
     *
     * @return the Wizard instance
     */
    @Override
    protected Wizard createWorker() {
        return new BatchWizard(getContext());
    }

    /**
     * Creates the message dialog window that is used to show progress while performing batch processing.
     *
     * @return a non-{@code null} delayed message dialog
     * @see DelayedWindow#create
     */
    @Override
    protected DelayedWindow createProgressDialog() {
        return DelayedWindow.create(
                MessagesBase.singular(batchProcessProcessingDelayDialogText$),
                getContext().getWindow(),
                DelayedWindow.CloseMode.STOP,
                true);
    }

    /**
     * Executes a Batch process based on the given settings.
     *
     * @param settings the Batch settings indicating the files to process and the steps to be performed
     * @param window   the progress dialog window that is used to show the user the progress of Batch processing
     * @throws NullPointerException  if either argument is {@code null}
     * @throws IllegalStateException if there are no files or no steps to process
     */
    protected void runBatch(final BatchSettings settings, final DelayedWindow window) {

        /* validate the arguments */
        Preconditions.checkNotNull(settings);
        Preconditions.checkNotNull(window);

        /* get the list of files to be processed */
        final List<Path> files = new LinkedList<>();
        // Null paths are dropped and the rest are sorted, so files are processed and logged in
        // path order. The emptiness check below then covers both a list with nothing selected and
        // one that held only nulls.
        Iterators.addAll(files, settings.getCnxFiles().stream().filter(Objects::nonNull).sorted().iterator());
        // Both an empty file list and an empty step list are rejected here, before any file is
        // opened or the progress counter is built.
        if (files.isEmpty() || settings.getSteps().isEmpty()) {
            throw new IllegalStateException();
        }

        /* process the selected files */
        Map<Path, Set<BatchProcessor.BatchError>> results = processFiles(files, settings, window);
        // The progress window is closed before the results dialog is shown, so the two never
        // appear at the same time.
        window.close();

        /* confirm these results to the user and optionally dump them to a log file */
        if (confirmResults(files.size(), results)) {
            // The log is built only when the results dialog returns true. Because the second
            // button is only offered when there are issues, that can only happen when issues
            // exist.
            writeLog(files.size(), results);
        }
    }

    /**
     * Iterates through the specified List of files and applies the configured steps to each file in succession.
     *
     * @param files    the List of files to be iterated over to which the settings will be applied
     * @param settings specifies the settings that will be applied to each file
     * @param window   the progress reporting dialog that this task will update through its progress
     * @return a Map mapping each skipped or failing file {@link Path} to a Set of {@link BatchError}s it encountered
     * (will be non-{@code null})
     * @throws IllegalArgumentException if any argument is {@code null} or an empty List, or there are no steps
     */
    private SortedMap<Path, Set<BatchProcessor.BatchError>> processFiles(final List<Path> files,
                                                                         final BatchSettings settings,
                                                                         final DelayedWindow window) {

        /* validate arguments */
        Preconditions.checkArgument(files != null && !files.isEmpty());
        Preconditions.checkArgument(settings != null);
        Preconditions.checkArgument(window != null);
        Preconditions.checkArgument(!settings.getSteps().isEmpty());

        /* initialize a progress counter for reporting progress */
        final BoundedCounter counter = new BoundedCounter(window.getGauge(), files.size() * 2);
        final CancelToken token = window.getCancelToken();
        int n = 0;

        /* iterate to process each selected file per the current settings */
        final SortedMap<Path, Set<BatchError>> results = new TreeMap<>();
        for (Path file : files) {

            /* validate */
            Preconditions.checkArgument(file != null);

            /* if the user canceled then skip this file */
            if (token.isCancelled()) {
                setCancelled(true);
                // This stores the shared SKIPPED instance, not a copy. isSkipped compares by
                // identity, so the set must never be mutated. A real file whose error set happens
                // to be empty is never mistaken for a skipped one.
                results.put(file, SKIPPED);
                continue;
            }

            /* update the message being shown in the dialog */
            n++;
            Log.blankLine();
            Log.log("======> Batch Processing " + file);
            window.setTitle(printf(
                    plural(batchProcessProcessingDelayDialogText$), n, files.size()));

            /* process this file and add to the error set if its processing generated errors */
            final Set<BatchProcessor.BatchError> errors = new HashSet<>();

            /* parse the file into a CNX file object */
            final SpectralAxis va;
            final CnxFile cnxFile = CnxFileIo.readCnx(file);
            // A read failure is recorded as CANT_READ_CNXFILE, which is fatal. That keeps the step
            // loop and the write-back from ever touching a null axis or a null cnxFile.
            if (cnxFile == null) {

                /* file couldn't be read */
                errors.add(BatchError.CANT_READ_CNXFILE);
                va = null;

            } else {

                /* read into a mutable spectral axis */
                va = new SpectralAxis(cnxFile.getSpectrum());
                // The data arrays are brought up to date before any step runs, because the steps
                // read the time and frequency data.
                va.updateDataArrays(true, true);
            }

            /* increment the counter to indicate processing the file is half completed */
            counter.increment();

            /* apply every step to the spectral axis, bailing out if error detected or there are no more steps */
            Iterator<BatchSettings.Step> iterator = settings.getSteps().stream().iterator();
            // The steps stop at the first fatal error. Non-fatal failures (auto CSI, auto pH, auto
            // shim) are recorded, and the remaining steps still run and the file is still written.
            while (BatchError.noFatalErrors(errors) && iterator.hasNext()) {

                final BatchSettings.Step step = iterator.next();
                final BatchError error = EffectApplier.applyStep(step, settings, va);
                if (error != null) {
                    errors.add(error);
                }
            }

            /* if there are no errors then write back the modified file */
            if (BatchError.noFatalErrors(errors)) {
                // The file is written back only when no fatal error occurred, so a fatal failure
                // leaves it untouched on disk. The axis is copied into a new SpectralAxis, and the
                // original details and metaprofile are kept.
                if (!CnxFileIo.writeCnx(file, new CnxFile(cnxFile.getDetails(), new SpectralAxis(va), cnxFile.getMetaprofile()))) {
                    errors.add(BatchProcessor.BatchError.CANT_WRITE_CNXFILE);
                }
            }

            /* increment the counter to indicate processing the file is complete */
            counter.increment();

            /* if there were errors, store them in the result map */
            if (!errors.isEmpty()) {
                results.put(file, errors);
                Log.log("Errors occurred:");
                errors.forEach(e -> Log.log("   '" + e.getMessage() + "'"));
            }
        }

        /* show completion */
        Log.blankLine();

        /* return the map of all errors detected */
        return results;
    }

    /**
     * Displays to the user the results of processing: how many files were processed and the number of files with
     * issues.
     *
     * @param totalFiles the total number of files that processing was attempted on
     * @param results    the Map of files and the errors that each one encountered
     * @return {@code true} if the user wants the details of the errors dumped to a log file
     * {@code false} otherwise
     * @throws IllegalArgumentException if {@code totalFiles} is negative
     */
    private boolean confirmResults(final int totalFiles, final Map<Path, Set<BatchError>> results) {

        /* validate argument */
        Preconditions.checkArgument(totalFiles >= 0);

        /* determine the info to be shown; handle null case for the error map */
        final Map<Path, Set<BatchError>> errorMap = (results == null) ? Collections.emptyMap() : results;

        /* count error frequencies */
        final long frequencyOfFatals = errorMap.values().stream().filter(se -> !BatchError.noFatalErrors(se)).count();
        // Skipped entries hold the empty marker set, so noFatalErrors returns true for them. They
        // are therefore counted here rather than among the fatals, and no file is counted twice.
        final long frequencyOfSkipped = errorMap.values().stream().filter(se -> BatchError.isSkipped(se)).count();
        // A file with only non-fatal errors counts as completed, because it was still written. For
        // example, 10 files with 2 fatal and 3 skipped give 5 completed.
        final long frequencyOfCompleted = totalFiles - frequencyOfFatals - frequencyOfSkipped;

        /* initialize the message to show in the message dialog */
        String message = "";

        /* handle the special case of one file; otherwise, use a message that describe multiple files outcome */
        if (totalFiles == 1) {
            // With one file, the singular text carries no counts; otherwise the completed and
            // total figures are filled in.
            message = singular(batchProcessResultsDialogCompletedText$);
        } else if (totalFiles != 1) {
            message = printf(
                    plural(batchProcessResultsDialogCompletedText$), frequencyOfCompleted, totalFiles);
        }

        /* handle the warnings case */
        final long frequencyOfIssues = errorMap.values().stream().filter(se -> se != SKIPPED).count();
        final boolean hasIssues = frequencyOfIssues > 0L;
        if (frequencyOfIssues > 0L) {
            // A blank line separates the issues text from the completion text only when the
            // completion text is non-empty.
            message += (message.isEmpty() ? "" : "\n\n")
                    + printf(pluralize(batchProcessResultsDialogIssuesText$, frequencyOfIssues > 1L), frequencyOfIssues);
            message += " " + batchProcessResultsDialogViewLogText$;
        }

        /* define the buttons offered to the user */
        final String[] buttons = new String[]{
                batchProcessResultsDialogOKOption$,
                batchProcessResultsDialogCancelOption$
        };

        /* show the results to the user and report whether the log was requested */
        return MessageDialog.showDialog(
                getContext().getWindow(),
                message,
                batchProcessResultsDialogTitle$,
                hasIssues ? MessageDialog.WARNING_ICON : MessageDialog.INFO_ICON,
                true,
                hasIssues ? buttons : new String[]{batchProcessResultsDialogOKOption$}) ==
                batchProcessResultsDialogCancelOption$;
    }

    /**
     * Builds a Batch log of the error details and shows it to the user.
     *
     * @param totalFiles the total number of files that processing was attempted on
     * @param results    the Map of files and the errors that each one encountered
     * @throws NullPointerException if {@code results} is {@code null}
     */
    private void writeLog(final int totalFiles, final Map<Path, Set<BatchError>> results) {

        /* validate argument */
        Preconditions.checkNotNull(results);

        /* determine the info to be shown; handle null case for the error map */
        final Map<Path, Set<BatchError>> errorMap = (results == null) ? Collections.emptyMap() : results;

        /* count error frequencies */
        final long frequencyOfFatals = errorMap.values().stream().filter(se -> !BatchError.noFatalErrors(se)).count();
        final long frequencyOfSkipped = errorMap.values().stream().filter(se -> BatchError.isSkipped(se)).count();
        // This uses the same counting rule as confirmResults, so the header figures in the log
        // match the dialog.
        final long frequencyOfCompleted = totalFiles - frequencyOfFatals - frequencyOfSkipped;

        /* define a line prefix for the error message details and initialize the log message with a header */
        final String prefix = "    ";
        DateFormat df = new SimpleDateFormat(batchProcessLogFileDateFormat$);
        StringBuffer buffer = new StringBuffer();
        buffer.append(printf(batchProcessLogFileTitle$, df.format(new Date())));
        buffer.append('\n');
        buffer.append('\n');
        buffer.append(printf(batchProcessLogFileHeader$, frequencyOfCompleted, totalFiles,
                errorMap.size() - frequencyOfSkipped));
        buffer.append('\n');
        buffer.append('\n');

        /* add each error to the gathering buffer, grouping by the file name*/
        for (Path path : errorMap.keySet()) {
            final Set<BatchError> errors = errorMap.get(path);
            // Skipped files are left out of the detailed listing; they appear only in the header
            // counts.
            if (!BatchError.isSkipped(errors)) {

                /* write the file's name to the buffer followed by each significant error detected */
                buffer.append(path.toAbsolutePath().toString());
                buffer.append('\n');
                for (BatchError error : errors) {
                    buffer.append(prefix);
                    buffer.append(error.getMessage());
                    buffer.append('\n');
                }

                /* append the "no changes written" message if necessary */
                if (!BatchError.noFatalErrors(errors)) {
                    buffer.append(prefix);
                    buffer.append(batchProcessLogFileNoChangesWrittenDesc$);
                    buffer.append('\n');
                }

                /* go to next line */
                buffer.append('\n');
            }
        }

        /* show the log text to the user */
        final String text = buffer.toString().replaceAll("\n", FileUtils.LINE_SEPARATOR);
        TextViewerDialog.saveText(
                getContext().getWindow(),
                text,
                FileUtils.timestampedName(batchProcessLogFileFilename$),
                batchProcessLogFileViewerTitle$,
                getContext().getUserDirectories(), true, false);
    }

    /**
     * Processes the specified Batch request, reporting progress through the given dialog.
     *
     * @param baseSettings the Batch preferences to be applied when batch processing begins
     * @param dialog       the window used to report progress to the user
     */
    @Override
    protected void process(final BaseSettings baseSettings, final DelayedWindow dialog) {
        runBatch((BatchSettings) baseSettings, dialog);
    }

    /**
     * Retrieves the processor context of this processor.
     *
     * @return the context of this Batch processor
     */
    @Override
    protected ApplicationContext getParentContext() {
        return getContext();
    }

    /**
     * A utility class that applies batch effects to a spectral axis as specified by a {@link BatchSettings.Step}
     * value.
     */
    private static final class EffectApplier {

        /**
         * Applies a given step to the supplied spectral axis, modifying it according to the step.
         *
         * @param v_step the step value indicating which change will be applied to the spectral axis
         * @param values the Batch settings supplying the parameters of each step, used only as appropriate
         * @param v_va   the spectral axis that will be modified in response to the step value
         * @return an error code if an error occurs and the CNX file couldn't be modified; {@code null} on successfully
         * @throws IllegalArgumentException if {@code v_step} is {@code null} or {@code v_va} has no data
         */
        public static BatchError applyStep(final BatchSettings.Step v_step, final BatchSettings values, final SpectralAxis v_va) {

            /* insist on receiving a non-null step and a spectral axis with data */
            Preconditions.checkArgument(v_step != null);
            // Every step relies on the axis having both time and frequency data; a step without
            // them is rejected before the switch runs.
            Preconditions.checkArgument(v_va.getTimeData() != null);
            Preconditions.checkArgument(v_va.getFreqData() != null);

            /* declare a value to be returned indicating success or an error code */
            BatchError errorCode = null;

            /* this switch statement does all of the CNX file modification work */
            try {
                // A step not listed here falls through to default and reports success without
                // changing the axis.
                switch (v_step) {
                    case CHANGE_CSI:
                        errorCode = applyCsiSettings(v_va, values.getCsiSettings());
                        break;
                    case CHANGE_PH:
                        errorCode = applyPhSettings(v_va, values.getPhSettings());
                        break;
                    case AUTO_BASELINE:
                        errorCode = addBaselineEffect(v_va, values.getAutoBaseline());
                        break;
                    case AUTO_PHASING:
                        errorCode = autoPhase(v_va);
                        break;
                    case AUTO_SHIM_CORRECTION:
                        errorCode = autoShim(v_va, values.getShimCorrection());
                        break;
                    case CLEAR:
                        errorCode = clearEffects(v_va, values.getClearEffect());
                        break;
                    case LINE_BROADENING:
                        errorCode = addLineBroadening(v_va, values.getLineBroadening());
                        break;
                    case REGION_DELETION:
                        errorCode = addRegionDeletion(v_va, values.getRegionDeletion());
                        break;
                    case REVERSE_SPECTRUM:
                        errorCode = reverseSpectrum(v_va);
                        break;
                    default:
                        break;
                }
            } catch (Throwable t) {
                Log.logWithCause("Unexpected batch processing error: ", t);
                errorCode = BatchError.UNEXPECTED_FAILURE;
            }

            /* return success */
            return errorCode;
        }

        /**
         * Adds a baseline effect to the given spectral axis, performed in accordance with the specified new baseline settings.
         *
         * @param v_va          the spectral axis to be modified by the addition of a baseline correction effect
         * @param v_newBaseline the new baseline settings
         * @return {@code null}
         * @throws IllegalArgumentException if {@code v_va} is {@code null}
         */
        private static BatchError addBaselineEffect(final SpectralAxis v_va, final ConversionSettings.BaselineSettings v_newBaseline) {

            /* validate */
            Preconditions.checkArgument(v_va != null);

            /* apply the new baseline correction settings to this spectral axis */
            final BaselineCorrection re = bratenia.ccma.baseline.BaselineCorrection.createBaseline(v_newBaseline, v_va);
            // Every effect-adding step appends to the history and then recomputes the data arrays,
            // so the next step sees the effect already applied.
            v_va.setEffectHistory(EffectHistory.append(v_va.getEffectHistory(), re));
            v_va.updateDataArrays(true, true);
            Log.log("Added effect: " + re);

            /* return no error */
            return null;
        }

        /**
         * Adds a phase effect to the given spectral axis that is performed by the Autophaser.
         *
         * @param v_va the spectral axis to be modified by the addition of a phasing effect
         * @return {@code null} if successful; otherwise, {@link BatchProcessor.BatchError#AUTO_PHASE_FAILED} if autophasing failed
         * @throws IllegalArgumentException if {@code v_va} is {@code null}
         */
        private static BatchError autoPhase(final SpectralAxis v_va) {

            /* validate */
            Preconditions.checkArgument(v_va != null);

            /* do automatic phasing, which will be null if it failed for some reasons */
            final Phasing phasing = Autophaser.autophase(v_va, true);
            BatchError errorCode = null;
            if (phasing == null) {
                errorCode = BatchError.AUTO_PHASE_FAILED;
            } else {

                /* add phase effect to the effect history of the spectral axis */
                v_va.setEffectHistory(EffectHistory.append(v_va.getEffectHistory(), phasing));
                v_va.updateDataArrays(true, true);
                Log.log("Added effect: " + phasing);
            }

            /* return success */
            return errorCode;
        }

        /**
         * Adds a shim correction effect to the given spectral axis.  If the {@code peakWidthHz} is not
         * {@code null}, that value will be given to this correction as the desired peak width.
         *
         * @param v_va        the spectral axis to be modified by the addition of the shim correction effect
         * @param peakWidthHz the Hz to be used as the desired peak width; if {@code null}, the peak width will be that
         *                    of the reference signal.
         * @return {@code null} if successful; otherwise, an error code identifying the reason why the operation failed
         * @throws IllegalArgumentException if {@code v_va} is {@code null} or {@code peakWidthHz} is negative or zero
         */
        private static BatchError autoShim(final SpectralAxis v_va, final Double peakWidthHz) {

            /* validate */
            Preconditions.checkArgument(v_va != null);
            // A null peak width is allowed and keeps the reference signal's own width; a given
            // width must be positive.
            Preconditions.checkArgument(peakWidthHz == null || peakWidthHz > 0);

            /* declare a variable to be returned */
            BatchError errorCode = null;

            /* compute the shim correction reference signal */
            ShimCorrection shim = ShimCorrectionReference.createReference(v_va, false);
            // If no reference signal is found, AUTO_SHIM_FAILED is returned. That error is not
            // fatal, so later steps still run.
            if (shim == null) {

                /* flag the error and get out */
                errorCode = BatchError.AUTO_SHIM_FAILED;
            } else {

                /* if peak width requested then apply that to the shim correction */
                if (peakWidthHz != null) {
                    // The requested width is in Hz, but the shim correction takes it in points, so
                    // it is converted on this axis first.
                    final double peakWidthPts = v_va.convertAxisDelta(Unit.HZ, Unit.PTS, peakWidthHz);
                    shim = shim.withPeakWidth(peakWidthPts);
                }

                /* add the computed shim correction effect */
                v_va.setEffectHistory(EffectHistory.append(v_va.getEffectHistory(), shim));
                v_va.updateDataArrays(true, true);
                Log.log("Added effect: " + shim);
            }

            /* return success */
            return errorCode;
        }

        /**
         * Clears (removes) effects from the given spectral axis.
         *
         * @param v_va              the spectral axis whose effects should be cleared
         * @param throughThisEffect specifies the effect type at which the effect history is cut back; if {@code null},
         *                          the history is cut back from its first effect.  If no effect of this type exists,
         *                          nothing is removed.
         * @return {@code null}
         * @throws IllegalArgumentException if {@code v_va} is {@code null}
         */
        private static BatchError clearEffects(final SpectralAxis v_va, final EffectType throughThisEffect) {

            /* validate */
            Preconditions.checkArgument(v_va != null);

            /* get the existing effect history and create a list of effect types so we can find the index */
            final EffectHistory curHistory = v_va.getEffectHistory();
            final List<EffectType> types = curHistory.getEffects().
                    stream().
                    map(e -> EffectType.forEffect(e)).
                    collect(Collectors.toList());

            /* find the first index of the supplied effect */
            int index = -1;
            // Only the first effect of the requested type is matched; any later effects of the
            // same type are removed along with it.
            if (throughThisEffect != null) {
                for (int i = 0; i < types.size(); i++) {
                    if (types.get(i) == throughThisEffect) {
                        index = i;
                        break;
                    }
                }
            } else {

                /* begin at the beginning */
                index = 0;
            }

            /* create a new effect history accordingly, cut back at the index */
            final EffectHistory newHistory;
            if (index >= 0) {
                // The prefix keeps the effects before the index, so the matched effect and
                // everything after it are removed. For example, history [A, B, C] cleared through
                // B keeps [A] and logs "Cleared 2 effects".
                newHistory = EffectHistory.prefix(curHistory, index);
            } else {

                /* keep the original history */
                newHistory = curHistory;
            }

            /* if the new history is different than the current history then modify the spectral axis */
            if (!ObjectUtils.equal(curHistory, newHistory)) {
                v_va.setEffectHistory(newHistory);
                v_va.updateDataArrays(true, true);
            }

            /* return no error */
            Log.log("Cleared " + (curHistory.size() - newHistory.size()) + " effects");
            return null;
        }

        /**
         * Adds a region deletion effect to the given spectral axis.
         *
         * @param v_va     the spectral axis to be modified by the addition of the region deletion effect
         * @param ppmRange specifies the ppm range to be deleted, or {@code null} or empty indicating that the range
         *                 will be computed automatically
         * @return {@code null}
         * @throws IllegalArgumentException if {@code v_va} is {@code null}
         */
        private static BatchError addRegionDeletion(final SpectralAxis v_va, final Range ppmRange) {

            /* validate */
            Preconditions.checkArgument(v_va != null);

            /* convert the deleted range in ppm to points, or find the signal bounds */
            final boolean isAutoEq = ppmRange == null ? true : ppmRange.isEmpty();
            Range ptsRange;
            if (isAutoEq) {
                ptsRange = SignalBounds.findSignalBounds(v_va, true);
            } else {
                // A range given in ppm is converted to points, because the region deletion effect
                // works in points.
                ptsRange = v_va.convertRange(Unit.PPM, Unit.PTS, ppmRange);
            }

            /* create a new region deletion effect using the points-equivalent range */
            final RegionDeletion re = new RegionDeletion(ptsRange);

            /* add the new effect to the spectral axis */
            v_va.setEffectHistory(EffectHistory.append(v_va.getEffectHistory(), re));
            v_va.updateDataArrays(true, true);
            Log.log("Added effect: " + re);

            /* return no error */
            return null;
        }

        /**
         * Adds a line broadening effect to the given spectral axis using the new line width.
         *
         * @param v_va        the spectral axis to be modified by the addition of the line broadening effect
         * @param lineWidthHz the newly requested line width to be set, in Hz
         * @return {@code null}
         * @throws IllegalArgumentException if {@code v_va} is {@code null} or {@code lineWidthHz} is negative or zero
         */
        private static BatchError addLineBroadening(final SpectralAxis v_va, final double lineWidthHz) {

            /* validate */
            Preconditions.checkArgument(v_va != null);
            // The line width must be strictly positive; it is paired with the axis spectral width
            // when the effect is built.
            Preconditions.checkArgument(lineWidthHz > 0);

            /* create the new Line Broadening effect and apply it to the spectral axis */
            final LineBroadening effect = new LineBroadening(lineWidthHz, v_va.getSpectralWidth());
            v_va.setEffectHistory(EffectHistory.append(v_va.getEffectHistory(), effect));
            v_va.updateDataArrays(true, true);
            Log.log("Added effect: " + effect);

            /* return no error */
            return null;
        }

        /**
         * Adds a reverse spectrum effect to the given spectral axis.
         *
         * @param v_va the spectral axis to be reversed by the addition of the reverse spectrum effect
         * @return {@code null}
         * @throws IllegalArgumentException if {@code v_va} is {@code null}
         */
        private static BatchError reverseSpectrum(final SpectralAxis v_va) {

            /* validate */
            Preconditions.checkArgument(v_va != null);

            /* create a new Reverse Spectrum effect  and apply it to the spectral axis */
            final ReverseSpectrum effect = new ReverseSpectrum();
            v_va.setEffectHistory(EffectHistory.append(v_va.getEffectHistory(), effect));
            v_va.updateDataArrays(true, true);

            /* return no error */
            final BatchError errorCode = null;
            Log.log("Added effect: " + effect);
            return errorCode;
        }

        /**
         * Applies the CSI settings to the given spectral axis, including either its automatic calibration or set by user.
         *
         * @param v_settings the CSI settings
         * @param v_va       the spectral axis to be edited per the given CSI settings
         * @return {@code null} if successful; otherwise, an error code identifying the reason why the operation failed
         * @throws IllegalArgumentException if {@code v_settings} or {@code v_va} is {@code null}
         */
        private static BatchError applyCsiSettings(final SpectralAxis v_va, final BatchSettings.CsiSettings v_settings) {

            /* validate the arguments */
            Preconditions.checkArgument(v_va != null);
            Preconditions.checkArgument(v_settings != null);

            /* declare a value that is returned indicating success or an error code */
            BatchError errorCode = null;

            /* change the CSI peak type if a new model is specified */
            if (v_settings.model != null) {
                v_va.setCalibPeak(v_va.getCalibPeak().withModel(v_settings.model));
                Log.log("Set CSI type to: " + v_settings.model);
            }

            /* change the CSI concentration if a concentration is specified */
            if (v_settings.concentration != null) {
                // The concentration is replaced only when one is given; a null leaves the current
                // concentration as it is.
                final Concentration concentration = Concentration.of(v_settings.concentration);
                v_va.setCalibPeak(v_va.getCalibPeak().withConcentration(concentration));
                Log.log("Set CSI concentration to: " + concentration);
            }

            /* if calibration was specified perform it as either an automatic calibration or apply the user-specified settings */
            if (v_settings.automatic != null) {
                if (v_settings.automatic) {

                    /* perform automatic calibration; if it failed then report the error code */
                    final double[] calibration = BaselineEstimator.computeBaseline(v_va, Double.NaN);
                    // A null result makes this step return AUTO_CSI_FAILED, which is not fatal.
                    // The peak keeps its model and concentration changes, and later steps still
                    // run.
                    if (calibration == null) {
                        errorCode = BatchError.AUTO_CSI_FAILED;
                    } else {

                        /* set the new calibration settings */
                        v_va.setCalibPeak(v_va.getCalibPeak().
                                withAmplitude(calibration[0]).
                                withCenter(calibration[1]).
                                withPeakWidth(calibration[2]));
                        Log.log("Automatically calibrated the CSI peak");
                    }
                } else {

                    /* shift the CSI peak center if requested */
                    if (v_settings.low != null) {
                        // The given value is converted to points before it is subtracted from the
                        // current peak center.
                        final double ppmShift = v_va.convertAxisDelta(Unit.PPM, Unit.PTS, v_settings.low);
                        final double newCenter = v_va.getCalibPeak().getCenter() - ppmShift;
                        v_va.setCalibPeak(v_va.getCalibPeak().withCenter(newCenter));
                        Log.logFormat("Shifted CSI peak center to %.1f pts\n",
                                new Object[]{v_va.getCalibPeak().getCenter()});
                    }

                    /* the amplitude, width and flag may not all be specified together */
                    assert !(v_settings.high != null && v_settings.width != null && v_settings.flag);

                    /* remember the current automatic state, then apply the requested state while editing */
                    final boolean csiAuto = v_va.getCalibPeak().isAutomatic();
                    v_va.setCalibPeak(v_va.getCalibPeak().withAutomatic(v_settings.flag));

                    /* take the specified amplitude or width to modify the CSI settings */
                    if (v_settings.high != null) {
                        // The height setting is a factor applied to the current amplitude. For
                        // example, 0.5 on an amplitude of 200 gives a delta of 100.
                        final double delta = v_settings.high * v_va.getCalibPeak().getAmplitude();
                        v_va.setCalibPeak(CsiEditor.withDelta(v_va, v_va.getCalibPeak(), delta));
                        Log.logFormat("Scaled CSI peak height to %f pts\n",
                                new Object[]{v_va.getCalibPeak().getAmplitude()});
                    }
                    if (v_settings.width != null) {
                        // The width is given in Hz and converted to points before the editor
                        // applies it.
                        final double shift = v_va.convertAxisDelta(Unit.HZ, Unit.PTS, v_settings.width);
                        v_va.setCalibPeak(CsiEditor.withShift(v_va, v_va.getCalibPeak(), shift));
                        Log.logFormat("Adjust CSI peak width to %.2f pts\n",
                                new Object[]{v_va.getCalibPeak().getWidth()});
                    }

                    /* set the automatic flag back to whatever it was before */
                    v_va.setCalibPeak(v_va.getCalibPeak().withAutomatic(csiAuto));
                }
            }

            /* return the error code */
            return errorCode;
        }

        /**
         * Applies the pH settings to the given spectral axis, including either its automatic calibration or set by user.
         *
         * @param v_settings the pH settings
         * @param v_va       the spectral axis to be edited per the given pH settings
         * @return {@code null} if successful; otherwise, a {@link BatchProcessor.BatchError} indicating the type of error that occurred
         * @throws IllegalArgumentException if {@code v_settings} or {@code v_va} is {@code null}
         */
        private static BatchError applyPhSettings(final SpectralAxis v_va, final BatchSettings.PhSettings v_settings) {

            /* validate the arguments */
            Preconditions.checkArgument(v_va != null);
            Preconditions.checkArgument(v_settings != null);

            /* declare a value that is returned indicating success or an error code */
            BatchError errorCode = null;

            /* either detect the pH automatically or take the specified values */
            if (v_settings.auto) {

                /* automatically detect the pH; report an error if detection was unsuccessful */
                final PH ph = PhFinder.detectPh(v_va);
                if (ph == null) {
                    errorCode = BatchError.AUTO_PH_FAILED;
                } else {

                    /* use the detected pH with an assumed value for the uncertainty */
                    v_va.setPh(ph);
                    // A detected pH always gets a fixed uncertainty of 0.5, replacing any earlier
                    // value.
                    v_va.setPhUncertainty(0.5);
                    Log.log("Auto determined pH: " + ph);
                }
            } else {

                /* get the specified pH and tolerance to be set into the specified signal */
                Double ph = v_settings.ph;
                Double phTolerance = v_settings.phTolerance;

                /* take the specified ph to be set into the specified signal */
                if (ph != null) {
                    v_va.setPh(new PH(ph));
                    Log.log("Set pH: " + ph);
                }

                /* take the specified tolerance to be set into the specified signal */
                if (phTolerance != null) {
                    v_va.setPhUncertainty(phTolerance);
                    Log.log("Set pH uncertainty: " + phTolerance);
                }
            }

            /* return the error code */
            return errorCode;
        }
    }

    /**
     * An enumeration of the types of errors that may be encountered during batch processing.
     */
    private enum BatchError {

        /**
         * The fatal flag decides two things: whether the remaining steps run, and whether the file
         * is written back. The auto CSI, pH and shim failures are non-fatal; phasing, read, write
         * and unexpected failures are fatal.
         */
        AUTO_CSI_FAILED(false, batchProcessErrorAutoCSIFailedDesc$),
        AUTO_PH_FAILED(false, batchProcessErrorAutoPHFailedDesc$),
        AUTO_SHIM_FAILED(false, batchProcessErrorAutoShimFailedDesc$),
        AUTO_PHASE_FAILED(true, batchProcessErrorAutoPhaseFailedDesc$),
        CANT_READ_CNXFILE(true, batchProcessErrorCantReadDesc$),
        CANT_WRITE_CNXFILE(true, batchProcessErrorCantWriteDesc$),
        UNEXPECTED_FAILURE(true, batchProcessErrorUnexpectedDesc$);

        /**
         * Constructs an error of the specified severity and detailed description.
         *
         * @param v_fatal {@code true} if this error is fatal
         * @param v_desc  the text description of this error
         */
        BatchError(final boolean v_fatal, final String v_desc) {
            fatal = v_fatal;
            message = v_desc;
        }

        /**
         * Returns the text error description of this error.
         *
         * @return the description of this error
         */
        public String getMessage() {
            return message;
        }

        /**
         * Queries whether there are any fatal errors among those errors in the given collection.
         *
         * @param v_errors the Collection of errors to be checked for fatal errors
         * @return {@code true} if there are no fatal errors; {@code false} otherwise, or if {@code v_errors} is
         * {@code null}
         */
        public static boolean noFatalErrors(final Set<BatchProcessor.BatchError> v_errors) {
            // A null set counts as having fatal errors, so it never allows steps to run or a file
            // to be written.
            return v_errors == null ? false : !v_errors.stream().anyMatch(e -> e.fatal);
        }

        /**
         * Queries whether the given set of errors marks a skipped file.
         *
         * @param v_errors the Collection of errors to be checked
         * @return {@code true} if the set is the marker for skipped files; {@code false} otherwise
         */
        public static boolean isSkipped(final Set<BatchProcessor.BatchError> v_errors) {
            // This compares by identity with the shared marker, not by content. An empty set from
            // a processed file therefore never reports as skipped.
            return v_errors == SKIPPED;
        }

        private final boolean fatal;
        private final String message;
    }
}
