package bratenia.ccma.wizard.steps;

import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.conversion.view.ConversionFormat;
import bratenia.ccma.ui.step.ChangeListener2;
import bratenia.ccma.ui.step.Refreshable;
import bratenia.ccma.ui.step.ScanTask;
import bratenia.ccma.ui.step.WizardPage;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.filechooser.UserDirectories;
import bratenia.ccma.ui.widgets.FileChooserField;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;
import bratenia.ccma.ui.widgets.StatusLabel.StatusMessage;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.wizard.steps.ConversionModel.ModelProperty;
import bratenia.utils.files.FileUtils;
import bratenia.utils.gauge.CancelToken;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * First page of the conversion wizard: the user picks files or folders, and each pick is written
 * to the shared ConversionModel and scanned by SpectraScanTask through the wizard's task runner.
 * The scan keeps only paths ConvertibleFileMatcher accepts, groups them by ConversionFormat and
 * proposes an output folder named "converted" next to the first source; done() stores these in the
 * model, or clears the choice on cancel. Model changes to CHOSEN_FILES or SOURCE_SPECTRA_MAP call
 * refreshState, which sets validity, the next step's title, an auto-selected file type and the
 * status line.
 */
final class ChooseFilesStep extends WizardPage
{
    /* ------------------------------ Instance Variables ------------------------------ */

    private final UserDirectories userDirectories;

    private final FileChooserField fileField;

    /**
     * Stays true until the user first picks sources, keeping status messages hidden on the first
     * visit.
     */
    private boolean firstRun = true;

    private StateListener chosenFilesListener;

    private Refreshable refreshListener;

    /* -------------------------------------- Ctor ------------------------------------- */

    ChooseFilesStep(final ProcessorController context, final ConversionWizard wizard)
    {
        super("chooseFilesStep", wizard, ProcessorMessages.batchConvWiz1Summary$);

        Preconditions.checkNotNull(context);

        userDirectories = context.getUserDirectories();

        final FileChooserHelper chooser = new FileChooserHelper(userDirectories);

        chooser.setTitle(ProcessorMessages.batchConvWiz1SourceChooserTitle$);
        // The chooser offers the NMR filters shared by FileChooserHelper.
        chooser.getExtensionFilters().addAll(FileChooserHelper.nmrFilters);

        fileField = new FileChooserField(ProcessorMessages.batchConvWiz1FileFieldTitle$, chooser, FileChooserField.SelectionMode2.MULTI_OPEN);

        initLayout();

        bindListeners();
    }

    /* ---------------------------------- WizardPage ---------------------------------- */

    @Override
    protected void onWizardDisposed()
    {
        unbindListeners();
    }

    /* ------------------------------------- Private ----------------------------------- */

    private void initLayout()
    {
        getChildren().add(fileField);

        refreshState();
    }

    private void refreshState()
    {
        final ConversionModel model = (ConversionModel) getWizard().getModel();

        // Each refresh copies the model's chosen files into the field's selection.
        fileField.getSelectedPaths().addAll(Arrays.asList(model.getChosenFiles()));

        // true if there are some potential source sources
        final boolean hasSources = model.getChosenFiles().length > 0;

        // true if we have scanned some spectra and found files are connvertible
        final boolean hasFiles = !model.getSourceSpectraMap().isEmpty();

        // valid when we have spectra
        setValid(hasFiles);

        // step title varies based on number of file types in scan
        final Map spcMap = model.getSourceSpectraMap();
        // Several formats send the user to a format choice step next, e.g. a scan that found two
        // formats; one or none skips straight to calibration settings.
        if (spcMap.size() > 1)
        {
            setStepTitle("ChooseFileTypeStep");
        }
        // for a single file type, we automatically select the type in the model, and default the step title to show the
        // type name.
        else
        {
            if (!spcMap.isEmpty())
            {
                // With exactly one format, its key becomes the model's type; an empty map leaves
                // the model's type unchanged.
                model.setFileType((ConversionFormat) model.getSourceSpectraMap().keySet().iterator().next());
            }

            setStepTitle("ChooseCalibSettingsStep");
        }

        // Set or clear state label text, do not display the status while the user is still picking the spectra the
        // first time thru
        if (isComplete() || firstRun)
        {
            // Status is cleared when the step is complete or the user has not yet picked anything.
            setStatusMessage((StatusMessage) null);
        }
        else if (hasFiles)
        {
            // Counts files across all formats, e.g. three of one format and one of another give 4
            // and the plural message.
            int spectraCount = 0;
            for (List sourceFiles : (Collection<List>) model.getSourceSpectraMap().values())
            {
                spectraCount += sourceFiles.size();
            }
            String message;
            if (spectraCount == 1)
            {
                message = ProcessorMessages.singular(ProcessorMessages.batchConvWiz1NumSpectraText$);
            }
            else
            {
                message = ProcessorMessages.printf(ProcessorMessages.plural(ProcessorMessages.batchConvWiz1NumSpectraText$), spectraCount);
            }
            super.setStepState(message, StatusLevel.OK);
        }
        else
        {
            String noSpectraMessage;
            // No chosen sources and sources without convertible spectra get different error texts.
            if (!hasSources)
            {
                noSpectraMessage = ProcessorMessages.batchConvWiz1NoSourceChosenText$;
            }
            else
            {
                noSpectraMessage = ProcessorMessages.batchConvWiz1NoSpectraChosenText$;
            }
            super.setStepState(noSpectraMessage, StatusLevel.ERR);
        }
    }

    private void bindListeners()
    {
        final ConversionModel model = (ConversionModel) getWizard().getModel();

        // listen for the user chosing a source for finding conversion candidates and handle
        // it by running a disk scan
        fileField.setOnAction(e ->
        {
            // The model gets its own array of the selected paths.
            model.setChosenFiles((Path[]) fileField.getSelectedPaths().toArray(new Path[0]));

            // Cleared before the scan so the refresh that follows it shows a status.
            firstRun = false;

            // The model is updated from the scan's done(), not here.
            getWizard().getTaskRunner().run(new SpectraScanTask(model.getChosenFiles()));
        });

        // listen for changes to the display state so we know when the step is valid
        chosenFilesListener = (Object property) ->
        {
            refreshState();
        };
        // One listener serves both properties, so a new chosen-file list and a new scan result
        // each trigger a refresh.
        model.addListener(chosenFilesListener, ModelProperty.CHOSEN_FILES, ModelProperty.SOURCE_SPECTRA_MAP);

        // let the step controller ask us to refresh the state
        refreshListener = new ChangeListener2()
        {
            @Override
            public void refresh()
            {
                refreshState();
            }
        };
        // Lets the step controller trigger refreshState through the page's listener list.
        addListener(refreshListener);
    }

    private void unbindListeners()
    {
        // Detaches all three hooks registered in bindListeners.
        fileField.setOnAction(null);

        ((ConversionModel) getWizard().getModel()).removeListener(chosenFilesListener);

        removeListener(refreshListener);
    }

    /* -------------------------------- SpectraScanTask ------------------------------- */

    private class SpectraScanTask extends ScanTask
    {
        /* --------------------------- Instance Variables ---------------------------- */

        /* Results of the scan, may be null */
        private Path outputDir;

        // Map of ConversionFormats to a List of spectra files the scan found of that format
        private final Map spectraByType = Maps.newHashMap();

        /* ---------------------------------- Ctor --------------------------------- */

        protected SpectraScanTask(final Path[] sourcePaths)
        {
            // Each pick creates a new task with an empty spectraByType, so results of earlier
            // scans are not merged.
            super(ChooseFilesStep.this, sourcePaths, new ConvertibleFileMatcher());
        }

        /* ------------------------------------ visit ------------------------------------ */

        @Override
        protected void visit(final Set visited)
        {
            // An empty visited set leaves the map, the output folder and the cancel flag
            // untouched.
            if (!visited.isEmpty())
            {
                final CancelToken holder = getProgress().getCancelToken();

                // Checked before grouping so a canceled scan adds no files.
                if (!holder.isCancelRequested())
                {
                    final Iterator iter = visited.iterator();
                    while (iter.hasNext())
                    {
                        final Path spectraFile = (Path) iter.next();

                        final ConversionFormat type = ConversionFormat.forPath(spectraFile);
                        // Files are grouped by format; e.g. two files of format A and one of
                        // format B yield two keys holding two and one file.
                        if (!spectraByType.containsKey(type))
                        {
                            final List files = Lists.newArrayList();
                            files.add(spectraFile);
                            spectraByType.put(type, files);
                        }
                        else
                        {
                            ((List) spectraByType.get(type)).add(spectraFile);
                        }
                    }
                }

                // task has not been canceled, so update the output dir
                if (!holder.isCancelRequested())
                {
                    Path[] selected = getSourcePaths();
                    // the output dir goes next to the first source
                    final Path parent = selected[0].getParent();
                    // A path with no parent gets "converted" inside itself; for example
                    // /data/run1/a gives /data/run1/converted before it is passed through
                    // FileUtils.uniquePath.
                    if (parent != null)
                    {
                        outputDir = parent.toAbsolutePath().resolve("converted");
                    }
                    else
                    {
                        outputDir = selected[0].toAbsolutePath().resolve("converted");
                    }
                    outputDir = FileUtils.uniquePath(outputDir);
                }
                else
                {
                    // A canceled scan proposes no output folder.
                    outputDir = null;
                }

                // done() reads this flag to choose between storing and clearing the results.
                setCanceled(holder.isCancelRequested());

            }
        }

        /* ------------------------------------ done ------------------------------------ */

        @Override
        protected void done()
        {
            final ConversionModel model = (ConversionModel) ChooseFilesStep.this.getWizard().getModel();

            if (!isCanceled())
            {
                // Only a scan that was not canceled replaces the model's spectra map and output
                // folder.
                model.setSourceSpectraMap(spectraByType);
                model.setOutputDirectory(outputDir);
            }
            else
            {
                // A canceled scan resets the chosen files, the spectra and the output folder, so
                // the step returns to having no sources.
                model.setChosenFiles(new Path[0]);
                model.setSourceSpectraMap(new HashMap());
                model.setOutputDirectory((Path) null);
            }
        }

        @Override
        protected String getDelayText()
        {
            return ProcessorMessages.batchConvWiz1DelayText$;
        }
    }

    /* ------------------------------ ConvertibleFileMatcher ------------------------------ */

    private static final class ConvertibleFileMatcher implements PathMatcher
    {
        @Override
        public boolean matches(final Path input)
        {
            // Only paths whose file type is CONVERTIBLE count as matches.
            return FileType.fromPath(input) == FileType.CONVERTIBLE;
        }
    }
}
